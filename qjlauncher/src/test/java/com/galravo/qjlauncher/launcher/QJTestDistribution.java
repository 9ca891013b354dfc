/*
 * Builds a small web distribution in a temp directory and serves it from localhost over the JDK
 * HttpServer, so launch tests can run against it. The constructor creates source trees under src/
 * and zips them at the directory root, writes the runtime zip, and then starts the server. The
 * writeV2Descriptor and writeV1Shortcut methods produce descriptors that point at baseUrl() and
 * carry the SHA-256 digests of the current zips. Tests can rewrite a zip and then write a new
 * descriptor to change a digest. The per-path request counts and the mSendETag switch let a test
 * tell a fresh download from a cache hit.
 */
package com.galravo.qjlauncher.launcher;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galravo.qjlauncher.common.QJLauncherToolkit;
import com.galravo.qjlauncher.common.v2.QJDescriptor;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.zeroturnaround.zip.ZipUtil;

/**
 * A web distribution made for the launch tests, served on localhost: an app config zip, a runtime zip whose
 * executable records its arguments and whose jar is signed (or not), a JRE zip, a QJLauncher distribution zip
 * (under resources/, where the launcher looks for it) and the descriptors that name them.
 */
public class QJTestDistribution implements AutoCloseable {
	/**
	 * The executable name that every descriptor written here names; it is also the script that
	 * writeRuntimeZip creates.
	 */
	static final String RECORDING_EXE = "QRuntime.sh";
	/**
	 * The second argument contains a space, and the script writes one argument per line, so an
	 * argument split in two would show as an extra line.
	 */
	static final List<String> APP_ARGS = List.of("/app.arg=1", "second arg");

	/**
	 * Shared by all instances and created at most once per JVM by keyStore().
	 */
	private static Path sKeyStore;

	final Path mDir;
	/**
	 * Counts requests by path relative to mDir, including requests answered with 404. The server
	 * thread writes to it while the test thread reads it.
	 */
	final Map<String, Integer> mRequests = new ConcurrentHashMap<>();
	/**
	 * Volatile because the test thread changes it between launches while the handler reads it;
	 * when false, responses carry no ETag.
	 */
	public volatile boolean mSendETag = true;
	private final HttpServer mServer;

	public QJTestDistribution(Path dir) throws Exception {
		mDir = dir;
		Path etc = Files.createDirectories(dir.resolve("src/appconfig/etc"));
		Files.writeString(etc.resolve("QThinClient.properties"), "_meta.application=thinclient\n");
		// ZipUtil packs the contents of appconfig, so the zip holds etc/QThinClient.properties.
		ZipUtil.pack(etc.getParent().toFile(), dir.resolve("Client.zip").toFile());
		Path jre = Files.createDirectories(dir.resolve("src/jre"));
		Files.writeString(jre.resolve("release"), "JAVA_VERSION=\"17.0.15\"\nIMPLEMENTOR=\"Eclipse Adoptium\"\n");
		ZipUtil.pack(jre.toFile(), dir.resolve("QJRE.zip").toFile());
		Path distribution = Files.createDirectories(dir.resolve("src/distribution/bin/jre"));
		Files.writeString(distribution.resolve("release"), "JAVA_VERSION=\"21.0.5\"\n");
		Files.createDirectories(dir.resolve("resources"));
		// Packs src/distribution, so the JRE sits at bin/jre inside the zip and its release file
		// names 21.0.5.
		ZipUtil.pack(distribution.getParent().getParent().toFile(),
				dir.resolve("resources/QJLauncherDistribution.zip").toFile());
		// Done before the server starts, so QRuntime.zip exists, signed, from the first request
		// on.
		writeRuntimeZip(true);

		// Port 0 lets the system pick a free port; baseUrl() reads back the one actually bound.
		mServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		mServer.createContext("/", exchange -> {
			// Drops the leading slash, so "/resources/QJLauncherDistribution.zip" resolves as
			// "resources/QJLauncherDistribution.zip" under mDir.
			String path = exchange.getRequestURI().getPath().substring(1);
			mRequests.merge(path, 1, Integer::sum);
			Path file = mDir.resolve(path);
			if (!Files.isRegularFile(file)) {
				// A length of -1 sends no body.
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			byte[] bytes = Files.readAllBytes(file);
			exchange.getResponseHeaders().add("Server", "Galravo Test Webserver");
			if (mSendETag) {
				// The ETag is the quoted SHA-256 of the body, the same digest that sha256(file)
				// gives for that file.
				exchange.getResponseHeaders().add("ETag", "\"" + QJLauncherToolkit.getSha256(bytes) + "\"");
			}
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(bytes);
			}
		});
		mServer.start();
	}

	String baseUrl() {
		// The trailing slash lets the relative names in the descriptors be appended directly.
		return "http://localhost:" + mServer.getAddress().getPort() + "/";
	}

	public int requests(String file) {
		return mRequests.getOrDefault(file, 0);
	}

	public String sha256(String file) throws Exception {
		return QJLauncherToolkit.getSha256(mDir.resolve(file));
	}

	/**
	 * Writes QRuntime.zip: bin/QRuntime.sh, which records its arguments in args.txt, and lib/QRuntime.jar.
	 */
	public void writeRuntimeZip(boolean signedJar) throws Exception {
		Path runtime = mDir.resolve("src/runtime");
		Path exe = Files.createDirectories(runtime.resolve("bin")).resolve(RECORDING_EXE);
		// The script writes its arguments, one per line, to args.txt in its working directory.
		Files.writeString(exe, "#!/bin/sh\nprintf '%s\\n' \"$@\" > args.txt\n");
		// Needs a POSIX file system; elsewhere setPosixFilePermissions throws
		// UnsupportedOperationException.
		Files.setPosixFilePermissions(exe, PosixFilePermissions.fromString("rwxr-xr-x"));
		Path jar = Files.createDirectories(runtime.resolve("lib")).resolve("QRuntime.jar");
		try (JarOutputStream jarStream = new JarOutputStream(Files.newOutputStream(jar))) {
			jarStream.putNextEntry(new ZipEntry("com/galravo/runtime.txt"));
			jarStream.write("Galravo runtime".getBytes());
		}
		if (signedJar) {
			// Signs the jar with the running JDK's jarsigner, using the shared keystore and its
			// alias.
			run(Paths.get(System.getProperty("java.home"), "bin", "jarsigner").toString(), "-keystore",
					keyStore().toString(), "-storepass", "changeit", jar.toString(), "galravo");
		}
		// The old zip is removed first, so the new one replaces it; for example, switching from
		// signed to unsigned changes the digest that later descriptors carry.
		Files.deleteIfExists(mDir.resolve("QRuntime.zip"));
		ZipUtil.pack(runtime.toFile(), mDir.resolve("QRuntime.zip").toFile());
	}

	/**
	 * Writes a v2 descriptor, and the copy that the launcher downloads again, for the given Galravo version.
	 */
	public Path writeV2Descriptor(String name, String galravoVersion, boolean withJre) throws Exception {
		// Digests are taken when this is called, so a runtime rewritten by writeRuntimeZip only
		// reaches the launcher through a descriptor written afterwards.
		QJDescriptor descriptor = new QJDescriptor();
		descriptor.setDescriptorVersion("1.4.11");
		descriptor.setDescriptorType("SHORTCUT");
		descriptor.setGalravoVersion(galravoVersion);
		descriptor.setDownloadUrl(baseUrl());
		descriptor.setExeFileName(RECORDING_EXE);
		descriptor.setAppArgs(APP_ARGS);
		descriptor.setJvmArgs(List.of("-Djava.net.useSystemProxies=false"));
		descriptor.setAppConfigZipUrl(name + ".zip");
		// The app config digest always comes from Client.zip, which matches because of the copy
		// below for other names.
		descriptor.setAppConfigZipSha256(sha256("Client.zip"));
		descriptor.setRuntimeZipUrl("QRuntime.zip");
		descriptor.setRuntimeZipSha256(sha256("QRuntime.zip"));
		if (withJre) {
			descriptor.setJreZipUrl("QJRE.zip");
			descriptor.setJreZipSha256(sha256("QJRE.zip"));
		}
		if (!name.equals("Client")) {
			// Gives name + ".zip" the same bytes as Client.zip, so the URL resolves on the server
			// and matches the digest.
			Files.copy(mDir.resolve("Client.zip"), mDir.resolve(name + ".zip"));
		}
		// Saved under the served root, so the launcher can fetch it again as name + ".qjlauncher".
		Path descriptorPath = mDir.resolve(name + ".qjlauncher");
		QJLauncherToolkit.writeJsonToDisk(descriptor, descriptorPath);
		return descriptorPath;
	}

	/**
	 * Writes a v1 shortcut for the given Galravo version, with the app config and runtime descriptors it names.
	 */
	Path writeV1Shortcut(String galravoVersion) throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		// The chain runs from the shortcut to the app config, and from the app config to the
		// runtime. Only the shortcut holds an absolute URL; the inner descriptors give names
		// relative to the server root.
		mapper.writeValue(mDir.resolve("v1-QRuntime.json").toFile(), Map.of("DescriptorVersion", "1.3.1",
				"DescriptorType", "GALRAVO_RUNTIME", "ResourcesZipUrl", "QRuntime.zip",
				"ResourcesZipSha256", sha256("QRuntime.zip"), "ExeFileName", RECORDING_EXE,
				"GalravoVersion", galravoVersion));
		mapper.writeValue(mDir.resolve("v1-Client.json").toFile(), Map.of("DescriptorVersion", "1.3.1",
				"DescriptorType", "APP_CONFIG", "ResourcesZipUrl", "Client.zip",
				"ResourcesZipSha256", sha256("Client.zip"), "GalravoRuntimeUrl", "v1-QRuntime.json",
				"AppArgs", APP_ARGS));
		Path shortcutPath = mDir.resolve("v1-" + galravoVersion + ".qjlauncher");
		mapper.writeValue(shortcutPath.toFile(), Map.of("DescriptorVersion", "1.3.1", "DescriptorType", "SHORTCUT",
				"AppConfigUrl", baseUrl() + "v1-Client.json", "GalravoVersion", galravoVersion));
		return shortcutPath;
	}

	private static synchronized Path keyStore() throws Exception {
		if (sKeyStore == null) {
			// The temp directory is not deleted; the same keystore serves every later signing in
			// this JVM.
			sKeyStore = Files.createTempDirectory("qjlauncher-keystore").resolve("signer.p12");
			run(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
					"-keystore", sKeyStore.toString(), "-storepass", "changeit", "-alias", "galravo", "-keyalg",
					"RSA", "-dname", "CN=Galravo Test Signer", "-validity", "2");
		}
		return sKeyStore;
	}

	private static void run(String... command) throws IOException, InterruptedException {
		// inheritIO shows the tool's output in the test log; a nonzero exit becomes an IOException
		// naming the command.
		Process process = new ProcessBuilder(command).inheritIO().start();
		if (process.waitFor() != 0) {
			throw new IOException("Failed: " + String.join(" ", command));
		}
	}

	@Override
	public void close() {
		// A delay of 0 stops the server without waiting for open exchanges.
		mServer.stop(0);
	}
}
