package com.galravo.qjlauncher.launcher.v2;

import com.galravo.qjlauncher.common.QJDownloadToolkit;
import com.galravo.qjlauncher.common.QJLauncherException;
import com.galravo.qjlauncher.common.QJLauncherSettings;
import com.galravo.qjlauncher.common.QJLauncherToolkit;
import com.galravo.qjlauncher.common.v2.QJCachedDescriptor;
import com.galravo.qjlauncher.common.v2.QJDescriptor;
import com.galravo.qjlauncher.common.v2.QJDescriptorType;
import com.galravo.qjlauncher.launcher.QJLauncherCache;
import com.galravo.qjlauncher.launcher.QJLauncherWorkspace;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.zip.ZipUtil;

/**
 * Single-directory cache driven by a v2 shortcut that carries the zip digests itself. A zip
 * present in the cache directory means it has already been unpacked into the shared resources
 * directory.
 */
public class QJCacheSingleDirectory extends QJLauncherCache {

	private static final Logger sLogger = LoggerFactory.getLogger(QJCacheSingleDirectory.class);

	/**
	 * Same file name and parent directory as the v1 single cache, but read here as a
	 * QJCachedDescriptor.
	 */
	private static final String CACHED_DESCRIPTOR = "shortcut.qjlauncher";

	private static final String DEFAULT_LIB_QTHIN_CLIENT_JAR = "..\\lib\\QThinClient.jar";

	private final QJDescriptor mShortcut;
	private final Path mSingleCacheDirPath;

	private final Path mCacheDir;
	private final Path mAppConfigZipPath;
	private final Path mRuntimeZipPath;
	private final Path mJreZipPath;
	private final Path mResourcesDirPath;
	private final QJDownloadToolkit mDownloadToolkit;

	public QJCacheSingleDirectory(final QJDescriptor shortcut, Path shortcutFilename) throws QJLauncherException {
		// The toolkit is built from the local shortcut's JVM args before the shortcut itself is
		// downloaded.
		mDownloadToolkit = new QJDownloadToolkit(shortcut.getJvmArgs());
		mShortcut = mDownloadToolkit.downloadShortcut(shortcut);
		mSingleCacheDirPath = QJLauncherSettings.getCacheDir().resolve(SINGLE_CACHE_PATH);

		// Keyed by the local shortcut's DownloadUrl, not by the downloaded copy.
		QJCachedDescriptor cachedDescriptor = lookupCachedDescriptor(shortcut.getDownloadUrl());
		mCacheDir = mSingleCacheDirPath.resolve(cachedDescriptor.getLocalId());
		mAppConfigZipPath = Paths.get(mCacheDir.toString(), QJDescriptorType.APP_CONFIG + ".zip");
		mRuntimeZipPath = Paths.get(mCacheDir.toString(), QJDescriptorType.GALRAVO_RUNTIME + ".zip");
		mJreZipPath = Paths.get(mCacheDir.toString(), QJDescriptorType.JAVA_RUNTIME + ".zip");

		mResourcesDirPath = Paths.get(mCacheDir.toString(), "resources");
		// Validation runs before downloading, so any zips it deletes fail the Files.exists checks
		// below and are fetched again.
		validateCachedResources(mShortcut.getAppConfigZipSha256(), mShortcut.getRuntimeZipSha256(),
				mShortcut.getJreZipSha256());
		downloadAndCacheResources();
	}

	@Override
	public Path getBinDir() {
		Path path = Paths.get(mCacheDir.toString(), "resources", "bin");
		path.toFile().mkdir();
		return path;
	}

	@Override
	protected Path getLocalJRE() {
		// A packed JRE is unpacked to resources/bin/jre; otherwise the bundled JRE is used.
		return mShortcut.hasPackedJre()
				? mCacheDir.resolve("resources").resolve("bin").resolve("jre")
				: QJLauncherSettings.getBundledJreDir();
	}

	@Override
	public QJLauncherWorkspace getWorkspace() {
		throw new RuntimeException("Workspaces are not supported for 5.4 Galravo releases");
	}

	@Override
	public Collection<? extends String> getAppArgs() {
		return mShortcut.getAppArgs();
	}

	@Override
	public boolean isWorkspaceVersion() {
		return false;
	}

	@Override
	public Collection<? extends String> getJvmArgs() {
		return mShortcut.getJvmArgs();
	}

	@Override
	public String getMainJarPath() {
		// v2 shortcuts carry no main jar path, so the default is always returned.
		sLogger.info("Using default main jar: " + DEFAULT_LIB_QTHIN_CLIENT_JAR);
		return DEFAULT_LIB_QTHIN_CLIENT_JAR;
	}

	@Override
	public String getExeFileName() {
		return mShortcut.getExeFileName();
	}

	private QJCachedDescriptor lookupCachedDescriptor(String downloadUrl) throws QJLauncherException {
		// The first directory whose CACHED_DESCRIPTOR has the same DownloadUrl wins; otherwise a
		// new directory with a random hex LocalId is created.
		for (File cacheDir : QJLauncherToolkit.list(mSingleCacheDirPath, false, true)) {
			Path cachedDescriptorPath = Paths.get(cacheDir.toPath().toString(), CACHED_DESCRIPTOR);
			if (!cachedDescriptorPath.toFile().exists()) {
				continue;
			}
			QJCachedDescriptor cachedDescriptor = QJLauncherToolkit.readJson(cachedDescriptorPath,
					QJCachedDescriptor.class);
			if (downloadUrl.equals(cachedDescriptor.getDownloadUrl())) {
				return cachedDescriptor;
			}
		}

		// Create a new one if not existing
		String localId = Long.toHexString(new Random().nextLong());
		Path cacheDir = Paths.get(mSingleCacheDirPath.toString(), localId);
		cacheDir.toFile().mkdir();
		QJCachedDescriptor cachedDescriptor = new QJCachedDescriptor();
		cachedDescriptor.setDownloadUrl(downloadUrl);
		cachedDescriptor.setLocalId(localId);
		QJLauncherToolkit.writeJsonToDisk(cachedDescriptor,
				Paths.get(cacheDir.toString(), CACHED_DESCRIPTOR));
		return cachedDescriptor;
	}

	/**
	 * Compare SHA-256 digest of cached artifacts with the digests given in the
	 * descriptor. In case of missing files, remove the resources directory and
	 * the cached zips, so that all of them are unpacked again; in case of
	 * mismatching digests, remove the whole cache.
	 * 
	 * @param appConfigZipSha256 Digest of appconfig.zip file as provided in the
	 *            descriptor
	 * @param runtimeZipSha256 Digest of runtime.zip file as provided in the
	 *            descriptor
	 * @param jreZipSha256 Digest of JRE zip as provided in the descriptor
	 * @throws QJLauncherException
	 */
	private void validateCachedResources(String appConfigZipSha256, String runtimeZipSha256,
			String jreZipSha256) throws QJLauncherException {
		try {
			// The JRE zip is left out of this check, so a missing JRE zip alone never triggers a
			// cleanup.
			if (!Files.exists(mAppConfigZipPath) || !Files.exists(mRuntimeZipPath)) {
				// cache not complete, clean up
				sLogger.error("Cache directory not complete, clean up cache");
				QJLauncherToolkit.deleteFileOrDir(mResourcesDirPath.toFile());
				QJLauncherToolkit.deleteFileOrDir(mAppConfigZipPath.toFile());
				QJLauncherToolkit.deleteFileOrDir(mRuntimeZipPath.toFile());
				QJLauncherToolkit.deleteFileOrDir(mJreZipPath.toFile());
				return;
			}

			String cachedAppConfigZipSha256 = QJLauncherToolkit.getSha256(mAppConfigZipPath);
			String cachedRuntimeZipSha256 = QJLauncherToolkit.getSha256(mRuntimeZipPath);
			String cachedJreZipSha256 = null;

			// A missing JRE zip leaves the digest null and passes the check below; the download
			// step fetches it if the shortcut has a packed JRE.
			if (Files.exists(mJreZipPath)) {
				cachedJreZipSha256 = QJLauncherToolkit.getSha256(mJreZipPath);
			}

			if (!(cachedAppConfigZipSha256.equals(appConfigZipSha256)
					&& cachedRuntimeZipSha256.equals(runtimeZipSha256)
					&& ((cachedJreZipSha256 == null) || cachedJreZipSha256.equals(jreZipSha256)))) {
				// cached files do not match given digests, clean up cache
				sLogger.error("Calculated digest does not match descriptor digest, clean up cache");
				// This removes the whole cache directory, including CACHED_DESCRIPTOR and the
				// unpacked resources.
				QJLauncherToolkit.deleteFileOrDir(mCacheDir.toFile());
			}

		} catch (QJLauncherException ex) {
			sLogger.error("Error occured in validating the cache, cleanup");
			QJLauncherToolkit.deleteFileOrDir(mCacheDir.toFile());
			// After the cleanup the error is rethrown, so construction fails.
			throw new QJLauncherException(ex);
		}
	}

	/**
	 * Download resources and unzip to cache directory.
	 * 
	 * @throws QJLauncherException In case a download fails
	 */
	private void downloadAndCacheResources() throws QJLauncherException {
		// Download appconfig.zip if not existing
		if (!Files.exists(mAppConfigZipPath)) {
			sLogger.info("Downloading resources zip to: " + mAppConfigZipPath);
			mDownloadToolkit.writeUrlToFile(mShortcut.getFullAppConfigZipUrl(), mAppConfigZipPath.toFile());
			// Checked before unpacking; verifyDownloadedZip deletes a mismatching zip, so the next
			// start downloads it again.
			verifyDownloadedZip(mAppConfigZipPath, mShortcut.getAppConfigZipSha256());
			ZipUtil.unpack(mAppConfigZipPath.toFile(), mResourcesDirPath.toFile());
		}

		// Download runtime.zip if not existing
		if (!Files.exists(mRuntimeZipPath)) {
			sLogger.info("Downloading resources zip to: " + mResourcesDirPath);
			mDownloadToolkit.writeUrlToFile(mShortcut.getFullRuntimeZipUrl(), mRuntimeZipPath.toFile());
			verifyDownloadedZip(mRuntimeZipPath, mShortcut.getRuntimeZipSha256());
			ZipUtil.unpack(mRuntimeZipPath.toFile(), mResourcesDirPath.toFile());
			
			// Verify validity of zipped QRuntime CLI jars
			validateQRuntimeJarFiles(mResourcesDirPath);
		}

		// Download JRE .zip if not existing
		if (mShortcut.hasPackedJre() && !Files.exists(mJreZipPath)) {
			sLogger.info("Downloading resources zip to: " + mResourcesDirPath);

			try {
				// The primary URL is tried first and the alternative second; if the alternative
				// also fails, its exception propagates.
				mDownloadToolkit.writeUrlToFile(mShortcut.getFullJreZipUrl(false), mJreZipPath.toFile());
			} catch (QJLauncherException e) {
				// Fall back to the alternative JRE download
				mDownloadToolkit.writeUrlToFile(mShortcut.getFullJreZipUrl(true), mJreZipPath.toFile());
			}

			verifyDownloadedZip(mJreZipPath, mShortcut.getJreZipSha256());
			// Unpacked to resources/bin/jre, the path getLocalJRE returns for a packed JRE.
			ZipUtil.unpack(mJreZipPath.toFile(), mResourcesDirPath.resolve("bin").resolve("jre").toFile());
		}
	}

	/**
	 * Compare the SHA-256 digest of a downloaded zip with the digest given in
	 * the descriptor; remove the zip if they differ.
	 * 
	 * @param zipPath Downloaded zip file
	 * @param expectedSha256 Digest as provided in the descriptor
	 * @throws QJLauncherException In case the digests differ
	 */
	private void verifyDownloadedZip(Path zipPath, String expectedSha256) throws QJLauncherException {
		String downloadedSha256 = QJLauncherToolkit.getSha256(zipPath);
		// A null expected digest never matches, so the zip is deleted and this throws.
		if (!downloadedSha256.equals(expectedSha256)) {
			sLogger.error("Calculated digest of " + zipPath + " does not match descriptor digest");
			QJLauncherToolkit.deleteFileOrDir(zipPath.toFile());
			throw new QJLauncherException(new IOException("Digest mismatch for " + zipPath));
		}
	}

}
