package com.galravo.qjlauncher.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galravo.qjlauncher.common.QJLauncherToolkit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * QJLauncherMain run as a process from the program jar, the way exe4j runs it (job L2).
 */
class QJLauncherMainIT {
	private static final Path EXE4J_DIR = Paths.get(System.getProperty("exe4j.dir")).toAbsolutePath();

	@TempDir
	Path mTempDir;

	@Test
	void silentInstallForAllUsersRenewsTheCacheAndRegistersOnTheLocalMachineOnly() throws Exception {
		Path registryFile = mTempDir.resolve("registry.reg");
		Path cacheDir = mTempDir.resolve("AppData/Local/Galravo/QJLauncher/cache");
		Path stale = Files.createDirectories(cacheDir.resolve("APP_CONFIG/1234")).resolve("cached.descriptor");
		Files.writeString(stale, "{}");

		assertEquals(0, run(registryFile, EXE4J_DIR.resolve("QJLauncher.exe").toString(), "/silent.install"));
		assertTrue(Files.readString(registryFile).contains("[HKEY_CURRENT_USER\\Software\\Classes\\.qjlauncher]"));

		assertEquals(0, run(registryFile, EXE4J_DIR.resolve("QJLauncher.exe").toString(), "/silent.install", "/all"));

		assertFalse(Files.exists(stale));
		ByteArrayOutputStream zippedJre = new ByteArrayOutputStream();
		QJLauncherToolkit.zipTo(EXE4J_DIR.resolve("jre"), zippedJre);
		assertEquals(QJLauncherToolkit.getSha256(zippedJre.toByteArray()),
				Files.readString(cacheDir.resolve("bundled-jre.digest")));
		String registry = Files.readString(registryFile);
		assertTrue(registry.contains("[HKEY_LOCAL_MACHINE\\Software\\Classes\\.qjlauncher]\n@=\"Galravo.QJLauncher.1\""));
		assertTrue(registry.contains("[HKEY_LOCAL_MACHINE\\Software\\Classes\\Galravo.QJLauncher.1\\Shell\\Open\\Command]"));
		assertFalse(registry.contains("HKEY_CURRENT_USER"));
	}

	@Test
	void withoutExe4jTheAssociationFails() throws Exception {
		Path binDir = Files.createDirectories(mTempDir.resolve("install/bin/jre")).getParent();
		Files.copy(EXE4J_DIR.resolve("jre/release"), binDir.resolve("jre/release"));
		String jar = Paths.get(System.getProperty("qjlauncher.jar")).toAbsolutePath().toString();
		Path registryFile = mTempDir.resolve("registry.reg");

		assertEquals(1, run(registryFile, binDir.toFile(), "java", "-jar", jar, "/silent.install", "/all"));
		assertFalse(Files.exists(registryFile));
	}

	private int run(Path registryFile, String... command) throws Exception {
		return run(registryFile, mTempDir.toFile(), command);
	}

	private int run(Path registryFile, File workingDir, String... command) throws Exception {
		ProcessBuilder processBuilder = new ProcessBuilder(List.of(command)).directory(workingDir).inheritIO();
		processBuilder.environment().put("HOME", mTempDir.toString());
		processBuilder.environment().remove("LOCALAPPDATA");
		processBuilder.environment().put("JAVA_TOOL_OPTIONS", "-Dstubs.registry.file=" + registryFile);
		Process process = processBuilder.start();
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		return process.exitValue();
	}
}
