/*
 * Models the shortcut file that starts the launcher. It stands alone rather than extending
 * QJDescriptor, and carries the link to the application config, an upgrade link, a local id and
 * the Galravo version. Jackson skips unknown keys when reading. isWorkspaceVersion classifies the
 * shortcut by the prefix of its version text.
 */
package com.galravo.qjlauncher.common.v1;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSetter;

/**
 * Represents the launcher shortcut file. Part of the Galravo Java Launcher framework.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class QJLauncherShortcut {
    private String mDescriptorVersion = "";
    private String mDescriptorType = "";
    private String mAppConfigUrl = "";
    private String mGalravoVersion = "";
    private String mUpgradeUrl = "";
    private String mLocalId = "";

    @JsonGetter("DescriptorVersion")
    public String getDescriptorVersion() {
        return mDescriptorVersion;
    }

    @JsonSetter("DescriptorVersion")
    public void setDescriptorVersion(String aDescriptorVersion) {
        mDescriptorVersion = aDescriptorVersion;
    }

    @JsonGetter("DescriptorType")
    public String getDescriptorType() {
        return mDescriptorType;
    }

    @JsonSetter("DescriptorType")
    public void setDescriptorType(String aDescriptorType) {
        mDescriptorType = aDescriptorType;
    }

    @JsonGetter("AppConfigUrl")
    public String getAppConfigUrl() {
        return mAppConfigUrl;
    }

    @JsonSetter("AppConfigUrl")
    public void setAppConfigUrl(String aAppConfigUrl) {
        mAppConfigUrl = aAppConfigUrl;
    }

    @JsonSetter("GalravoVersion")
    public void setGalravoVersion(String aGalravoVersion) {
       mGalravoVersion = aGalravoVersion;
    }

    @JsonGetter("GalravoVersion")
    public String getGalravoVersion() {
        return mGalravoVersion;
    }

    @JsonGetter("UpgradeUrl")
    public String getUpgradeUrl() {
        return mUpgradeUrl;
    }

    @JsonSetter("UpgradeUrl")
    public void setUpgradeUrl(String aUpgradeUrl) {
        mUpgradeUrl = aUpgradeUrl;
    }

    @JsonGetter("LocalId")
    public String getLocalId() { return mLocalId; }

    @JsonSetter("LocalId")
    public void setLocalId(String aLocalId) {  mLocalId = aLocalId; }

    /**
     * Returns true when no version is given (null or empty). Otherwise it returns false only for
     * versions starting with "5.4" or "4.5". For example, "5.4.2" gives false and "6.0" gives
     * true. The check compares prefixes only, so "4.50" also gives false.
     */
    public boolean isWorkspaceVersion() {
        if (mGalravoVersion == null || mGalravoVersion.isEmpty())
            return true;
        else
            return ! mGalravoVersion.startsWith("5.4") && ! mGalravoVersion.startsWith("4.5");
    }

    @Override
    public String toString() {
        // Only the first four fields are printed; UpgradeUrl and LocalId do not appear.
        return "QJLauncherShortcut{" +
                "mDescriptorVersion='" + mDescriptorVersion + '\'' +
                ", mDescriptorType='" + mDescriptorType + '\'' +
                ", mAppConfigUrl='" + mAppConfigUrl + '\'' +
                ", mGalravoVersion='" + mGalravoVersion + '\'' +
                '}';
    }
}
