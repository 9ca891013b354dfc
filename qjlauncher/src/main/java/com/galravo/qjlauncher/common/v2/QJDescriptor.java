/*
 * Models the descriptor sent by the server as a Jackson-bound bean whose JSON keys are fixed by
 * the getter and setter annotations and written in the order given by @JsonPropertyOrder. On
 * write, NON_EMPTY leaves out empty strings and empty lists, so untouched fields disappear from
 * the output. On read, unknown keys are ignored. Every field starts as "" or an empty list, so
 * getters return null only after a setter stored null. Helper methods marked @JsonIgnore derive a
 * version classification, a packed-JRE check and absolute download URLs from the stored relative
 * URLs and DownloadUrl.
 */
package com.galravo.qjlauncher.common.v2;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.galravo.qjlauncher.common.QJDescriptorVersion;
import com.galravo.qjlauncher.common.QJLauncherToolkit;

import java.util.ArrayList;
import java.util.List;

/**
 * The model class for modeling the descriptor file sent from the server.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
@JsonPropertyOrder({"_comment", "DescriptorVersion", "DescriptorType", "GalravoVersion",
        "DownloadUrl", "UpgradeUrl", "ExeFileName",
        "AppArgs", "JvmArgs",
        "AppConfigZipUrl", "AppConfigZipSha256",
        "RuntimeZipUrl", "RuntimeZipSha256",
        "JreZipUrl", "JreZipSha256", "JreZipVersion"})
public class QJDescriptor implements QJDescriptorVersion {

    // The note is a non-empty constant, so NON_EMPTY never drops it and the property order puts it
    // first in every written file.
    @JsonProperty("_comment")
    private final String mComment = "This descriptor is redownloaded by QJLauncher during launch so manual edits to this file will be ignored unless the redownload fails. Create a new deployment if changes to current settings are needed.";
    // The empty defaults keep keys missing from the server JSON as "" rather than null, and keep
    // them out of any re-serialised output.
    private String mDescriptorVersion = "";
    private String mGalravoVersion = "";
    private String mDescriptorType = "";
    private String mDownloadUrl = "";
    private String mUpgradeUrl = "";
    private String mExeFileName = "";
    // The getters hand out these list objects themselves, so a caller that modifies the returned
    // list changes the descriptor.
    private List<String> mAppArgs = new ArrayList<>();
    private List<String> mJvmArgs = new ArrayList<>();
    private String mAppConfigZipUrl = "";
    private String mAppConfigZipSha256 = "";
    private String mRuntimeZipUrl = "";
    private String mRuntimeZipSha256 = "";
    private String mJreZipUrl = "";
    private String mJreZipSha256 = "";
    private String mJreZipVersion = "";

    @JsonGetter("DescriptorVersion")
    @Override
    public String getDescriptorVersion() {
        return mDescriptorVersion;
    }

    @JsonSetter("DescriptorVersion")
    public void setDescriptorVersion(String descriptorVersion) {
        mDescriptorVersion = descriptorVersion;
    }

    @JsonGetter("DescriptorType")
    public String getDescriptorType() {
        return mDescriptorType;
    }

    @JsonSetter("DescriptorType")
    public void setDescriptorType(String descriptorType) {
        mDescriptorType = descriptorType;
    }

    @JsonGetter("GalravoVersion")
    public String getGalravoVersion() {
        return mGalravoVersion;
    }

    @JsonSetter("GalravoVersion")
    public void setGalravoVersion(String galravoVersion) {
        mGalravoVersion = galravoVersion;
    }

    @JsonGetter("DownloadUrl")
    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    @JsonSetter("DownloadUrl")
    public void setDownloadUrl(String downloadUrl) {
        mDownloadUrl = downloadUrl;
    }

    @JsonGetter("UpgradeUrl")
    public String getUpgradeUrl() {
        return mUpgradeUrl;
    }

    @JsonSetter("UpgradeUrl")
    public void setUpgradeUrl(String upgradeUrl) {
        mUpgradeUrl = upgradeUrl;
    }

    @JsonGetter("ExeFileName")
    public String getExeFileName() {
        return mExeFileName;
    }

    @JsonSetter("ExeFileName")
    public void setExeFileName(String exeFileName) {
        mExeFileName = exeFileName;
    }

    @JsonGetter("AppArgs")
    public List<String> getAppArgs() {
        return mAppArgs;
    }

    @JsonGetter("AppArgs")
    public void setAppArgs(List<String> appArgs) {
        mAppArgs = appArgs;
    }

    @JsonGetter("JvmArgs")
    public List<String> getJvmArgs() {
        return mJvmArgs;
    }

    @JsonSetter("JvmArgs")
    public void setJvmArgs(List<String> jvmArgs) {
        mJvmArgs = jvmArgs;
    }

    @JsonGetter("AppConfigZipUrl")
    public String getAppConfigZipUrl() {
        return mAppConfigZipUrl;
    }

    @JsonSetter("AppConfigZipUrl")
    public void setAppConfigZipUrl(String appConfigZipUrl) {
        mAppConfigZipUrl = appConfigZipUrl;
    }

    @JsonGetter("AppConfigZipSha256")
    public String getAppConfigZipSha256() {
        return mAppConfigZipSha256;
    }

    @JsonSetter("AppConfigZipSha256")
    public void setAppConfigZipSha256(String appConfigZipSha256) {
        mAppConfigZipSha256 = appConfigZipSha256;
    }

    @JsonGetter("RuntimeZipUrl")
    public String getRuntimeZipUrl() {
        return mRuntimeZipUrl;
    }

    @JsonSetter("RuntimeZipUrl")
    public void setRuntimeZipUrl(String runtimeZipUrl) {
        mRuntimeZipUrl = runtimeZipUrl;
    }

    @JsonGetter("RuntimeZipSha256")
    public String getRuntimeZipSha256() {
        return mRuntimeZipSha256;
    }

    @JsonSetter("RuntimeZipSha256")
    public void setRuntimeZipSha256(String runtimeZipSha256) {
        mRuntimeZipSha256 = runtimeZipSha256;
    }

    @JsonGetter("JreZipUrl")
    public String getJreZipUrl() {
        return mJreZipUrl;
    }

    @JsonSetter("JreZipUrl")
    public void setJreZipUrl(String jreZipUrl) {
        mJreZipUrl = jreZipUrl;
    }

    @JsonGetter("JreZipSha256")
    public String getJreZipSha256() {
        return mJreZipSha256;
    }

    @JsonSetter("JreZipSha256")
    public void setJreZipSha256(String jreZipSha256) {
        mJreZipSha256 = jreZipSha256;
    }

    @JsonGetter("JreZipVersion")
    public String getJreZipVersion() {
        return mJreZipVersion;
    }

    @JsonSetter("JreZipVersion")
    public void setJreZipVersion(String jreZipVersion) {
        mJreZipVersion = jreZipVersion;
    }

    // Without @JsonIgnore, Jackson would treat this is-prefixed method and the get-prefixed
    // helpers below as extra properties and write them to JSON.
    @JsonIgnore
    public boolean isWorkspaceVersion() {
        // The result is false only when GalravoVersion starts with "5.4" or "4.5". For example,
        // "5.4.1" gives false, while "6.0", "" or null give true. Being a prefix test, "4.50" also
        // counts as non-workspace.
        if (mGalravoVersion != null && !mGalravoVersion.isEmpty() && (mGalravoVersion.startsWith("5.4") || mGalravoVersion.startsWith("4.5"))) {
            return false;
        }
        return true; // assume workspace version by default
    }

    @JsonIgnore
    public boolean hasPackedJre() {
        // A JRE zip is considered present whenever JreZipUrl is non-null and non-empty; the
        // SHA-256 and version fields are not checked.
        return getJreZipUrl() != null && !getJreZipUrl().isEmpty();
    }

    @JsonIgnore
    public String getFullAppConfigZipUrl() {
        // Passes the configured zip URL together with DownloadUrl as its base to
        // QJLauncherToolkit.getAbsoluteURL, so the result depends on both fields.
        return QJLauncherToolkit.getAbsoluteURL(mAppConfigZipUrl, mDownloadUrl);
    }

    @JsonIgnore
    public String getFullRuntimeZipUrl() {
        return QJLauncherToolkit.getAbsoluteURL(mRuntimeZipUrl, mDownloadUrl);
    }

    @JsonIgnore
    public String getFullJreZipUrl(boolean withResourcesPrefix) {
        // Same combination as the other full-URL helpers, with the caller's flag forwarded to the
        // three-argument getAbsoluteURL overload.
        return QJLauncherToolkit.getAbsoluteURL(mJreZipUrl, mDownloadUrl, withResourcesPrefix);
    }

    @Override
    public String toString() {
        // The string leaves out DownloadUrl, JreZipVersion and the fixed comment, so those must be
        // logged separately when needed.
        final StringBuilder sb = new StringBuilder("QJDescriptor{");
        sb.append("mDescriptorType='").append(mDescriptorType).append('\'');
        sb.append(", mDescriptorVersion='").append(mDescriptorVersion).append('\'');
        sb.append(", mUpgradeUrl='").append(mUpgradeUrl).append('\'');
        sb.append(", mGalravoVersion='").append(mGalravoVersion).append('\'');
        sb.append(", mExeFileName='").append(mExeFileName).append('\'');
        sb.append(", mJreZipUrl='").append(mJreZipUrl).append('\'');
        sb.append(", mJreZipSha256='").append(mJreZipSha256).append('\'');
        sb.append(", mJvmArgs=").append(mJvmArgs);
        sb.append(", mAppArgs=").append(mAppArgs);
        sb.append(", mAppConfigZipUrl='").append(mAppConfigZipUrl).append('\'');
        sb.append(", mAppConfigZipSha256='").append(mAppConfigZipSha256).append('\'');
        sb.append(", mRuntimeZipUrl='").append(mRuntimeZipUrl).append('\'');
        sb.append(", mRuntimeZipSha256='").append(mRuntimeZipSha256).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
