package com.galravo.qjlauncher.common.v1;

/**
 * Kinds of descriptor. Part of the Galravo Java Launcher framework.
 */
public enum QJDescriptorType {
    /**
     * Constant names must equal the DescriptorType strings exactly, because getDescriptorTypeEnum
     * converts them with valueOf.
     */
    APP_CONFIG,
    GALRAVO_RUNTIME,
    JAVA_RUNTIME,
    QJLAUNCHER_DISTRIBUTION
}
