/*
 * Holds what is remembered about one cached download: its URL, a local id, the server ETag and a
 * digest, bound to capitalised JSON keys by Jackson. Unknown keys are ignored when reading. Null
 * fields are left out when writing. Because DownloadUrl starts as an empty string it is written
 * even when never set, while the other three stay absent until assigned.
 */
package com.galravo.qjlauncher.common.v2;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSetter;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class QJCachedDescriptor {
    private String mDownloadUrl = "";
    private String mLocalId;
    private String mETag;
    private String mDigest;

    @JsonGetter("DownloadUrl")
    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    @JsonSetter("DownloadUrl")
    public void setDownloadUrl(String downloadUrl) {
        mDownloadUrl = downloadUrl;
    }

    @JsonSetter("LocalId")
    public void setLocalId(String localId) {
        mLocalId = localId;
    }

    @JsonGetter("LocalId")
    public String getLocalId() {
        return mLocalId;
    }

    @JsonGetter("ETag")
    public String getETag() {
        return mETag;
    }

    @JsonSetter("ETag")
    public void setETag(String eTag) {
        mETag = eTag;
    }

    @JsonGetter("Digest")
    public String getDigest() {
        return mDigest;
    }

    @JsonSetter("Digest")
    public void setDigest(String digest) {
        mDigest = digest;
    }

    /**
     * Unset fields print as the quoted text 'null', which distinguishes them from empty strings in
     * logs.
     */
    @Override
    public String toString() {
        return "QJCachedDescriptor{" +
                "mDownloadUrl='" + mDownloadUrl + '\'' +
                ", mLocalId='" + mLocalId + '\'' +
                ", mETag='" + mETag + '\'' +
                ", mDigest='" + mDigest + '\'' +
                '}';
    }
}
