/*
 * Base for the JSON descriptors that a launcher downloads. Jackson maps the PascalCase keys onto
 * these fields through the annotated getters and setters. Every string field starts empty rather
 * than null. Subclasses add fields for each descriptor kind and reuse getAbsoluteURL, which
 * resolves a relative link against the folder of DownloadUrl.
 */
package com.galravo.qjlauncher.common.v1;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;

public abstract class QJDescriptor {
    /**
     * Holds the text of the type; getDescriptorTypeEnum turns it into a QJDescriptorType constant.
     */
    private String mDescriptorType = "";
    private String mDescriptorVersion = "";
    private String mOriginalUrl = "";
    private String mDownloadUrl = "";
    private String mResourcesZipUrl = "";
    private String mResourcesZipSha256 = "";
    private String mOriginalDigest = "";
    private String mLocalId = "";
    @JsonIgnore
    private String mDescriptorSha256 = "";

    @JsonGetter("DescriptorType")
    public String getDescriptorType() {
        return mDescriptorType;
    }

    @JsonIgnore
    public QJDescriptorType getDescriptorTypeEnum() {
        // The stored name must match a constant exactly, case included, or valueOf throws
        // IllegalArgumentException; a null value throws NullPointerException.
        return QJDescriptorType.valueOf(mDescriptorType);
    }

    @JsonSetter("DescriptorType")
    public void setDescriptorType(String aDescriptorType) {
        mDescriptorType = aDescriptorType;
    }

    @JsonGetter("DescriptorVersion")
    public String getDescriptorVersion() {
        return mDescriptorVersion;
    }

    @JsonSetter("DescriptorVersion")
    public void setDescriptorVersion(String aDescriptorVersion) {
        mDescriptorVersion = aDescriptorVersion;
    }

    @JsonGetter("OriginalUrl")
    public String getOriginalUrl() {
        return mOriginalUrl;
    }

    @JsonSetter("OriginalUrl")
    public void setOriginalUrl(String aOriginalUrl) {
        mOriginalUrl = aOriginalUrl;
    }

    @JsonGetter("DownloadUrl")
    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    @JsonSetter("DownloadUrl")
    public void setDownloadUrl(String aDownloadUrl) {
        mDownloadUrl = aDownloadUrl;
    }

    @JsonGetter("ResourcesZipUrl")
    public String getResourcesZipUrl() {
        return mResourcesZipUrl;
    }

    @JsonIgnore
    public String getResourcesZipFullUrl() {
        // Resolved against mDownloadUrl, so DownloadUrl must be set before this is called.
        return getAbsoluteURL(mResourcesZipUrl);
    }

    protected String getAbsoluteURL(String aRelativeUrl) {
        if (aRelativeUrl.startsWith("http"))
            return aRelativeUrl;
        else
            return mDownloadUrl.substring(0, mDownloadUrl.lastIndexOf('/')) + '/' + aRelativeUrl;
    }

    public void setResourcesZipUrl(String aResourcesZipUrl) {
        mResourcesZipUrl = aResourcesZipUrl;
    }

    @JsonGetter("ResourcesZipSha256")
    public String getResourcesZipSha256() {
        return mResourcesZipSha256;
    }

    @JsonSetter("ResourcesZipSha256")
    public void setResourcesZipSha256(String aResourcesZipSha256) {
        mResourcesZipSha256 = aResourcesZipSha256;
    }

    @JsonGetter("OriginalDigest")
    public String getOriginalDigest() {
        return mOriginalDigest;
    }

    @JsonGetter("OriginalDigest")
    public void setOriginalDigest(String aOriginalDigest) {
        mOriginalDigest = aOriginalDigest;
    }

    @JsonGetter("DescriptorSha256")
    public String getDescriptorSha256() {
        return mDescriptorSha256;
    }

    @JsonGetter("DescriptorSha256")
    public void setDescriptorSha256(String aDescriptorSha256) {
        mDescriptorSha256 = aDescriptorSha256;
    }

    @JsonSetter("LocalId")
    public String getLocalId() {
        return mLocalId;
    }

    @JsonSetter("LocalId")
    public void setLocalId(String aLocalId) {
       mLocalId = aLocalId;
    }

    @Override
    public String toString() {
        return "QJDescriptor{" +
                "mDescriptorType='" + mDescriptorType + '\'' +
                ", mDescriptorVersion='" + mDescriptorVersion + '\'' +
                ", mOriginalUrl='" + mOriginalUrl + '\'' +
                ", mDownloadUrl='" + mDownloadUrl + '\'' +
                ", mResourcesZipUrl='" + mResourcesZipUrl + '\'' +
                ", mOriginalDigest='" + mOriginalDigest + '\'' +
                ", mLocalId='" + mLocalId + '\'' +
                ", mResourcesZipSha256='" + mResourcesZipSha256 + '\'' +
                ", mDescriptorSha256='" + mDescriptorSha256 + '\'' +
                '}';
    }
}
