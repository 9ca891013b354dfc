/*
 * Describes a Galravo runtime package: the path of its main jar, its executable file name and its
 * version, on top of the shared descriptor fields. Jackson skips unknown JSON keys when reading,
 * and every field defaults to an empty string.
 */
package com.galravo.qjlauncher.common.v1;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSetter;

/**
 * Encapsulates galravo runtime data. Part of the Galravo Java Launcher framework.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class QJDescriptorQRuntime extends QJDescriptor{
    /**
     * Used exactly as read from the JSON; unlike the URL fields, no path resolution is applied
     * here.
     */
    private String mMainJarPath = "";
    private String mExeFileName = "";
    private String mGalravoVersion = "";

    @JsonGetter("MainJarPath")
    public String getMainJarPath() {
        return mMainJarPath;
    }

    @JsonSetter("MainJarPath")
    public void setMainJarPath(String aMainJarPath) {
        mMainJarPath = aMainJarPath;
    }

    @JsonGetter("ExeFileName")
    public String getExeFileName() {
        return mExeFileName;
    }

    @JsonSetter("ExeFileName")
    public void setExeFileName(String aExeFileName) {
        mExeFileName = aExeFileName;
    }

    @JsonSetter("GalravoVersion")
    public void setGalravoVersion(String aGalravoVersion) {
       mGalravoVersion = aGalravoVersion;
    }

    @JsonGetter("GalravoVersion")
    public String getGalravoVersion() {
        return mGalravoVersion;
    }

    @Override
    public String toString() {
        return "QJDescriptorQRuntime{" +
                "mMainJarPath='" + mMainJarPath + '\'' +
                ", mExeFileName='" + mExeFileName + '\'' +
                ", mGalravoVersion='" + mGalravoVersion + '\'' +
                "} " + super.toString();
    }
}
