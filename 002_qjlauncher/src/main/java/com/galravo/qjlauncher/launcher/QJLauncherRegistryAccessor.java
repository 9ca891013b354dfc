/*
 * Registers the .qjlauncher extension with the launcher executable in the Windows registry through
 * JNA, under HKEY_CURRENT_USER\Software\Classes. updateFileAssociation creates the
 * Galravo.QJLauncher.1 class key with its CurVer, DefaultIcon and Shell\Open\Command subkeys, then
 * points the extension key at that class. Each step goes through a helper that writes only when
 * the key or value is missing or different, so repeated runs change nothing and report false.
 */
package com.galravo.qjlauncher.launcher;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Windows registry access helper class.
 */
public class QJLauncherRegistryAccessor {

    private static final Logger sLogger = LoggerFactory.getLogger(QJLauncherRegistryAccessor.class);
    /**
     * Every key and value below is read and written under this root.
     */
    private static WinReg.HKEY sHKey = WinReg.HKEY_CURRENT_USER;

    private QJLauncherRegistryAccessor() {
    }

    /**
     * Adds the QJLauncher to the list of supported programs in the Windows registry,
     * below "HKEY_CURRENT_USER\Software\Classes\".
     *
     * @param currentUserOnly Whether the association is requested for the current user only.
     * @param exePath         The full path to the QJLauncher executable.
     * @return Flag, true if the registry was updated, false if the registry was not updated
     * (the registry was already up to date)
     */
    public static boolean updateFileAssociation(boolean currentUserOnly, String exePath) {
        boolean updated = false;

        // The icon must sit next to the executable with the same base name, for example
        // "C:\apps\QJLauncher.exe" gives "C:\apps\QJLauncher.ico". A path without ".exe" makes
        // lastIndexOf return -1, and substring then throws.
        String icoPath = exePath.substring(0, exePath.lastIndexOf(".exe")) + ".ico";
        if (!Paths.get(icoPath).toFile().exists()) {
            throw new RuntimeException("Icon path derived from exe4j.moduleName does not exist: " + icoPath);
        }

        // The non-short-circuit |= runs every step even after one has already reported a change,
        // so the result is true if any step wrote.
        updated |= createKeyIfMissing("Software\\Classes\\Galravo.QJLauncher.1");
        // An empty value name addresses the key's default value.
        updated |= setValueIfMissingOrDifferent("Software\\Classes\\Galravo.QJLauncher.1", "", "Galravo JLauncher");
        updated |= setValueIfMissingOrDifferent("Software\\Classes\\Galravo.QJLauncher.1", "FriendlyTypeName", "Galravo JLauncher");

        updated |= createKeyIfMissing("Software\\Classes\\Galravo.QJLauncher.1\\CurVer");
        updated |= setValueIfMissingOrDifferent("Software\\Classes\\Galravo.QJLauncher.1\\CurVer", "", "Galravo.QJLauncher.1");

        updated |= createKeyIfMissing("Software\\Classes\\Galravo.QJLauncher.1\\DefaultIcon");
        updated |= setValueIfMissingOrDifferent("Software\\Classes\\Galravo.QJLauncher.1\\DefaultIcon", "", icoPath);

        updated |= createKeyIfMissing("Software\\Classes\\Galravo.QJLauncher.1\\Shell");

        updated |= createKeyIfMissing("Software\\Classes\\Galravo.QJLauncher.1\\Shell\\Open");

        updated |= createKeyIfMissing("Software\\Classes\\Galravo.QJLauncher.1\\Shell\\Open\\Command");
        // Windows replaces %1 with the path of the opened file, which reaches main as the first
        // argument; the quotes keep paths containing spaces intact.
        updated |= setValueIfMissingOrDifferent("Software\\Classes\\Galravo.QJLauncher.1\\Shell\\Open\\Command", "", "\"" + exePath + "\" \"%1\"");

        updated |= createKeyIfMissing("Software\\Classes\\.qjlauncher");
        // Links the extension to the class key above, so opening a .qjlauncher file runs the
        // command registered there.
        updated |= setValueIfMissingOrDifferent("Software\\Classes\\.qjlauncher", "", "Galravo.QJLauncher.1");

        return updated;
    }

    /**
     * Returns true only when the key had to be created; an existing key is left untouched.
     */
    private static boolean createKeyIfMissing(String keyPath) {
        sLogger.info("Creating registry key: " + keyPath);
        boolean updated = false;
        if (!Advapi32Util.registryKeyExists(sHKey, keyPath)) {
            Advapi32Util.registryCreateKey(sHKey, keyPath);
            sLogger.info("...new key created.");
            updated = true;
        } else {
            sLogger.info("...key already existed.");
        }
        return updated;
    }

    /**
     * Returns true when the value was created or overwritten. The stored value is compared with
     * equals, so a value of a different type or text is replaced with a string.
     */
    private static boolean setValueIfMissingOrDifferent(String keyPath, String valueName, String valueValue) {
        sLogger.info("Setting in registry key '{}' value '{}' to '{}'", keyPath, valueName, valueValue);
        boolean updated = false;
        if (!Advapi32Util.registryValueExists(sHKey, keyPath, valueName)) {
            updated = true;
            Advapi32Util.registrySetStringValue(sHKey, keyPath, valueName, valueValue);
            sLogger.info("...done, new value created.");
        } else {
            Object currentValue = Advapi32Util.registryGetValue(sHKey, keyPath, valueName);
            if (valueValue.equals(currentValue)) {
                sLogger.info("...done, value was already set.");
            } else {
                updated = true;
                Advapi32Util.registrySetStringValue(sHKey, keyPath, valueName, valueValue);
                sLogger.info("...done, replacing old value: " + currentValue);
            }
        }
        return updated;
    }
}
