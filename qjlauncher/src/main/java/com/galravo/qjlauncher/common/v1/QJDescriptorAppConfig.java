/*
 * Describes how to start an application: runtime locations, execution mode, and the JVM and
 * program argument lists, on top of the shared descriptor fields. Jackson skips unknown JSON keys
 * when reading, and writes keys in the listed order, which mixes inherited and local keys. Runtime
 * links may be relative and are resolved against the inherited DownloadUrl.
 */
package com.galravo.qjlauncher.common.v1;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates application configuration data. Part of the Galravo Java Launcher framework.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "DescriptorVersion",
        "DescriptorType",
        "OriginalUrl",
        "ResourcesZipUrl",
        "ResourcesZipSha256",
        "OriginalDigest",
        "LocalId",
        "JavaRuntimeUrl",
        "GalravoRuntimeUrl",
        "DownloadUrl",
        "DescriptorSha256",
        "ExecMode",
        "AppArgs",
        "JvmArgs"
})
public class QJDescriptorAppConfig extends QJDescriptor {
    private String mJavaRuntimeUrl = "";
    private String mGalravoRuntimeUrl = "";
    // Defaults to "java" when the JSON omits ExecMode.
    private String mExecMode = "java";
    // Both lists start empty, so a descriptor without argument keys yields empty lists rather than
    // null.
    private List<String> mJvmArgs = new ArrayList<>();
    private List<String> mAppArgs = new ArrayList<>();

    @JsonGetter("JavaRuntimeUrl")
    public String getJavaRuntimeUrl() {
        return mJavaRuntimeUrl;
    }

    @JsonSetter("JavaRuntimeUrl")
    public void setJavaRuntimeUrl(String aJavaRuntimeUrl) {
        mJavaRuntimeUrl = aJavaRuntimeUrl;
    }

    @JsonGetter("GalravoRuntimeUrl")
    public String getGalravoRuntimeUrl() {
        return mGalravoRuntimeUrl;
    }

    @JsonSetter("GalravoRuntimeUrl")
    public void setGalravoRuntimeUrl(String aGalravoRuntimeUrl) {
        mGalravoRuntimeUrl = aGalravoRuntimeUrl;
    }

    @JsonIgnore
    public String getGalravoRuntimeAbsoluteUrl() {
        // Unlike mJavaRuntimeUrl, this link goes through getAbsoluteURL, so a relative value is
        // resolved against the folder of DownloadUrl.
        return getAbsoluteURL(mGalravoRuntimeUrl);
    }

    @JsonGetter("JvmArgs")
    public List<String> getJvmArgs() {
        return mJvmArgs;
    }

    @JsonSetter("JvmArgs")
    public void setJvmArgs(List<String> aJvmArgs) {
        // Stores the given list itself, not a copy, so later changes the caller makes to that list
        // show through here.
        mJvmArgs = aJvmArgs;
    }

    @JsonGetter("AppArgs")
    public List<String> getAppArgs() {
        return mAppArgs;
    }

    @JsonGetter("AppArgs")
    public void setAppArgs(List<String> aAppArgs) {
        mAppArgs = aAppArgs;
    }

    @JsonGetter("ExecMode")
    public String getExecMode() {
        return mExecMode;
    }

    @JsonSetter("ExecMode")
    public void setExecMode(String aExecMode) {
        mExecMode = aExecMode;
    }

    @Override
    public String toString() {
        // The subclass fields come first, then the base class text is appended after the closing
        // brace.
        return "QJDescriptorAppConfig{" +
                "mJavaRuntimeUrl='" + mJavaRuntimeUrl + '\'' +
                ", mGalravoRuntimeUrl='" + mGalravoRuntimeUrl + '\'' +
                ", mExecMode='" + mExecMode + '\'' +
                ", mJvmArgs=" + mJvmArgs +
                ", mAppArgs=" + mAppArgs +
                "} " + super.toString();
    }
}
