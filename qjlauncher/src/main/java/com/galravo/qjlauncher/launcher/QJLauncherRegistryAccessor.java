package com.galravo.qjlauncher.launcher;

import static com.sun.jna.platform.win32.WinReg.HKEY_CURRENT_USER;
import static com.sun.jna.platform.win32.WinReg.HKEY_LOCAL_MACHINE;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinReg.HKEY;
import com.sun.jna.platform.win32.WinReg.HKEYByReference;

import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Methods used in QJLauncher to access the Windows Registry to register a file type.
 *
 */
public class QJLauncherRegistryAccessor {

  private static final Logger sLogger = LoggerFactory.getLogger(QJLauncherRegistryAccessor.class);

  /**
   * The root that the create and set helpers write under. updateFileAssociation must assign it
   * before calling them.
   */
  private static HKEY sHKey = HKEY_CURRENT_USER;

  private QJLauncherRegistryAccessor() {}

  /**
   * While running the exe4j-based QJLauncher application, this method will be called to ensure the
   * application can deal with *.qjlauncher files.
   * 
   * @param currentUserOnly indicates whether the file association should be set for the current
   *        user only (no admin rights needed)
   * @param exePath the path of the installed qjLauncher.exe file
   * @return true, if a registry update was needed, false otherwise
   */
  public static boolean updateFileAssociation(boolean currentUserOnly, final String exePath) {
    if(!currentUserOnly) {
      sHKey = HKEY_LOCAL_MACHINE;
    } else {
      sHKey = HKEY_CURRENT_USER;
    }
    sLogger.info("Current HKey = " + (sHKey == HKEY_CURRENT_USER ? "CURRENT_USER" : "LOCAL_MACHINE")); //$NON-NLS-1$//$NON-NLS-2$
    boolean updated = false;
    // Uses the last ".exe", for example "C:\\x\\qjLauncher.exe" gives "C:\\x\\qjLauncher.ico". A
    // path without ".exe" gives index -1, and substring then throws
    // StringIndexOutOfBoundsException.
    String icoPath = exePath.substring(0, exePath.lastIndexOf(".exe")) + ".ico"; //$NON-NLS-1$ //$NON-NLS-2$
    // A missing icon throws before any registry key is touched.
    if(!Paths.get(icoPath).toFile().exists()) {
      throw new RuntimeException("Icon path derived from exe4j.moduleName does not exist: " + icoPath); //$NON-NLS-1$
    }
    // The |= operator does not short-circuit, so every key is still checked after one has changed.
    // The result is true if any step wrote.
    updated |= createKeyIfMissing("Software\\Classes\\Galravo.QJLauncher.1"); //$NON-NLS-1$
    updated |= setValueIfMissingOrDifferent("Software\\Classes\\Galravo.QJLauncher.1", "", "Galravo JLauncher"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    updated |= setValueIfMissingOrDifferent("Software\\Classes\\Galravo.QJLauncher.1", "FriendlyTypeName", "Galravo JLauncher"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    updated |= createKeyIfMissing("Software\\Classes\\Galravo.QJLauncher.1\\CurVer"); //$NON-NLS-1$
    updated |= setValueIfMissingOrDifferent("Software\\Classes\\Galravo.QJLauncher.1\\CurVer", "", "Galravo.QJLauncher.1"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    updated |= createKeyIfMissing("Software\\Classes\\Galravo.QJLauncher.1\\DefaultIcon"); //$NON-NLS-1$
    updated |= setValueIfMissingOrDifferent("Software\\Classes\\Galravo.QJLauncher.1\\DefaultIcon", "", icoPath); //$NON-NLS-1$ //$NON-NLS-2$
    updated |= createKeyIfMissing("Software\\Classes\\Galravo.QJLauncher.1\\Shell"); //$NON-NLS-1$
    updated |= createKeyIfMissing("Software\\Classes\\Galravo.QJLauncher.1\\Shell\\Open"); //$NON-NLS-1$
    updated |= createKeyIfMissing("Software\\Classes\\Galravo.QJLauncher.1\\Shell\\Open\\Command"); //$NON-NLS-1$    
    // Both the exe path and %1 are quoted, so paths with spaces arrive as single arguments. The
    // shell replaces %1 with the opened file.
    updated |= setValueIfMissingOrDifferent("Software\\Classes\\Galravo.QJLauncher.1\\Shell\\Open\\Command", "", //$NON-NLS-1$ //$NON-NLS-2$
        "\"" + exePath + "\" \"%1\""); //$NON-NLS-1$ //$NON-NLS-2$
    updated |= createKeyIfMissing("Software\\Classes\\.qjlauncher"); //$NON-NLS-1$
    updated |= setValueIfMissingOrDifferent("Software\\Classes\\.qjlauncher", "", "Galravo.QJLauncher.1"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    return updated;
  }

  /**
   * This method will remove the registration for .qjlauncher files
   * 
   * @return true, if a registry update was needed, false otherwise
   */
  public static boolean removeFileAssociation() {
    boolean updated = false;
    sLogger.info("Closing and deleting keys for HKEY_LOCAL_MACHINE"); //$NON-NLS-1$
    updated |= removeCloseAndDeleteKey(HKEY_LOCAL_MACHINE);

    sLogger.info("Closing and deleting keys for HKEY_CURRENT_USER");//$NON-NLS-1$
    updated |= removeCloseAndDeleteKey(HKEY_CURRENT_USER);

    return updated;
  }

  /**
   * Remove the file association keys below the given root key, sub keys first
   * 
   * @param hKey	the root registry key
   * @return  true, if a registry update was needed, false otherwise
   */
  private static boolean removeCloseAndDeleteKey(HKEY hKey) {
    boolean updated = false;
    updated |= deleteKey(hKey, "Software\\Classes\\Galravo.QJLauncher.1\\DefaultIcon");
    updated |= deleteKey(hKey, "Software\\Classes\\Galravo.QJLauncher.1\\Shell\\Open\\Command");
    updated |= deleteKey(hKey, "Software\\Classes\\Galravo.QJLauncher.1\\Shell\\Open");
    updated |= deleteKey(hKey, "Software\\Classes\\Galravo.QJLauncher.1\\Shell");
    updated |= deleteKey(hKey, "Software\\Classes\\.qjlauncher");
    updated |= deleteKey(hKey, "Software\\Classes\\Galravo.QJLauncher.1\\CurVer");
    updated |= deleteKey(hKey, "Software\\Classes\\Galravo.QJLauncher.1");
    return updated;
  }

  /**
   * Delete a file association key
   * 
   * @param hKey  the root key containing the key to delete
   * @param keyPath  the path to the key to delete
   * @return  true, if a registry update was needed, false otherwise
   */
  private static boolean deleteKey(HKEY hKey, String keyPath) {
	    boolean updated = false;
	    if (Advapi32Util.registryKeyExists(hKey, keyPath)) {
	    	// access mask 0x2001F: read and write access
	    	HKEYByReference hkeyByReference = Advapi32Util.registryGetKey(hKey, keyPath, WinNT.KEY_READ | WinNT.KEY_WRITE);
	        sLogger.info("Closing registry key: " + keyPath); //$NON-NLS-1$
	        Advapi32Util.registryCloseKey(hkeyByReference.getValue());
	        sLogger.info("Deleting registry key: " + keyPath); //$NON-NLS-1$
	        Advapi32Util.registryDeleteKey(hKey, keyPath);
	        sLogger.info(keyPath + "...key deleted."); //$NON-NLS-1$
	        updated = true;
	    } else {
	        sLogger.info(keyPath + "...key does not exist."); //$NON-NLS-1$
	    }
    return updated;
  }
  
  /**
   * Create a registry key if missing
   * 
   * @param keyPath  the path to the key
   * @return  true, if a registry update was needed, false otherwise
   */
  private static boolean createKeyIfMissing(String keyPath) {
    sLogger.info("Creating registry key: " + keyPath); //$NON-NLS-1$
    boolean updated = false;
    // An existing key is left untouched.
    if (!Advapi32Util.registryKeyExists(sHKey, keyPath)) {
      Advapi32Util.registryCreateKey(sHKey, keyPath);
      sLogger.info("...new key created."); //$NON-NLS-1$
      updated = true;
    } else {
      sLogger.info("...key already existed."); //$NON-NLS-1$
    }
    return updated;
  }

  /**
   * Create or update a registry key value
   * 
   * @param keyPath  the path to the key
   * @param valueName the value to set
   * @param valueValue  the value to define
   * @return  true, if a registry update was needed, false otherwise
   */
  private static boolean setValueIfMissingOrDifferent(String keyPath, String valueName, String valueValue) {
    sLogger.info("Setting in registry key '{}' value '{}' to '{}'", keyPath, valueName, valueValue); //$NON-NLS-1$
    boolean updated = false;
    if (Advapi32Util.registryValueExists(sHKey, keyPath, valueName)) {
      Object currentValue = Advapi32Util.registryGetValue(sHKey, keyPath, valueName);
      // registryGetValue returns an Object, so a non-string value never matches and is rewritten
      // as a string value.
      if (valueValue.equals(currentValue)) {
        sLogger.info("...done, value was already set.");  //$NON-NLS-1$
      } else {
        updated = true;
        Advapi32Util.registrySetStringValue(sHKey, keyPath, valueName, valueValue);
        sLogger.info("...done, replacing old value: " + currentValue);    //$NON-NLS-1$
      }
    } else {
      updated = true;
      Advapi32Util.registrySetStringValue(sHKey, keyPath, valueName, valueValue);
      sLogger.info("...done, new value created.");  //$NON-NLS-1$
    }
    return updated;
  }
}
