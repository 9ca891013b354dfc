package com.galravo.qjlauncher.common.v1;

/**
 * Encapsulates Java runtime data. Part of the Galravo Java Launcher framework.
 */
public class QJDescriptorJavaRuntime extends QJDescriptor{
}
