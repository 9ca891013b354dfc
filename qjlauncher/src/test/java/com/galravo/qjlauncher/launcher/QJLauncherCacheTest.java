/*
 * Tests the cache classes that unpack a descriptor's zips into the per-user cache directory: the
 * v2 single-directory cache and the two v1 caches. Before each test the cache directory from
 * QJLauncherSettings is deleted and a QJTestDistribution is built in a temporary directory; it is
 * closed afterwards. Each test removes or hides one zip and checks that the next cache
 * construction recovers.
 */
package com.galravo.qjlauncher.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galravo.qjlauncher.common.QJLauncherException;
import com.galravo.qjlauncher.common.QJLauncherSettings;
import com.galravo.qjlauncher.common.QJLauncherToolkit;
import com.galravo.qjlauncher.common.v1.QJLauncherShortcut;
import com.galravo.qjlauncher.common.v2.QJDescriptor;
import com.galravo.qjlauncher.launcher.v1.QJLauncherCacheMultiple;
import com.galravo.qjlauncher.launcher.v1.QJLauncherCacheSingle;
import com.galravo.qjlauncher.launcher.v2.QJCacheSingleDirectory;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The cache rules of the single-directory and v1 launches.
 */
class QJLauncherCacheTest {

	@TempDir
	Path mTempDir;
	private QJTestDistribution mDistribution;

	@BeforeEach
	void setUp() throws Exception {
		// The cache directory is shared by every test and outlives each one, so it is wiped first
		// to make each test start cold.
		QJLauncherToolkit.deleteFileOrDir(QJLauncherSettings.getCacheDir().toFile());
		mDistribution = new QJTestDistribution(mTempDir);
	}

	@AfterEach
	void tearDown() {
		mDistribution.close();
	}

	@Test
	void aSingleDirectoryCacheThatMissesAZipUnpacksAllOfThemAgain() throws Exception {
		// With true the descriptor carries a JRE; with false it has none, as the next test shows.
		Path descriptorPath = mDistribution.writeV2Descriptor("Client54", "5.4.12", true);
		QJDescriptor descriptor = QJLauncherToolkit.readJson(descriptorPath, QJDescriptor.class);
		// The first construction fills the cache, and its bin directory is used only to locate the
		// cached zip.
		Path binDir = new QJCacheSingleDirectory(descriptor, descriptorPath.getFileName()).getBinDir();
		// Removes the copy of the app-config zip that is kept beside the unpacked directory.
		Files.delete(binDir.getParent().resolveSibling("APP_CONFIG.zip"));

		// A second construction on the same descriptor must notice the missing zip and unpack
		// everything again: runtime, app config and JRE.
		QJLauncherCache cache = new QJCacheSingleDirectory(descriptor, descriptorPath.getFileName());
		assertTrue(Files.exists(cache.getBinDir().resolve(QJTestDistribution.RECORDING_EXE)));
		assertTrue(Files.exists(cache.getBinDir().resolveSibling("etc/QThinClient.properties")));
		assertTrue(Files.exists(cache.getJreRootDir().resolve("release")));
	}

	@Test
	void aSingleDirectoryDescriptorWithoutJreTakesTheBundledJre() throws Exception {
		Path descriptorPath = mDistribution.writeV2Descriptor("Client54", "5.4.12", false);
		QJLauncherCache cache = new QJCacheSingleDirectory(QJLauncherToolkit.readJson(descriptorPath, QJDescriptor.class),
				descriptorPath.getFileName());
		// A descriptor without a JRE falls back on the bundled JRE directory from the settings.
		assertEquals(QJLauncherSettings.getBundledJreDir(), cache.getJreRootDir());
		assertTrue(Files.exists(cache.getBinDir().resolve(QJTestDistribution.RECORDING_EXE)));
	}

	@Test
	void aV1ResourcesZipThatFailedToDownloadIsDownloadedAtTheNextLaunch() throws Exception {
		// Runs once for each v1 cache, chosen through the constructor reference and the version in
		// the shortcut.
		assertDownloadedAgain("5.4.12", QJLauncherCacheSingle::new);
		assertDownloadedAgain("6.5.0", QJLauncherCacheMultiple::new);
	}

	private void assertDownloadedAgain(String galravoVersion, V1Cache v1Cache) throws Exception {
		QJLauncherShortcut shortcut = QJLauncherToolkit.readJson(mDistribution.writeV1Shortcut(galravoVersion),
				QJLauncherShortcut.class);
		Path runtimeZip = mDistribution.mDir.resolve("QRuntime.zip");
		// Renaming the runtime zip makes its download fail, so the first cache creation throws.
		Path unreachable = Files.move(runtimeZip, runtimeZip.resolveSibling("QRuntime.unreachable"));
		assertThrows(QJLauncherException.class, () -> v1Cache.create(shortcut));

		// With the zip back in place, a new construction must download it rather than treat the
		// failed attempt as cached.
		Files.move(unreachable, runtimeZip);
		assertTrue(Files.exists(v1Cache.create(shortcut).getBinDir().resolve(QJTestDistribution.RECORDING_EXE)));
	}

	/**
	 * Lets both v1 constructors, which throw the checked QJLauncherException, be passed as method
	 * references.
	 */
	private interface V1Cache {
		QJLauncherCache create(QJLauncherShortcut shortcut) throws QJLauncherException;
	}
}
