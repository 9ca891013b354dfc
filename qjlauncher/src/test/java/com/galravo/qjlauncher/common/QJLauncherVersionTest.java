/*
 * Checks how analyzeVersion ranks a descriptor version against this launcher's own version, which
 * the EQUAL case fixes at 1.4.11. Higher versions are NEWER, 1.3.1 and 1.4.9 are older but
 * supported, and 1.3.0 is no longer supported.
 */
package com.galravo.qjlauncher.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galravo.qjlauncher.common.QJLauncherVersion.Version;

import org.junit.jupiter.api.Test;

class QJLauncherVersionTest {

	@Test
	void analyzeVersionPlacesADescriptorVersionAgainstThisLauncher() {
		assertEquals(Version.EQUAL, QJLauncherVersion.analyzeVersion("1.4.11"));
		assertEquals(Version.NEWER, QJLauncherVersion.analyzeVersion("1.4.12"));
		assertEquals(Version.NEWER, QJLauncherVersion.analyzeVersion("2.0.0"));
		assertEquals(Version.OLDER_SUPPORTED, QJLauncherVersion.analyzeVersion("1.3.1"));
		assertEquals(Version.OLDER_SUPPORTED, QJLauncherVersion.analyzeVersion("1.4.9"));
		assertEquals(Version.OLDER_NOT_SUPPORTED, QJLauncherVersion.analyzeVersion("1.3.0"));
	}
}
