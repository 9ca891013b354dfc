/*
 * Plain Jackson bean pairing a download URL with a local id, read and written under the JSON keys
 * DownloadUrl and LocalId; any other JSON keys are skipped on read.
 */
package com.galravo.qjlauncher.common.v2;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSetter;

@JsonIgnoreProperties(ignoreUnknown = true)
public class QJCachedDescriptor {

    /**
     * Starts as an empty string, so JSON without DownloadUrl leaves "" here, whereas mLocalId
     * stays null until set.
     */
    private String mDownloadUrl = "";
    private String mLocalId;

    @JsonGetter("DownloadUrl")
    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    @JsonSetter("DownloadUrl")
    public void setDownloadUrl(final String aDownloadUrl) {
        mDownloadUrl = aDownloadUrl;
    }

    @JsonSetter("LocalId")
    public void setLocalId(final String aLocalId) {
        mLocalId = aLocalId;
    }

    @JsonGetter("LocalId")
    public String getLocalId() {
        return mLocalId;
    }

    @Override
    public String toString() {
        return "QJCachedDescriptor{" +
                "mDownloadUrl='" + mDownloadUrl + '\'' +
                ", mLocalId='" + mLocalId + '\'' +
                '}';
    }
}
