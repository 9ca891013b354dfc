package com.galravo.qjlauncher.common;

/**
 * A descriptor that names the QJLauncher version it was written for.
 */
public interface QJDescriptorVersion {

	/**
	 * Returns the launcher version string this descriptor was written for.
	 */
	String getDescriptorVersion();
}
