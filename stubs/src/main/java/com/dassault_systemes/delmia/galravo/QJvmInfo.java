/*
 * Stand-in for the maker's JVM library (com.dassault_systemes.delmia.galravo), which no registry serves:
 * only the members that QJLauncher calls.
 */
package com.dassault_systemes.delmia.galravo;

/**
 * What the {@code release} file of a JRE tells about it.
 */
public class QJvmInfo {
	private final String mJavaVersion;
	private final String mImplementor;

	QJvmInfo(String javaVersion, String implementor) {
		mJavaVersion = javaVersion;
		mImplementor = implementor;
	}

	public String getJavaVersion() {
		return mJavaVersion;
	}

	/**
	 * @return the feature version: 8 for "1.8.0_292", 17 for "17.0.15"
	 */
	int getMajorVersion() {
		String[] tokens = mJavaVersion.split("[._+-]");
		int major = Integer.parseInt(tokens[0]);
		return major == 1 && tokens.length > 1 ? Integer.parseInt(tokens[1]) : major;
	}

	boolean isOpenJ9() {
		return mImplementor != null && mImplementor.toLowerCase().contains("openj9");
	}
}
