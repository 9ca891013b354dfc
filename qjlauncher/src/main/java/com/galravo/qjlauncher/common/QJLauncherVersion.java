package com.galravo.qjlauncher.common;

/**
 * Version helper class.
 *
 */
public class QJLauncherVersion {
	/** The version of QJLauncher. Update if required. */
	public static final String VERSION_STRING = "1.4.11";

	/**
	 * The oldest version supported by this version of QJLauncher. The version has
	 * to be at most equal to QJLauncherVersion.VERSION_STRING.
	 */
	public static final String OLDEST_SUPPORTED_VERSION = "1.3.1";

	/**
	 * The first version using the V2 model.
	 */
	public static final String V2_MODEL_VERSION = "1.3.5";

	public enum Version {
		NEWER, OLDER_SUPPORTED, OLDER_NOT_SUPPORTED, EQUAL, OLDER
	}

	/** Digest of the JRE archive published along with this version. */
	public static final String BUNDLED_JRE_ARCHIVE_DIGEST = "6AA4C0B963899A8440C73E1449927533535EAF432FC49C433DD32BD81FD9DC19";

	/**
	 * It analyzes the differences between the version in the modules directory and.
	 * QJLauncher binary.
	 * 
	 * In particular it will evaluate the modules against the
	 * OLDEST_SUPPORTED_VERSION.
	 */
	public static Version analyzeVersion(String moduleVersionString) {
		// String equality must be tested first, since isNewerOrEqual also returns true for an
		// equal version. A null argument fails later, in split.
		if (VERSION_STRING.equals(moduleVersionString)) {
			return Version.EQUAL;
		}

		if (isNewerOrEqual(moduleVersionString, VERSION_STRING)) {
			return Version.NEWER;
		}

		// For example "1.3.1" up to "1.4.10" are supported and "1.3.0" is not.
		if (isNewerOrEqual(moduleVersionString, OLDEST_SUPPORTED_VERSION)) {
			return Version.OLDER_SUPPORTED;
		}

		return Version.OLDER_NOT_SUPPORTED;
	}

	/**
	 * Compares two versions of QJLauncher.
	 *
	 * @param thisVersion
	 *            The thisVersion of QJLauncher.
	 * @param thatVersion
	 *            The thisVersion of QJLauncher to compare with.
	 * @return Boolean indicating if thisVersion >= thatVersion
	 */
	public static boolean isNewerOrEqual(String thisVersion, String thatVersion) {
		String[] thisVersionTokens = thisVersion.split("\\.");
		String[] thatVersionTokens = thatVersion.split("\\.");

		// Only the first three dot-separated parts count, compared as integers, so "1.10.0" is
		// newer than "1.9.0". Fewer than three parts throws ArrayIndexOutOfBoundsException and a
		// non-numeric part throws NumberFormatException.
		for (int tokenIndex = 0; tokenIndex < 3; tokenIndex++) {
			int thisNumber = Integer.valueOf(thisVersionTokens[tokenIndex]);
			int thatNumber = Integer.valueOf(thatVersionTokens[tokenIndex]);

			if (thisNumber < thatNumber) {
				return false;
			} else if (thisNumber > thatNumber) {
				return true;
			}
		}

		// this == other
		return true;
	}

	/**
	 * @return The digest of the JRE archive published along with this version.
	 **/
	public static String getBundledJreArchiveDigest() {
		return BUNDLED_JRE_ARCHIVE_DIGEST;
	}
}
