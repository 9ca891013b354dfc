/*
 * Stand-in for the maker's JVM library (com.dassault_systemes.delmia.galravo), which no registry serves:
 * only the members that QJLauncher calls, with the rules that QJLauncher 1.4.8 applied inline.
 */
package com.dassault_systemes.delmia.galravo;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The JVM arguments that a Galravo application needs on a given JRE.
 */
public final class QJvmArguments {

	private QJvmArguments() {
	}

	/**
	 * Reads the {@code release} file of the JRE.
	 *
	 * @param jreRootDir the root directory of the JRE
	 * @throws IOException if the JRE has no readable {@code release} file
	 */
	public static QJvmInfo getJvmInfo(String jreRootDir) throws IOException {
		Properties release = new Properties();
		try (Reader reader = Files.newBufferedReader(Paths.get(jreRootDir, "release"))) {
			release.load(reader);
		}
		String javaVersion = unquote(release.getProperty("JAVA_VERSION"));
		if (javaVersion == null || javaVersion.isEmpty()) {
			throw new IOException("No JAVA_VERSION in the release file of " + jreRootDir);
		}
		return new QJvmInfo(javaVersion, unquote(release.getProperty("IMPLEMENTOR")));
	}

	/**
	 * @return the JVM arguments that the application needs on the given JRE
	 */
	public static List<String> getEffectiveArgs(QAppId appId, QJvmInfo info) {
		List<String> args = new ArrayList<>();
		if (info.isOpenJ9()) {
			args.add("-Xjit:exclude={java/awt/TexturePaintContext.getRaster(IIII)Ljava/awt/image/Raster;}");
		}
		if (info.getMajorVersion() >= 17) {
			args.add("--add-modules=java.desktop");
			for (String opened : new String[] { "java.desktop/sun.awt", "java.desktop/sun.awt.image",
					"java.desktop/javax.swing", "java.desktop/java.awt", "java.base/java.net",
					"java.base/jdk.internal.misc", "java.base/java.nio", "java.desktop/javax.swing",
					"jdk.unsupported.desktop/jdk.swing.interop" }) {
				args.add("--add-opens");
				args.add(opened + "=ALL-UNNAMED");
			}
			for (String exported : new String[] { "java.desktop/sun.java2d", "java.desktop/sun.swing",
					"java.desktop/com.sun.java.swing.plaf.windows", "java.base/sun.net.www.protocol.http",
					"java.base/sun.net.www.protocol.https" }) {
				args.add("--add-exports");
				args.add(exported + "=ALL-UNNAMED");
			}
		}
		return args;
	}

	private static String unquote(String value) {
		return value == null ? null : value.trim().replaceAll("^\"|\"$", "");
	}
}
