/*
 * Base Jackson model for the DescriptorType and DescriptorVersion JSON fields shared by
 * descriptors; both hold empty strings until set, and subclasses add their own fields.
 */
package com.galravo.qjlauncher.deployment.model.v1;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.galravo.qjlauncher.common.v1.QJDescriptorType;

public abstract class QJDescriptor
{
    private String mDescriptorType = "";

    private String mDescriptorVersion = "";

    @JsonGetter("DescriptorType")
    public String getDescriptorType()
    {
        return mDescriptorType;
    }

    @JsonIgnore
    public QJDescriptorType getDescriptorTypeEnum()
    {
        // Converts the stored string with Enum.valueOf, so a name with no matching
        // QJDescriptorType constant throws IllegalArgumentException; JsonIgnore keeps this derived
        // view out of the JSON.
        return QJDescriptorType.valueOf(mDescriptorType);
    }

    @JsonSetter("DescriptorType")
    public void setDescriptorType(String aDescriptorType)
    {
        mDescriptorType = aDescriptorType;
    }

    @JsonGetter("DescriptorVersion")
    public String getDescriptorVersion()
    {
        return mDescriptorVersion;
    }

    @JsonSetter("DescriptorVersion")
    public void setDescriptorVersion(String aDescriptorVersion)
    {
        mDescriptorVersion = aDescriptorVersion;
    }

    @Override
    public String toString()
    {
        return "QJDescriptor{" +
                "mDescriptorType='" + mDescriptorType + '\'' +
                ", mDescriptorVersion='" + mDescriptorVersion + '\'' +
                '}';
    }
}
