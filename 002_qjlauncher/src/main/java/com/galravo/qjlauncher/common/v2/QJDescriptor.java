package com.galravo.qjlauncher.common.v2;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.galravo.qjlauncher.common.QJDescriptorVersion;
import com.galravo.qjlauncher.common.QJLauncherToolkit;

import java.util.ArrayList;
import java.util.List;

/**
 * Unknown JSON keys are skipped instead of failing the read. The property order fixes the key
 * order when writing, regardless of field or method order.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({"DescriptorVersion","DescriptorType","GalravoVersion","DownloadUrl","UpgradeUrl","ExeFileName","AppArgs","JvmArgs","AppConfigZipUrl","AppConfigZipSha256","RuntimeZipUrl","RuntimeZipSha256","JreZipUrl","JreZipSha256"})
public class QJDescriptor implements QJDescriptorVersion {

    //region Fields

    private String mDescriptorVersion = "";
    // Strings default to "", so a key missing from the JSON reads back as empty, not null. An
    // explicit JSON null still reaches the setter as null.
    private String mGalravoVersion = "";
    private String mDescriptorType = "";
    private String mDownloadUrl = "";
    private String mUpgradeUrl = "";
    private String mExeFileName = "";
    // Lists start empty and mutable. The getters return these same list objects, so a caller that
    // edits a returned list changes this descriptor.
    private List<String> mAppArgs = new ArrayList<>();
    private List<String> mJvmArgs = new ArrayList<>();
    private String mAppConfigZipUrl = "";
    private String mAppConfigZipSha256 = "";
    private String mRuntimeZipUrl = "";
    private String mRuntimeZipSha256 = "";
    private String mJreZipUrl = "";
    private String mJreZipSha256 = "";

    //endregion

    //region Getters and Setters

    /**
     * @return the mDescriptorVersion
     */
    @Override
    @JsonGetter("DescriptorVersion")
    public String getDescriptorVersion() {
        return mDescriptorVersion;
    }

    /**
     * @param aDescriptorVersion the mDescriptorVersion to set
     */
    @JsonSetter("DescriptorVersion")
    public void setDescriptorVersion(final String aDescriptorVersion) {
        mDescriptorVersion = aDescriptorVersion;
    }

    /**
     * @return the mDescriptorType
     */
    @JsonGetter("DescriptorType")
    public String getDescriptorType() {
        return mDescriptorType;
    }

    /**
     * @param aDescriptorType the mDescriptorType to set
     */
    @JsonSetter("DescriptorType")
    public void setDescriptorType(final String aDescriptorType) {
        this.mDescriptorType = aDescriptorType;
    }

    /**
     * @return the mGalravoVersion
     */
    @JsonGetter("GalravoVersion")
    public String getGalravoVersion() {
        return mGalravoVersion;
    }

    /**
     * @param aVersion the mGalravoVersion to set
     */
    @JsonSetter("GalravoVersion")
    public void setGalravoVersion(final String aVersion) {
        this.mGalravoVersion = aVersion;
    }

    /**
     * @return the mDownloadUrl
     */
    @JsonGetter("DownloadUrl")
    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    /**
     * @param aDownloadUrl the mDownloadUrl to set
     */
    @JsonSetter("DownloadUrl")
    public void setDownloadUrl(final String aDownloadUrl) {
        mDownloadUrl = aDownloadUrl;
    }

    /**
     * Get the upgrade url
     *
     * @return the mUpgradeUrl
     */
    @JsonGetter("UpgradeUrl")
    public String getUpgradeUrl() {
        return mUpgradeUrl;
    }

    @JsonSetter("UpgradeUrl")
    public void setUpgradeUrl(String aUpgradeUrl) {
        mUpgradeUrl = aUpgradeUrl;
    }

    /**
     * @return the mExeFileName
     */
    @JsonGetter("ExeFileName")
    public String getExeFileName() {
        return mExeFileName;
    }

    /**
     * @param aExeFileName the mExeFileName to set
     */
    @JsonSetter("ExeFileName")
    public void setExeFileName(final String aExeFileName) {
        this.mExeFileName = aExeFileName;
    }

    /**
     * @return the mAppArgs
     */
    @JsonGetter("AppArgs")
    public List<String> getAppArgs() {
        return mAppArgs;
    }

    /**
     * @param aAppArgs the mAppArgs to set
     */
    @JsonGetter("AppArgs")
    public void setAppArgs(final List<String> aAppArgs) {
        this.mAppArgs = aAppArgs;
    }

    /**
     * @return the mJvmArgs
     */
    @JsonGetter("JvmArgs")
    public List<String> getJvmArgs() {
        return mJvmArgs;
    }

    /**
     * @param aJvmArgs the mJvmArgs to set
     */
    @JsonSetter("JvmArgs")
    public void setJvmArgs(final List<String> aJvmArgs) {
        this.mJvmArgs = aJvmArgs;
    }

    /**
     * @return the mAppConfigZipUrl
     */
    @JsonGetter("AppConfigZipUrl")
    public String getAppConfigZipUrl() {
        return mAppConfigZipUrl;
    }

    /**
     * @param aAppConfigZipUrl the mAppConfigZipUrl to set
     */
    @JsonSetter("AppConfigZipUrl")
    public void setAppConfigZipUrl(final String aAppConfigZipUrl) {
        this.mAppConfigZipUrl = aAppConfigZipUrl;
    }

    @JsonGetter("AppConfigZipSha256")
    public String getAppConfigZipSha256() {
        return mAppConfigZipSha256;
    }

    @JsonSetter("AppConfigZipSha256")
    public void setAppConfigZipSha256(final String aAppConfigZipSha256) {
        this.mAppConfigZipSha256 = aAppConfigZipSha256;
    }

    /**
     * @return the mRuntimeZipUrl
     */
    @JsonGetter("RuntimeZipUrl")
    public String getRuntimeZipUrl() {
        return mRuntimeZipUrl;
    }

    /**
     * @param aRuntimeZipUrl the mRuntimeZipUrl to set
     */
    @JsonSetter("RuntimeZipUrl")
    public void setRuntimeZipUrl(final String aRuntimeZipUrl) {
        this.mRuntimeZipUrl = aRuntimeZipUrl;
    }

    @JsonGetter("RuntimeZipSha256")
    public String getRuntimeZipSha256() {
        return mRuntimeZipSha256;
    }

    @JsonSetter("RuntimeZipSha256")
    public void setRuntimeZipSha256(final String aRuntimeZipSha256) {
        this.mRuntimeZipSha256 = aRuntimeZipSha256;
    }

    /**
     * @return the mJreZipUrl
     */
    @JsonGetter("JreZipUrl")
    public String getJreZipUrl() {
        return mJreZipUrl;
    }

    /**
     * @param aJreZipUrl the mJreZipUrl to set
     */
    @JsonSetter("JreZipUrl")
    public void setJreZipUrl(final String aJreZipUrl) {
        this.mJreZipUrl = aJreZipUrl;
    }

    @JsonGetter("JreZipSha256")
    public String getJreZipSha256() {
        return mJreZipSha256;
    }

    @JsonSetter("JreZipSha256")
    public void setJreZipSha256(final String aJreZipSha256) {
        this.mJreZipSha256 = aJreZipSha256;
    }

    //endregion

    //region Public Methods

    /**
     * Check if Galravo version is a workspace Galravo version.
     *
     * @return {@code true} if it is a workspace Galravo version, otherwise {@code false}.
     */
    @JsonIgnore
    public boolean isWorkspaceVersion() {
        // Null or empty always counts as workspace. Otherwise only a prefix match on "5.4" or
        // "4.5" makes it non-workspace: "5.4.2" and "4.5" give false, "6.0" gives true. The
        // @JsonIgnore keeps this is-getter from being written as a boolean JSON property.
        return mGalravoVersion == null || mGalravoVersion.isEmpty() || (!mGalravoVersion.startsWith("5.4") && !mGalravoVersion.startsWith("4.5"));
    }

    /**
     * <p>{@link #mAppConfigZipUrl} can be specified as a relative URL. Resolve it against
     * {@link #mDownloadUrl} as a context URL
     * using {@link QJLauncherToolkit#getAbsoluteURL(String, String)}.</p>
     *
     * @return {@link #mAppConfigZipUrl} resolved against {@link #mDownloadUrl}
     */
    @JsonIgnore
    public String getFullAppConfigZipUrl() {
        // This is recomputed on every call, so it follows later changes to AppConfigZipUrl or
        // DownloadUrl. The @JsonIgnore keeps this derived value out of the written JSON, so it is
        // never read back as a field.
        return QJLauncherToolkit.getAbsoluteURL(mAppConfigZipUrl, mDownloadUrl);
    }

    /**
     * <p>{@link #mRuntimeZipUrl} can be specified as a relative URL. Resolve it against
     * {@link #mDownloadUrl} as a context URL
     * using {@link QJLauncherToolkit#getAbsoluteURL(String, String)}.</p>
     *
     * @return {@link #mRuntimeZipUrl} resolved against {@link #mDownloadUrl}
     */
    @JsonIgnore
    public String getFullRuntimeZipUrl() {
        // This is recomputed on every call from RuntimeZipUrl and DownloadUrl. The @JsonIgnore
        // keeps this derived value out of the written JSON.
        return QJLauncherToolkit.getAbsoluteURL(mRuntimeZipUrl, mDownloadUrl);
    }

    /**
     * <p>{@link #mJreZipUrl} can be specified as a relative URL. Resolve it against
     * {@link #mDownloadUrl} as a context URL
     * using {@link QJLauncherToolkit#getAbsoluteURL(String, String)}.</p>
     *
     * @return {@link #mJreZipUrl} resolved against {@link #mDownloadUrl}
     */
    @JsonIgnore
    public String getFullJreZipUrl() {
        // This is recomputed on every call from JreZipUrl and DownloadUrl. The @JsonIgnore keeps
        // this derived value out of the written JSON.
        return QJLauncherToolkit.getAbsoluteURL(mJreZipUrl, mDownloadUrl);
    }

    //endregion

    @Override
    public String toString() {
        return "QJDescriptor{" +
                "mDescriptorType='" + mDescriptorType + '\'' +
                ", mDescriptorVersion='" + mDescriptorVersion + '\'' +
                ", mUpgradeUrl='" + mUpgradeUrl + '\'' +
                ", mGalravoVersion='" + mGalravoVersion + '\'' +
                ", mExeFileName='" + mExeFileName + '\'' +
                ", mJreZipUrl='" + mJreZipUrl + '\'' +
                ", mJreZipSha256='" + mJreZipSha256 + '\'' +
                ", mJvmArgs=" + mJvmArgs +
                ", mAppArgs=" + mAppArgs +
                ", mAppConfigZipUrl='" + mAppConfigZipUrl + '\'' +
                ", mAppConfigZipSha256='" + mAppConfigZipSha256 + '\'' +
                ", mRuntimeZipUrl='" + mRuntimeZipUrl + '\'' +
                ", mRuntimeZipSha256='" + mRuntimeZipSha256 + '\'' +
                '}';
    }
}
