/*
 * Tests the cache rules of a v2 workspace launch against a freshly served QJTestDistribution, by
 * counting how often each file is requested. Each test deletes the cache directory first, builds
 * the workspaces between QGalravoSplash.show and hide, and stops the server afterwards. The helper
 * at the end writes a descriptor and then reads it back from disk.
 */
package com.galravo.qjlauncher.launcher.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galravo.qjlauncher.common.QJLauncherException;
import com.galravo.qjlauncher.common.QJLauncherSettings;
import com.galravo.qjlauncher.common.QJLauncherToolkit;
import com.galravo.qjlauncher.common.v2.QJDescriptor;
import com.galravo.qjlauncher.launcher.QGalravoSplash;
import com.galravo.qjlauncher.launcher.QJTestDistribution;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The cache rules of a v2 workspace launch.
 */
class QJCacheWorkspaceTest {

	@TempDir
	Path mTempDir;
	private QJTestDistribution mDistribution;

	@BeforeEach
	void setUp() throws Exception {
		// The cache directory is shared across tests and runs. Leftover zips would be served from
		// it, and the request counts would come out lower.
		QJLauncherToolkit.deleteFileOrDir(QJLauncherSettings.getCacheDir().toFile());
		mDistribution = new QJTestDistribution(mTempDir);
		QGalravoSplash.show();
	}

	@AfterEach
	void tearDown() {
		QGalravoSplash.hide();
		mDistribution.close();
	}

	@Test
	void theCacheServesUnchangedZipsAndAChangedDigestDownloadsAgain() throws Exception {
		// The first launch downloads all three zips and the second finds them in the cache. The
		// descriptor is requested on each launch, so its count is 2 while each zip's count stays
		// at 1.
		new QJCacheWorkspace(descriptor("6.5.0", true));
		new QJCacheWorkspace(descriptor("6.5.0", true));
		assertEquals(2, mDistribution.requests("Client.qjlauncher"));
		assertEquals(1, mDistribution.requests("Client.zip"));
		assertEquals(1, mDistribution.requests("QRuntime.zip"));
		assertEquals(1, mDistribution.requests("QJRE.zip"));

		// Rewriting the runtime unsigned changes its digest, which the next descriptor carries.
		// Only QRuntime.zip is fetched again (1 to 2), while Client.zip stays at 1.
		mDistribution.writeRuntimeZip(false);
		new QJCacheWorkspace(descriptor("6.5.0", true));
		assertEquals(1, mDistribution.requests("Client.zip"));
		assertEquals(2, mDistribution.requests("QRuntime.zip"));
	}

	@Test
	void aDownloadThatDoesNotMatchTheDescriptorDigestIsRefused() throws Exception {
		QJDescriptor descriptor = descriptor("6.5.0", true);
		// Gives the runtime the digest of Client.zip, so the downloaded QRuntime.zip cannot match.
		// The served descriptor is overwritten too, so the copy fetched again agrees.
		descriptor.setRuntimeZipSha256(mDistribution.sha256("Client.zip"));
		QJLauncherToolkit.writeJsonToDisk(descriptor, mTempDir.resolve("Client.qjlauncher"));

		QJLauncherException e = assertThrows(QJLauncherException.class, () -> new QJCacheWorkspace(descriptor));
		assertTrue(e.getMessage().endsWith("QRuntime.zip is corrupted."), e.getMessage());
	}

	@Test
	void withoutJreBefore647TheDistributionJreIsTakenByItsETagDigest() throws Exception {
		// Version 6.4.6 with no JRE in the descriptor takes the JRE from the distribution zip. The
		// 21.0.5 release file shows it came from bin/jre of that zip.
		Path jre = new QJCacheWorkspace(descriptor("6.4.6", false)).getJreRootDir();
		assertTrue(jre.startsWith(QJLauncherSettings.getCacheDir().resolve("QJLAUNCHER_DISTRIBUTION")), jre.toString());
		assertEquals("JAVA_VERSION=\"21.0.5\"\n", Files.readString(jre.resolve("release")));
		// The first launch requests the zip twice, and the next launch adds only one request.
		assertEquals(2, mDistribution.requests("resources/QJLauncherDistribution.zip"));
		// a second launch checks the ETag, then takes the cached zip
		assertEquals(jre, new QJCacheWorkspace(descriptor("6.4.6", false)).getJreRootDir());
		assertEquals(3, mDistribution.requests("resources/QJLauncherDistribution.zip"));

		// Emptying the cache makes the next launch download again.
		QJLauncherToolkit.deleteFileOrDir(QJLauncherSettings.getCacheDir().toFile());
		// a download that cannot be checked without its ETag is refused; the bundled JRE is taken instead
		mDistribution.mSendETag = false;
		// Responses without an ETag make the launch fall back to the bundled JRE.
		assertEquals(QJLauncherSettings.getBundledJreDir(),
				new QJCacheWorkspace(descriptor("6.4.6", false)).getJreRootDir());

		mDistribution.mSendETag = true;
		Files.delete(mTempDir.resolve("resources/QJLauncherDistribution.zip"));
		// With the zip deleted, the server answers 404, and the launch again falls back to the
		// bundled JRE.
		assertEquals(QJLauncherSettings.getBundledJreDir(),
				new QJCacheWorkspace(descriptor("6.4.6", false)).getJreRootDir());
	}

	/**
	 * Reads the descriptor back from its file, so the fields under test have gone through JSON as
	 * the launcher reads them.
	 */
	private QJDescriptor descriptor(String galravoVersion, boolean withJre) throws Exception {
		return QJLauncherToolkit.readJson(mDistribution.writeV2Descriptor("Client", galravoVersion, withJre),
				QJDescriptor.class);
	}
}
