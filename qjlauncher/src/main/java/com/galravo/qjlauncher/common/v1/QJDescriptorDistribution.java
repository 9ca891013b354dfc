/*
 * Adds the launcher version key to the shared descriptor fields for a launcher distribution. Its
 * toString prints that field, then appends the base class text.
 */
package com.galravo.qjlauncher.common.v1;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonSetter;

/**
 * Encapsulates launcher distribution data. Part of the Galravo Java Launcher framework.
 */
public class QJDescriptorDistribution extends QJDescriptor {
    private String mQJLauncherVersion = "";

    @JsonGetter("QJLauncherVersion")
    public String getQJLauncherVersion() {
        return mQJLauncherVersion;
    }

    @JsonSetter("QJLauncherVersion")
    public void setQJLauncherVersion(String aQJLauncherVersion) {
        mQJLauncherVersion = aQJLauncherVersion;
    }

    @Override
    public String toString() {
        return "QJDescriptorDistribution{" +
                "mQJLauncherVersion='" + mQJLauncherVersion + '\'' +
                "} " + super.toString();
    }
}
