/*
 * Integration tests that run the deployment tool's main class as a separate java process, with the
 * program jar on the class path and the bin directory of a copied installation as the working
 * directory. Each test copies the installation named by a system property into a fresh temporary
 * directory. It then runs the tool with slash options and some text on standard input, and checks
 * the exit code, the combined console output and the files written to the dist directory. The
 * descriptor and the distribution JSON are read back with the toolkit's JSON reader, and their
 * hashes are compared against the files that were written.
 */
package com.galravo.qjlauncher.deployment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.galravo.qjlauncher.common.QJLauncherToolkit;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * QJLauncherDeploymentMain run as a process from the program jar, on a copy of the stand-in Galravo
 * installation: the deployment, its usage and its notices.
 */
class QJLauncherDeploymentMainIT {
	/**
	 * Read once for the whole class. The build must set this property; without it Paths.get
	 * receives null and throws.
	 */
	private static final Path INSTALLATION = Paths.get(System.getProperty("galravo.installation.dir"));

	@TempDir
	Path mTempDir;
	private Path mInstallation;
	private Path mDist;
	private String mOutput;

	@BeforeEach
	void setUp() throws IOException {
		mInstallation = mTempDir.resolve("galravo");
		// Each test works on its own copy, so tests that add files to etc affect neither each
		// other nor the source installation.
		FileUtils.copyDirectory(INSTALLATION.toFile(), mInstallation.toFile());
		// The directory is not created here because the tool creates it, and one test checks that
		// it stays absent after a refused run.
		mDist = mTempDir.resolve("dist");
	}

	@Test
	void aFullRunWritesTheWebDistribution() throws Exception {
		// The jvmargs value has leading, trailing and doubled spaces. The JvmArgs check below
		// shows that it is split into exactly two arguments, with no empty ones.
		assertEquals(0, deploy("", "/base.url=http://localhost:8000/galravo", "/dist.dir=" + mDist,
				"/jvmargs= -Xmx2g  -Dgalravo.trace=true "));

		// This is a set comparison, so an extra file in dist fails the test just as a missing one
		// does.
		assertEquals(Set.of("ThinClient.qjlauncher", "ThinClient.zip", "QRuntime.zip", "QJRE.zip",
				"QJLauncherSetup.exe", "QJLauncherSetup.msi", "QJLauncherDistribution.zip",
				"QJLauncherDistribution.json", "index.html", "background.svg", "logo.png"), files(mDist));
		JsonNode descriptor = QJLauncherToolkit.readJsonTree(Files.readString(mDist.resolve("ThinClient.qjlauncher")));
		assertEquals("1.4.11", descriptor.path("DescriptorVersion").asText());
		assertEquals("SHORTCUT", descriptor.path("DescriptorType").asText());
		assertEquals("6.5.0", descriptor.path("GalravoVersion").asText());
		// The base URL was given without a trailing slash and comes back with one. The upgrade URL
		// is that URL plus index.html.
		assertEquals("http://localhost:8000/galravo/", descriptor.path("DownloadUrl").asText());
		assertEquals("http://localhost:8000/galravo/index.html", descriptor.path("UpgradeUrl").asText());
		// The app-config URL stays relative, to be resolved against DownloadUrl.
		assertEquals("ThinClient.zip", descriptor.path("AppConfigZipUrl").asText());
		assertEquals(sha256("ThinClient.zip"), descriptor.path("AppConfigZipSha256").asText());
		assertEquals(sha256("QRuntime.zip"), descriptor.path("RuntimeZipSha256").asText());
		assertEquals(sha256("QJRE.zip"), descriptor.path("JreZipSha256").asText());
		assertEquals("17.0.15", descriptor.path("JreZipVersion").asText());
		assertEquals("[\"-Xmx2g\",\"-Dgalravo.trace=true\"]", descriptor.path("JvmArgs").toString());
		// The JRE zip built from the copied installation contains only its release file.
		assertEquals(Set.of("release"), zipEntries(mDist.resolve("QJRE.zip")));

		// Only these three etc entries are packed into the thin-client zip.
		assertEquals(Set.of("etc/QThinClient.properties", "etc/certificates/TrustStore/trusted.pem",
				"etc/Ciphers/cipher.key"), zipEntries(mDist.resolve("ThinClient.zip")));
		assertEquals(sha256("QJLauncherDistribution.zip"), QJLauncherToolkit.readJsonTree(
				Files.readString(mDist.resolve("QJLauncherDistribution.json"))).path("ResourcesZipSha256").asText());
		// The page must name the descriptor and the distribution zip as links, and every
		// placeholder starting with %QJLAUNCHER must have been replaced.
		String index = Files.readString(mDist.resolve("index.html"));
		assertTrue(index.contains("<li><a href=\"ThinClient.qjlauncher\">ThinClient.qjlauncher</a></li>"), index);
		assertTrue(index.contains("<a href=\"QJLauncherDistribution.zip\">QJLauncherDistribution.zip</a>"), index);
		assertFalse(index.contains("%QJLAUNCHER"), index);
	}

	@Test
	void packJreCanBeTurnedOffOrPointedAtAnotherJre() throws Exception {
		// "/packjre=false" leaves out the JRE zip and also removes the JRE fields from the
		// descriptor.
		assertEquals(0, deploy("", "/base.url=http://localhost:8000/", "/dist.dir=" + mDist, "/packjre=false"));
		assertFalse(Files.exists(mDist.resolve("QJRE.zip")));
		JsonNode descriptor = QJLauncherToolkit.readJsonTree(Files.readString(mDist.resolve("ThinClient.qjlauncher")));
		assertTrue(descriptor.path("JreZipUrl").isMissingNode());
		assertTrue(descriptor.path("JreZipVersion").isMissingNode());

		// A minimal JRE directory whose release file supplies the version expected as
		// JreZipVersion.
		Path otherJre = Files.createDirectories(mTempDir.resolve("jre21"));
		Files.writeString(otherJre.resolve("release"), "JAVA_VERSION=\"21.0.5\"\n");
		Files.writeString(otherJre.resolve("other.txt"), "other");
		// After the first run the dist directory is no longer empty, and "Y" on standard input
		// answers the tool's prompt to go on.
		assertEquals(0, deploy("Y\n", "/base.url=http://localhost:8000/", "/dist.dir=" + mDist, "/packjre=" + otherJre));
		// Every file in the given directory is zipped, not just the release file.
		assertEquals(Set.of("other.txt", "release"), zipEntries(mDist.resolve("QJRE.zip")));
		descriptor = QJLauncherToolkit.readJsonTree(Files.readString(mDist.resolve("ThinClient.qjlauncher")));
		assertEquals("21.0.5", descriptor.path("JreZipVersion").asText());
	}

	@Test
	void tcPropertiesTakesThatThinClientFileAlone() throws Exception {
		// The "_meta.application=thinclient" line marks this properties file as a thin-client
		// file.
		Files.writeString(mInstallation.resolve("etc/Planner.properties"), "_meta.application=thinclient\n");
		// Only the named file is deployed, and the descriptor takes its base name.
		assertEquals(0, deploy("", "/base.url=http://localhost:8000/", "/dist.dir=" + mDist,
				"/tc.properties=Planner.properties"));
		assertTrue(Files.exists(mDist.resolve("Planner.qjlauncher")));
		assertFalse(Files.exists(mDist.resolve("ThinClient.qjlauncher")));

		// A second run that names Server.properties must end with a non-zero exit code.
		assertNotEquals(0, deploy("Y\n", "/base.url=http://localhost:8000/", "/dist.dir=" + mDist,
				"/tc.properties=Server.properties"));
	}

	@Test
	void anEtcFileThatCannotBeReadFailsTheRunAndIsKept() throws Exception {
		// An é encoded as ISO-8859-1 is not valid UTF-8, so reading this file as UTF-8 fails with
		// MalformedInputException.
		Path latin1 = Files.write(mInstallation.resolve("etc/Other.properties"),
				"name=caf\u00e9\n".getBytes(StandardCharsets.ISO_8859_1));
		// The exit code is not checked here; only the printed message matters, along with the fact
		// that the unreadable file is still in place.
		deploy("", "/base.url=http://localhost:8000/", "/dist.dir=" + mDist);
		assertTrue(mOutput.contains("Failed to create deployment: java.nio.charset.MalformedInputException"), mOutput);
		assertTrue(Files.exists(latin1));
	}

	@Test
	void aMissingWorkspaceFileIsRefused() throws Exception {
		assertNotEquals(0, deploy("", "/base.url=http://localhost:8000/", "/dist.dir=" + mDist,
				"/workspacefile=" + mTempDir.resolve("missing.qworkspace")));
		// The refusal happens before anything is written, so the dist directory is never created.
		assertTrue(mOutput.contains("Path argument for option 'workspacefile' is invalid or does not exist"), mOutput);
		assertFalse(Files.exists(mDist));
	}

	@Test
	void aDistDirThatIsNotEmptyIsLeftAsItWasWhenTheAnswerIsNo() throws Exception {
		Files.createDirectories(mDist);
		Files.writeString(mDist.resolve("keep.txt"), "keep");
		// "N" declines. The run still exits 0, and the dist directory keeps only its old file.
		assertEquals(0, deploy("N\n", "/base.url=http://localhost:8000/", "/dist.dir=" + mDist));
		assertEquals(Set.of("keep.txt"), files(mDist));
	}

	@Test
	void helpLicensesAndAMissingBaseUrlPrintWhatTheySay() throws Exception {
		// /help and /licenses both exit 0. A missing base.url exits non-zero and prints the error
		// followed by the usage text.
		assertEquals(0, deploy("", "/help"));
		assertTrue(mOutput.contains("[/jvmargs=<SPACE_SEPARATED_LIST_OF_JVM_ARGUMENTS>]"), mOutput);

		assertEquals(0, deploy("", "/licenses"));
		assertTrue(mOutput.startsWith("Galravo JLauncher Deployment Tool 1.4.11"), mOutput);

		assertNotEquals(0, deploy("", "/dist.dir=" + mDist));
		assertTrue(mOutput.contains("Missing mandatory command line option 'base.url'."), mOutput);
		assertTrue(mOutput.contains("Usage:"), mOutput);
	}

	/**
	 * Writes the whole input and closes stdin before reading any output, so a prompt that reads a
	 * line gets either that line or end of stream instead of blocking.
	 */
	private int deploy(String input, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of("java", "-cp", System.getProperty("qjlauncher.jar"),
				QJLauncherDeploymentMain.class.getName()));
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).directory(mInstallation.resolve("bin").toFile())
				.redirectErrorStream(true).start();
		process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
		process.getOutputStream().close();
		// Standard error is merged into this stream. Reading to end of stream before waitFor keeps
		// the child from blocking on a full output pipe.
		mOutput = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// If the process is still running after 60 seconds the assertion fails, so exitValue is
		// never reached on a running process.
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		return process.exitValue();
	}

	private String sha256(String file) throws Exception {
		return QJLauncherToolkit.getSha256(mDist.resolve(file));
	}

	private static Set<String> files(Path dir) throws IOException {
		try (Stream<Path> files = Files.list(dir)) {
			return files.map(file -> file.getFileName().toString()).collect(Collectors.toSet());
		}
	}

	private static Set<String> zipEntries(Path zip) throws IOException {
		Set<String> entries = new TreeSet<>();
		try (ZipInputStream zipStream = new ZipInputStream(Files.newInputStream(zip))) {
			// The entries go into a TreeSet, and comparing it with Set.of uses set equality, so
			// the order of entries does not matter.
			for (ZipEntry entry; (entry = zipStream.getNextEntry()) != null;) {
				entries.add(entry.getName());
			}
		}
		return entries;
	}
}
