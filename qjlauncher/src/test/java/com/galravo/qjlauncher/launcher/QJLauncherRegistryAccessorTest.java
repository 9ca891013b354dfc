/*
 * Checks how the launcher writes, finds and removes the .qjlauncher file association in the
 * current user and local machine hives. Before each test, setUp points Advapi32Util at a registry
 * file inside that test's temp directory, so every test starts with an empty registry. It also
 * creates an empty executable with its icon beside it. The tests then read the keys back through
 * Advapi32Util, and tearDown clears the property again.
 */
package com.galravo.qjlauncher.launcher;

import static com.sun.jna.platform.win32.WinReg.HKEY_CURRENT_USER;
import static com.sun.jna.platform.win32.WinReg.HKEY_LOCAL_MACHINE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jna.platform.win32.Advapi32Util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The file association that the launcher makes without arguments and on a silent install, on the registry stand-in.
 */
class QJLauncherRegistryAccessorTest {
	/**
	 * Prefix for the class keys in either hive; for example, CLASSES + ".qjlauncher" is the
	 * extension key.
	 */
	private static final String CLASSES = "Software\\Classes\\";

	@TempDir
	Path mTempDir;
	private String mExePath;

	@BeforeEach
	void setUp() throws IOException {
		// This must be set before any accessor call, so that both the accessor and the assertions
		// use this test's file.
		System.setProperty(Advapi32Util.REGISTRY_FILE_PROPERTY, mTempDir.resolve("registry.reg").toString());
		// The executable only has to exist: its path goes into the open command, and the icon is
		// expected beside it.
		mExePath = Files.createFile(mTempDir.resolve("QJLauncher.exe")).toString();
		Files.createFile(mTempDir.resolve("QJLauncher.ico"));
	}

	@AfterEach
	void tearDown() {
		System.clearProperty(Advapi32Util.REGISTRY_FILE_PROPERTY);
	}

	@Test
	void aFirstAssociationWritesTheKeysAndASecondFindsThemThere() {
		// true selects the current user's hive, and the return value reports that something was
		// written.
		assertTrue(QJLauncherRegistryAccessor.updateFileAssociation(true, mExePath));

		assertEquals("Galravo.QJLauncher.1", Advapi32Util.registryGetValue(HKEY_CURRENT_USER, CLASSES + ".qjlauncher", ""));
		// Both the executable path and %1 are quoted, so paths with spaces reach the launcher as
		// single arguments.
		assertEquals("\"" + mExePath + "\" \"%1\"", Advapi32Util.registryGetValue(HKEY_CURRENT_USER,
				CLASSES + "Galravo.QJLauncher.1\\Shell\\Open\\Command", ""));
		assertEquals(mTempDir.resolve("QJLauncher.ico").toString(), Advapi32Util.registryGetValue(HKEY_CURRENT_USER,
				CLASSES + "Galravo.QJLauncher.1\\DefaultIcon", ""));
		assertFalse(Advapi32Util.registryKeyExists(HKEY_LOCAL_MACHINE, CLASSES + ".qjlauncher"));

		// Every key already holds its value, so nothing changes and the call returns false.
		assertFalse(QJLauncherRegistryAccessor.updateFileAssociation(true, mExePath));
	}

	@Test
	void anAssociationForAllUsersGoesToTheLocalMachineAndRemovalClearsBothHives() {
		// false selects HKEY_LOCAL_MACHINE and leaves the per-user hive empty.
		assertTrue(QJLauncherRegistryAccessor.updateFileAssociation(false, mExePath));
		assertEquals("Galravo.QJLauncher.1", Advapi32Util.registryGetValue(HKEY_LOCAL_MACHINE, CLASSES + ".qjlauncher", ""));
		assertFalse(Advapi32Util.registryKeyExists(HKEY_CURRENT_USER, CLASSES + ".qjlauncher"));
		// A per-user association added on top still counts as a change, so both hives are
		// populated before removal.
		assertTrue(QJLauncherRegistryAccessor.updateFileAssociation(true, mExePath));

		assertTrue(QJLauncherRegistryAccessor.removeFileAssociation());
		// The extension key, the class key and its Shell subkey must all be gone from both hives.
		for (String key : new String[] { ".qjlauncher", "Galravo.QJLauncher.1", "Galravo.QJLauncher.1\\Shell" }) {
			assertFalse(Advapi32Util.registryKeyExists(HKEY_LOCAL_MACHINE, CLASSES + key));
			assertFalse(Advapi32Util.registryKeyExists(HKEY_CURRENT_USER, CLASSES + key));
		}
		// Nothing is left to remove, so the second call reports no change.
		assertFalse(QJLauncherRegistryAccessor.removeFileAssociation());
	}

	@Test
	void anExecutableWithoutItsIconIsRefused() throws IOException {
		Files.delete(mTempDir.resolve("QJLauncher.ico"));
		// Without the icon the call throws, and it must leave no class key behind.
		assertThrows(RuntimeException.class, () -> QJLauncherRegistryAccessor.updateFileAssociation(true, mExePath));
		assertFalse(Advapi32Util.registryKeyExists(HKEY_CURRENT_USER, CLASSES + "Galravo.QJLauncher.1"));
	}
}
