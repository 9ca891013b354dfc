/*
 * Resolves launcher paths from the environment and system properties. Data and cache go under
 * LOCALAPPDATA, and the bundled runtime sits beside the executable. That executable is found
 * through the module-name property when it is set, and otherwise under the parent of the working
 * directory.
 */
package com.galravo.qjlauncher.common;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class QJLauncherSettings {

	public static Path getDataDir() {
		String localAppData = System.getenv("LOCALAPPDATA");
		if(localAppData != null) {
			return Paths.get(localAppData)
					.resolve("Galravo")
					.resolve("QJLauncher");
		} else {
			// When LOCALAPPDATA is unset, the path is built from user.dir by string concatenation
			// with a backslash-separated suffix.
			return Paths.get( System.getProperty("user.dir") + File.separator + "\\AppData\\Local\\Quintiq\\QJLauncher");
		}
	}

	public static Path getWorkingDir() {
		// Returns null if user.dir has no parent.
		return Paths.get(System.getProperty("user.dir")).getParent();
	}

	public static Path getCacheDir() {
		Path qjLauncherDir = getDataDir();
		return qjLauncherDir.resolve("cache");
	}

	public static Path getBundledJreDir() {
		return getExecutableDir().resolve("jre");
	}

	/**
	 * The digest is kept in the cache directory, not beside the runtime it describes.
	 */
	public static Path getBundledJreDigestFile() {
		return getCacheDir().resolve("bundled-jre.digest");
	}

	public static Path getCurrentExePath() {
		String moduleName = System.getProperty("exe4j.moduleName");
		if(moduleName == null) {
			throw new RuntimeException("Missing system property: exe4j.moduleName");
		}
		Path exePath = Paths.get(moduleName);
		if(!exePath.toFile().exists()) {
			throw new RuntimeException("Exe file pointed to by exe4j.moduleName does not exist: " + moduleName);
		}
		return exePath;
	}

	public static Path getExecutableDir() {
		// getCurrentExePath throws a RuntimeException if the property is missing or names a file
		// that does not exist.
		if(isRunningInExe4j()) {
			Path exePath = getCurrentExePath().toAbsolutePath();
			Path dir = exePath.getParent();
			if(dir == null || !dir.toFile().exists()) {
				throw new RuntimeException("Cannot resolve executable directory, executable path has no parent.");
			}
			return dir;
		} else {
			return getWorkingDir().resolve("bin");
		}
	}

	public static boolean isRunningInExe4j() {
		return System.getProperty("exe4j.moduleName") != null;
	}
}
