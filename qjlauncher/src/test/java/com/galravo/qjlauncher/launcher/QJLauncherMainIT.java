/*
 * Integration tests that start the launcher as a separate process, either as the native launcher
 * executable from a directory named by a system property or through java -jar. They check the
 * effects: the registry file written by the silent install, the per-user cache, the log, and the
 * arguments recorded by the program the launch starts. Launch tests wait until the recorded
 * args.txt is complete, then compare its lines with the expected JVM option, workspace file and
 * application arguments.
 */
package com.galravo.qjlauncher.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galravo.qjlauncher.common.QJLauncherToolkit;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * QJLauncherMain run as a process from the program jar, the way exe4j runs it: the silent install and
 * the launch of a descriptor.
 */
class QJLauncherMainIT {
	/**
	 * Made absolute because the started processes run with a different working directory.
	 */
	private static final Path EXE4J_DIR = Paths.get(System.getProperty("exe4j.dir")).toAbsolutePath();
	private static final String EXE = EXE4J_DIR.resolve("QJLauncher.exe").toString();

	@TempDir
	Path mTempDir;
	private Path mCacheDir;
	private Path mBinDir;
	private Path mRegistryFile;
	private QJTestDistribution mDistribution;

	@BeforeEach
	void setUp() throws Exception {
		mCacheDir = mTempDir.resolve("home/AppData/Local/Galravo/QJLauncher/cache");
		// createDirectories returns the jre path, and getParent turns it into the bin directory,
		// which is the working directory of every started process.
		mBinDir = Files.createDirectories(mTempDir.resolve("install/bin/jre")).getParent();
		// Only the JRE's release file is copied into the installation's bin/jre.
		Files.copy(EXE4J_DIR.resolve("jre/release"), mBinDir.resolve("jre/release"));
		mRegistryFile = mTempDir.resolve("registry.reg");
		mDistribution = new QJTestDistribution(mTempDir.resolve("dist"));
	}

	@AfterEach
	void tearDown() {
		mDistribution.close();
	}

	@Test
	void silentInstallForAllUsersRenewsTheCacheAndRegistersOnTheLocalMachineOnly() throws Exception {
		// A leftover descriptor under APP_CONFIG lets the all-users install show that it clears
		// the cache.
		Path stale = Files.createDirectories(mCacheDir.resolve("APP_CONFIG/1234")).resolve("cached.descriptor");
		Files.writeString(stale, "{}");

		// A plain silent install registers under the current user.
		assertEquals(0, exitCode(start(EXE, "/silent.install")));
		assertTrue(Files.readString(mRegistryFile).contains("[HKEY_CURRENT_USER\\Software\\Classes\\.qjlauncher]"));

		// After the install with /all, the registry file must name only local-machine keys, so the
		// file is replaced rather than appended to.
		assertEquals(0, exitCode(start(EXE, "/silent.install", "/all")));

		assertFalse(Files.exists(stale));
		// The expected digest is the SHA-256 of the bundled JRE directory zipped with the toolkit,
		// and the install stores it in bundled-jre.digest.
		ByteArrayOutputStream zippedJre = new ByteArrayOutputStream();
		QJLauncherToolkit.zipTo(EXE4J_DIR.resolve("jre"), zippedJre);
		assertEquals(QJLauncherToolkit.getSha256(zippedJre.toByteArray()),
				Files.readString(mCacheDir.resolve("bundled-jre.digest")));
		String registry = Files.readString(mRegistryFile);
		assertTrue(registry.contains("[HKEY_LOCAL_MACHINE\\Software\\Classes\\.qjlauncher]\n@=\"Galravo.QJLauncher.1\""));
		assertTrue(registry.contains("[HKEY_LOCAL_MACHINE\\Software\\Classes\\Galravo.QJLauncher.1\\Shell\\Open\\Command]"));
		assertFalse(registry.contains("HKEY_CURRENT_USER"));
	}

	@Test
	void withoutExe4jTheAssociationFails() throws Exception {
		String jar = Paths.get(System.getProperty("qjlauncher.jar")).toAbsolutePath().toString();
		// Started from the plain jar, the association step fails with exit code 1 and no registry
		// file is written.
		assertEquals(1, exitCode(start("java", "-jar", jar, "/silent.install", "/all")));
		assertFalse(Files.exists(mRegistryFile));
		// without LOCALAPPDATA the log is written under the working directory
		assertTrue(Files.isDirectory(mBinDir.resolve("\\AppData\\Local\\Quintiq\\QJLauncher").resolve("log")));
	}

	@Test
	void aV2WorkspaceDescriptorStartsTheRuntimeWithItsWorkspaceFile() throws Exception {
		// A descriptor for version 6.5.0 is launched with a workspace file; the 5.4.12 one below
		// is launched without one.
		List<String> args = launch(mDistribution.writeV2Descriptor("Client", "6.5.0", true));
		assertWorkspaceLaunch(args);
	}

	@Test
	void aV2SingleDirectoryDescriptorStartsTheRuntimeWithoutWorkspaceFile() throws Exception {
		List<String> args = launch(mDistribution.writeV2Descriptor("Client54", "5.4.12", true));
		assertSingleDirectoryLaunch(args);
	}

	@Test
	void aV1WorkspaceShortcutStartsTheRuntimeWithItsWorkspaceFile() throws Exception {
		List<String> args = launch(mDistribution.writeV1Shortcut("6.5.0"));
		assertWorkspaceLaunch(args);
	}

	@Test
	void aV1SingleShortcutStartsTheRuntimeWithTheInstallationJre() throws Exception {
		List<String> args = launch(mDistribution.writeV1Shortcut("5.4.12"));
		assertSingleDirectoryLaunch(args);
	}

	@Test
	void anUnsignedRuntimeJarIsRefusedAndItsCacheEntryDeleted() throws Exception {
		mDistribution.writeRuntimeZip(false);
		// The test does not wait for this process to exit, because it stays open showing an error
		// dialog.
		Process process = start(EXE, mDistribution.writeV2Descriptor("Client54", "5.4.12", true).toString());
		Path logDir = mTempDir.resolve("home/AppData/Local/Galravo/QJLauncher/log");
		// the refusal ends in an error dialog; the process is ended as a user would close it
		waitFor(() -> log(logDir).contains("Unhandled exception") && log(logDir).contains("Unsigned resource"));
		process.destroy();
		process.waitFor(30, TimeUnit.SECONDS);

		// The single-distribution cache directory remains but is empty, because the refused entry
		// was deleted.
		assertTrue(Files.isDirectory(mCacheDir.resolve("GALRAVO_SINGLE_DISTRIBUTION")));
		assertEquals(List.of(), QJLauncherToolkit.list(mCacheDir.resolve("GALRAVO_SINGLE_DISTRIBUTION"), true, true));
		// No args file means the runtime was never started.
		assertFalse(Files.exists(findRecordedArgs()));
	}

	private static void assertSingleDirectoryLaunch(List<String> args) {
		// The first recorded argument is the JVM option passed with -J, and the last two are the
		// application arguments.
		assertEquals("-J--add-modules=java.desktop", args.get(0));
		assertEquals(QJTestDistribution.APP_ARGS, args.subList(args.size() - 2, args.size()));
		assertTrue(args.stream().noneMatch(arg -> arg.startsWith("/workspacefile=")));
	}

	private void assertWorkspaceLaunch(List<String> args) throws Exception {
		assertEquals("-J--add-modules=java.desktop", args.get(0));
		assertEquals(QJTestDistribution.APP_ARGS, args.subList(args.size() - 2, args.size()));
		// In a workspace launch, the argument just before the application arguments names the
		// workspace file, which lies under the cache's workspace folder.
		String workspaceArg = args.get(args.size() - 3);
		assertTrue(workspaceArg.startsWith("/workspacefile=" + mCacheDir.resolve("workspace")), workspaceArg);
		String workspace = Files.readString(Paths.get(workspaceArg.substring("/workspacefile=".length())));
		// args.txt is written into the started program's bin directory, so its parent is the bin
		// path that the workspace must name.
		Path binDir = findRecordedArgs().getParent();
		assertTrue(binDir.startsWith(mCacheDir.resolve("GALRAVO_RUNTIME")));
		// The workspace uses "key = value" lines, with bin pointing into the runtime cache and etc
		// pointing into the app-config cache.
		assertTrue(workspace.contains("bin = " + binDir + "\n"), workspace);
		String etcLine = workspace.lines().filter(line -> line.startsWith("etc = ")).findFirst().orElseThrow();
		Path etcDir = Paths.get(etcLine.substring("etc = ".length()));
		assertTrue(etcDir.startsWith(mCacheDir.resolve("APP_CONFIG")));
		assertTrue(Files.exists(etcDir.resolve("QThinClient.properties")));
	}

	private List<String> launch(Path descriptor) throws Exception {
		assertEquals(0, exitCode(start(EXE, descriptor.toString())));
		// Waits until the file exists and ends with the last application argument plus a newline,
		// so a half-written file is never read.
		waitFor(() -> Files.exists(findRecordedArgs()) && Files.readString(findRecordedArgs())
				.endsWith(QJTestDistribution.APP_ARGS.get(1) + "\n"));
		return new ArrayList<>(Files.readAllLines(findRecordedArgs()));
	}

	/**
	 * Returns a path even when nothing is found, so callers can pass it to Files.exists. It takes
	 * the first args.txt found anywhere under the cache.
	 */
	private Path findRecordedArgs() throws Exception {
		if (!Files.exists(mCacheDir)) {
			return mCacheDir.resolve("args.txt");
		}
		try (Stream<Path> files = Files.walk(mCacheDir)) {
			return files.filter(file -> file.endsWith("args.txt")).findFirst().orElse(mCacheDir.resolve("args.txt"));
		}
	}

	private static String log(Path logDir) throws Exception {
		if (!Files.exists(logDir)) {
			return "";
		}
		StringBuilder log = new StringBuilder();
		try (Stream<Path> files = Files.walk(logDir)) {
			// Casting the method reference turns the stream into an Iterable, so the loop body may
			// call Files.readString, which throws a checked exception.
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				log.append(Files.readString(file));
			}
		}
		return log.toString();
	}

	private interface Condition {
		boolean holds() throws Exception;
	}

	/**
	 * Polls every 100 ms for up to 60 seconds and fails the test on timeout. Exceptions thrown by
	 * the condition propagate to the caller.
	 */
	private static void waitFor(Condition condition) throws Exception {
		long deadline = System.currentTimeMillis() + 60_000;
		while (!condition.holds()) {
			assertTrue(System.currentTimeMillis() < deadline, "timed out");
			Thread.sleep(100);
		}
	}

	/**
	 * Waits up to 60 seconds and kills the process if it is still running. The second waitFor then
	 * returns the exit code of the killed process.
	 */
	private static int exitCode(Process process) throws Exception {
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			process.destroyForcibly();
		}
		return process.waitFor();
	}

	private Process start(String... command) throws Exception {
		// inheritIO sends the child's output to the test console instead of to pipes, so no reader
		// thread is needed.
		ProcessBuilder processBuilder = new ProcessBuilder(command).directory(mBinDir.toFile()).inheritIO();
		// HOME points into the temporary directory and LOCALAPPDATA is removed, so the cache and
		// log paths the tests check lie under the temporary directory.
		processBuilder.environment().put("HOME", mTempDir.resolve("home").toString());
		processBuilder.environment().remove("LOCALAPPDATA");
		// Every JVM the process starts reads JAVA_TOOL_OPTIONS, so the registry output goes to a
		// file the tests can read.
		processBuilder.environment().put("JAVA_TOOL_OPTIONS", "-Dstubs.registry.file=" + mRegistryFile);
		return processBuilder.start();
	}
}
