/*
 * Jackson model of a distribution descriptor. It adds the launcher version, an original URL, a
 * resources zip URL and that zip's SHA-256 string to the inherited type and version. Unknown JSON
 * properties are ignored instead of failing deserialization, and each field stays an empty string
 * when its key is absent.
 */
package com.galravo.qjlauncher.deployment.model.v1;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSetter;

@JsonIgnoreProperties(ignoreUnknown = true)
public class QJDescriptorDistribution
        extends QJDescriptor
{
    private String mQJLauncherVersion = "";
    private String mOriginalUrl = "";
    /**
     * Mapped to the JSON key ResourceZipUrl, without the s used in ResourcesZipSha256; incoming
     * keys must match the annotations exactly.
     */
    private String mResourceZipUrl = "";
    private String mResourcesZipSha256 = "";

    @JsonGetter("QJLauncherVersion")
    public String getQJLauncherVersion()
    {
        return mQJLauncherVersion;
    }

    @JsonSetter("QJLauncherVersion")
    public void setQJLauncherVersion(String aQJLauncherVersion)
    {
        mQJLauncherVersion = aQJLauncherVersion;
    }

    @JsonGetter("OriginalUrl")
    public String getOriginalUrl()
    {
        return mOriginalUrl;
    }

    @JsonSetter("OriginalUrl")
    public void setOriginalUrl(String aOriginalUrl)
    {
        mOriginalUrl = aOriginalUrl;
    }

    @JsonGetter("ResourceZipUrl")
    public String getResourceZipUrl()
    {
        return mResourceZipUrl;
    }

    @JsonSetter("ResourceZipUrl")
    public void setResourceZipUrl(String aResourceZipUrl)
    {
        mResourceZipUrl = aResourceZipUrl;
    }

    @JsonGetter("ResourcesZipSha256")
    public String getResourcesZipSha256()
    {
        return mResourcesZipSha256;
    }

    @JsonSetter("ResourcesZipSha256")
    public void setResourcesZipSha256(String aResourcesZipSha256)
    {
        mResourcesZipSha256 = aResourcesZipSha256;
    }

    @Override
    public String toString()
    {
        // Includes only the launcher version from this class, followed by the base type and
        // version.
        return "QJDescriptorDistribution{" +
                "mQJLauncherVersion='" + mQJLauncherVersion + '\'' +
                "} " + super.toString();
    }
}
