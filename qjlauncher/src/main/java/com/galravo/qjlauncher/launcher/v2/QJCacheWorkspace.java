/*
 * Prepares the cached app configuration, runtime and JRE that a launch needs, and serves the
 * resulting paths and shortcut settings to the launcher through the QJLauncherCache overrides. The
 * constructor downloads the shortcut and makes one cache subdirectory per descriptor type. It then
 * resolves the app config and runtime through lookupCachedResource and the JRE through
 * lookupCachedJre, and builds the bin and etc paths from the local ids they return.
 * lookupCachedResource reuses a cached archive that validates by SHA-256 or by an ETag-based
 * digest, and downloads into a new randomly named entry otherwise. If any step throws, the entries
 * resolved so far are passed to deleteDirOnExit and the error is rethrown wrapped.
 */
package com.galravo.qjlauncher.launcher.v2;

import com.galravo.qjlauncher.common.QJDownloadToolkit;
import com.galravo.qjlauncher.common.QJDownloadToolkit.ResourceMetadata;
import com.galravo.qjlauncher.common.QJLauncherException;
import com.galravo.qjlauncher.common.QJLauncherSettings;
import com.galravo.qjlauncher.common.QJLauncherToolkit;
import com.galravo.qjlauncher.common.v2.QJCachedDescriptor;
import com.galravo.qjlauncher.common.v2.QJDescriptor;
import com.galravo.qjlauncher.common.v2.QJDescriptorType;
import com.galravo.qjlauncher.launcher.QJLauncherCache;
import com.galravo.qjlauncher.launcher.QJLauncherWorkspace;
import com.galravo.qjlauncher.launcher.QGalravoSplash;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QJCacheWorkspace extends QJLauncherCache {

  private static final Logger sLogger = LoggerFactory.getLogger(QJCacheWorkspace.class);
  private static final String CACHED_DESCRIPTOR = "cached.descriptor";
  /**
   * The relative main jar path uses a Windows-style separator and is returned unchanged by
   * getMainJarPath.
   */
  private static final String DEFAULT_LIB_QTHIN_CLIENT_JAR = "lib\\QThinClient.jar";

  /**
   * Filled in the constructor with one subdirectory per QJDescriptorType value and read by
   * lookupCachedResource to find where each type's entries live.
   */
  private final TreeMap<QJDescriptorType, Path> mSubDirPathsByDescriptorType;
  private final QJLauncherWorkspace mLauncherWorkspace;
  private final QJDescriptor mShortcut;
  private final QJDownloadToolkit mDownloadToolkit;
  private final Path mBinDirPath;
  private final Path mJrePath;

  public QJCacheWorkspace(QJDescriptor shortcut) throws QJLauncherException {
    mDownloadToolkit = new QJDownloadToolkit(shortcut.getJvmArgs());
    // From here on every URL, hash and argument list comes from the downloaded shortcut, not from
    // the constructor argument.
    mShortcut = mDownloadToolkit.downloadShortcut(shortcut);

    Path cacheDirPath = QJLauncherSettings.getCacheDir();
    mSubDirPathsByDescriptorType = new TreeMap<>();
    for (QJDescriptorType descriptorType : QJDescriptorType.values()) {
      Path subDirPath = cacheDirPath.resolve(descriptorType.name());
      // mkdirs also returns false when the directory already exists, so this debug message is
      // expected on every run after the first.
      if (!subDirPath.toFile().mkdirs()) {
        sLogger.debug("Workspace cache dir '{}' for {} descriptor was not created.", subDirPath, descriptorType.name());
      }
      mSubDirPathsByDescriptorType.put(descriptorType, subDirPath);
    }

    // These are declared outside the try so that the catch can clean up whichever entries were
    // resolved before the failure.
    QJCachedDescriptor appConfigDescriptor = null;
    QJCachedDescriptor runtimeDescriptor = null;
    try {
      appConfigDescriptor = lookupCachedResource(QJDescriptorType.APP_CONFIG, mShortcut.getFullAppConfigZipUrl(), mShortcut.getAppConfigZipSha256());
      runtimeDescriptor = lookupCachedResource(QJDescriptorType.GALRAVO_RUNTIME, mShortcut.getFullRuntimeZipUrl(), mShortcut.getRuntimeZipSha256());
      // The JRE is resolved after both archives, so a JRE failure still cleans up the app config
      // and runtime entries.
      mJrePath = lookupCachedJre(cacheDirPath);
      sLogger.info("JRE dir path: {}", mJrePath);

      // The bin directory lies inside the extracted runtime archive, at
      // <cache>/GALRAVO_RUNTIME/<localId>/resources/bin.
      mBinDirPath = cacheDirPath.resolve(QJDescriptorType.GALRAVO_RUNTIME.name())
        .resolve(runtimeDescriptor.getLocalId())
        .resolve("resources")
        .resolve("bin");

      sLogger.info("Bin dir path: {}", mBinDirPath);

      Path etcDirPath = cacheDirPath.resolve(QJDescriptorType.APP_CONFIG.name())
        .resolve(appConfigDescriptor.getLocalId())
        .resolve("resources")
        .resolve("etc");

      sLogger.info("Etc dir path: {}", etcDirPath);

      mLauncherWorkspace = new QJLauncherWorkspace(
        appConfigDescriptor.getLocalId(),
        appConfigDescriptor.getDownloadUrl(),
        mBinDirPath,
        etcDirPath
      );

      sLogger.info("Created workspace file: {}", mLauncherWorkspace.getWorkspaceFilePath());
    } catch (QJLauncherException e) {
      // A descriptor is non-null only if its lookup returned, so only entries that exist on disk
      // are handed for deletion.
      if (appConfigDescriptor != null) {
        Path entryDirPath = cacheDirPath.resolve(QJDescriptorType.APP_CONFIG.name()).resolve(appConfigDescriptor.getLocalId());
        QJLauncherToolkit.deleteDirOnExit(entryDirPath.toFile());
      }

      if (runtimeDescriptor != null) {
        Path entryDirPath = cacheDirPath.resolve(QJDescriptorType.GALRAVO_RUNTIME.name()).resolve(runtimeDescriptor.getLocalId());
        QJLauncherToolkit.deleteDirOnExit(entryDirPath.toFile());
      }

      // The failure is wrapped and becomes the cause, so callers still see a QJLauncherException.
      throw new QJLauncherException(e);
    }
  }

  @Override
  public Path getBinDir() {
    return mBinDirPath;
  }

  @Override
  protected Path getLocalJRE() {
    // Falls back to the bundled JRE directory only when the constructor's lookup produced null.
    return mJrePath != null ? mJrePath : QJLauncherSettings.getBundledJreDir();
  }

  @Override
  public QJLauncherWorkspace getWorkspace() {
    return mLauncherWorkspace;
  }

  @Override
  public Collection<? extends String> getAppArgs() {
    return mShortcut.getAppArgs();
  }

  @Override
  public boolean isWorkspaceVersion() {
    return true;
  }

  @Override
  public Collection<? extends String> getJvmArgs() {
    return mShortcut.getJvmArgs();
  }

  @Override
  public String getMainJarPath() {
    sLogger.info("Using default main jar: {}", DEFAULT_LIB_QTHIN_CLIENT_JAR);
    return DEFAULT_LIB_QTHIN_CLIENT_JAR;
  }

  @Override
  public String getExeFileName() {
    return mShortcut.getExeFileName();
  }

  /**
   * Order of choice: with no packed JRE, use the distribution JRE or the bundled one. With a
   * packed JRE, return the bundled JRE if either bundled digest matches the descriptor hash, and
   * otherwise download the JAVA_RUNTIME archive.
   */
  private Path lookupCachedJre(Path cacheDirPath) throws QJLauncherException {
    if (!mShortcut.hasPackedJre()) {
      if (shouldDownloadDistributionJre(mShortcut)) {
        try {
          sLogger.info("JRE not specified in descriptor. The QJLauncher distribution JRE will be used instead.");
          // The distribution archive URL is resolved against the shortcut's own download URL.
          String distributionUrl = QJLauncherToolkit.getAbsoluteURL("QJLauncherDistribution.zip", mShortcut.getDownloadUrl(), true);

          // A null digest makes the lookup validate by ETag metadata instead of SHA-256.
          QJCachedDescriptor distDescriptor = lookupCachedResource(QJDescriptorType.QJLAUNCHER_DISTRIBUTION, distributionUrl, null);
          return cacheDirPath.resolve(QJDescriptorType.QJLAUNCHER_DISTRIBUTION.name())
            .resolve(distDescriptor.getLocalId())
            .resolve("resources")
            .resolve("bin")
            .resolve("jre");
        } catch (QJLauncherException e) {
          // The failure is logged and swallowed, and control falls through to the bundled JRE.
          sLogger.info("Failed to download the QJLauncher Distribution JRE. The bundled JRE will be used instead.");
        }
      } else {
        sLogger.info("JRE not specified in descriptor. The bundled JRE will be used instead.");
      }
      return QJLauncherSettings.getBundledJreDir();
    }

    String jreHash = mShortcut.getJreZipSha256();

    // This comparison runs before getBundledJreDigest, which computes a digest over the bundled
    // JRE when none is cached.
    if (QJLauncherToolkit.getBundledJreArchiveDigest().equals(jreHash)) {
      sLogger.info("Skipping JRE download. QJLauncher JRE archive digest matches the descriptor JRE hash: {}.", jreHash);
      return QJLauncherSettings.getBundledJreDir();
    }

    String bundledJreHash = getBundledJreDigest();
    // If the digest could not be obtained, bundledJreHash is null, equals returns false, and the
    // code goes on to download.
    if (jreHash.equals(bundledJreHash)) {
      sLogger.info("Skipping JRE download. QJLauncher JRE matches the descriptor JRE hash: {}.", jreHash);
      return QJLauncherSettings.getBundledJreDir();
    }

    QJCachedDescriptor jreDescriptor;
    try {
      // The URL built with false is tried first, and any failure retries once with true. A second
      // failure propagates to the constructor, which cleans up and rethrows.
      jreDescriptor = lookupCachedResource(QJDescriptorType.JAVA_RUNTIME, mShortcut.getFullJreZipUrl(false), mShortcut.getJreZipSha256());
    } catch (QJLauncherException e) {
      jreDescriptor = lookupCachedResource(QJDescriptorType.JAVA_RUNTIME, mShortcut.getFullJreZipUrl(true), mShortcut.getJreZipSha256());
    }
    // For JAVA_RUNTIME entries the resources directory itself is used as the JRE root.
    return cacheDirPath.resolve(QJDescriptorType.JAVA_RUNTIME.name())
      .resolve(jreDescriptor.getLocalId())
      .resolve("resources");
  }

  /**
   * Returns the cached bundled JRE digest or computes it, or returns null after logging a failure.
   */
  private static String getBundledJreDigest() {
    try {
      String bundledJreDigest = QJLauncherToolkit.getCachedBundledJreDigest();
      if (bundledJreDigest == null) {
        QGalravoSplash.updateAndShowLoadingStep(String.format("- Verifying %s: Computing the bundled JRE digest...", QJDescriptorType.JAVA_RUNTIME));
        bundledJreDigest = QJLauncherToolkit.computeBundledJreDigest();
      }
      // The digest is written back even when it was read from the cache.
      tryCachingBundledJreDigest(bundledJreDigest);
      return bundledJreDigest;
    } catch (QJLauncherException e) {
      sLogger.warn("Failed to retrieve QJLauncher bundled JRE digest: {}", e, e);
    }
    return null;
  }

  /**
   * Write failures are only logged, so a digest that cannot be cached never stops the launch.
   */
  private static void tryCachingBundledJreDigest(String bundledJreDigest) {
    Path bundledJreDigestPath = QJLauncherSettings.getBundledJreDigestFile();
    sLogger.info("Caching the bundled JRE digest: {}", bundledJreDigestPath);

    try {
      QJLauncherToolkit.writeStringToFile(bundledJreDigest, bundledJreDigestPath);
    } catch (QJLauncherException e) {
      sLogger.info("Failed to cache bundled JRE digest: {}. Proceeding without caching.", bundledJreDigestPath, e);
    }
  }

  /**
   * Returns the descriptor of a valid extracted entry for this URL. Entries under the type's
   * subdirectory are scanned first, and the archive is downloaded into a new entry only when none
   * validates. Downloads that cannot be verified throw.
   */
  private QJCachedDescriptor lookupCachedResource(QJDescriptorType descriptorType, String resourceDownloadUrl, String resourceDigest) throws QJLauncherException {
    Path subDirPath = mSubDirPathsByDescriptorType.get(descriptorType);
    // Remote metadata is fetched only when no digest is supplied. If the server can't be reached
    // it is null, and isDataValid then skips the ETag comparison.
    ResourceMetadata remoteMetadata = resourceDigest == null ? getResourceMetadata(resourceDownloadUrl) : null;
    var cacheDirs = QJLauncherToolkit.list(subDirPath, false, true);
    for (File cacheDir : cacheDirs) {
      Path cachedDescriptorPath = Paths.get(cacheDir.toPath().toString(), CACHED_DESCRIPTOR);
      // Entries with no descriptor are skipped. A download that fails validation leaves such an
      // entry, because the descriptor is written only after validation succeeds.
      if (!Files.exists(cachedDescriptorPath)) {
        continue;
      }

      QGalravoSplash.updateAndShowLoadingStep(String.format("- Verifying %s: Validating cached file...", descriptorType.getDisplayName()));

      QJCachedDescriptor cachedDescriptor;
      try {
        cachedDescriptor = QJLauncherToolkit.readJson(cachedDescriptorPath, QJCachedDescriptor.class);
      } catch (QJLauncherException e) {
        // An unreadable descriptor makes the whole entry invalid, so it is deleted.
        QJLauncherToolkit.deleteFileOrDir(cacheDir);
        continue;
      }

      // Entries cached for other URLs are left alone, so several versions of one type can coexist.
      if (!cachedDescriptor.getDownloadUrl().equals(resourceDownloadUrl)) {
        continue;
      }

      String cachedResourceZipName = descriptorType + ".zip";
      Path cachedResourceZipPath = Paths.get(cacheDir.toPath().toString(), cachedResourceZipName);
      // Returns null on a read error, and isDataValid treats null data as invalid.
      byte[] cachedData = readAllBytes(cachedResourceZipPath);

      if (isDataValid(cachedData, cachedDescriptor, resourceDigest, remoteMetadata)) {
        QGalravoSplash.updateAndShowLoadingStep(String.format("- Verifying %s: Extracting...", descriptorType.getDisplayName()));
        Path cachedResourcePath = Paths.get(cacheDir.toPath().toString(), "resources");
        // A validated cache hit is extracted again on every launch, rebuilding resources from the
        // archive bytes.
        ZipInputStream cachedResourceZip = new ZipInputStream(new ByteArrayInputStream(cachedData));
        QJLauncherToolkit.unzipTo(cachedResourceZip, cachedResourceZipName, cachedResourcePath.toFile());
        QGalravoSplash.addToAndShowLoadingHistory(String.format("- Verifying %s: OK", descriptorType.getDisplayName()));
        return cachedDescriptor;
      } else {
        // The first entry for this URL that fails validation is deleted and the scan stops, so a
        // fresh download follows.
        QJLauncherToolkit.deleteFileOrDir(cacheDir);
        break;
      }
    }

    // The new entry name is a random long in unsigned hex: 255 gives "ff", and a negative value
    // gives 16 hex digits.
    String localId = Long.toHexString(new Random().nextLong());
    Path cacheDirPath = Paths.get(subDirPath.toString(), localId);
    Path descriptorPath = Paths.get(cacheDirPath.toString(), CACHED_DESCRIPTOR);
    String resourceZipName = descriptorType + ".zip";
    Path resourceZipPath = Paths.get(cacheDirPath.toString(), resourceZipName);
    Path resourcesDirPath = Paths.get(cacheDirPath.toString(), "resources");

    QGalravoSplash.updateAndShowLoadingStep(String.format("- Verifying %s: Downloading...", descriptorType.getDisplayName()));
    sLogger.info("Downloading resources zip to: {}", resourceZipPath);
    ResourceMetadata downloadedMeta = mDownloadToolkit.writeUrlToFile(resourceDownloadUrl, resourceZipPath.toFile());

    QJCachedDescriptor cachedDescriptor = new QJCachedDescriptor();
    cachedDescriptor.setLocalId(localId);
    cachedDescriptor.setDownloadUrl(resourceDownloadUrl);

    byte[] downloadedData = readAllBytes(resourceZipPath);
    // With no expected digest, the ETag and a digest over ETag and data are stored so that later
    // runs can validate the cached copy. With a SHA-256 supplied, neither is stored.
    if (resourceDigest == null && downloadedMeta.eTag != null) {
      cachedDescriptor.setETag(downloadedMeta.eTag);
      cachedDescriptor.setDigest(QJLauncherToolkit.computeDigest(downloadedMeta.eTag, downloadedData));
    }
    if (!isDownloadValid(downloadedData, cachedDescriptor, resourceDigest, downloadedMeta)) {
      sLogger.debug("Galravo webserver: {}, eTag: {}.", downloadedMeta.isGalravoWebServer, cachedDescriptor.getETag());
      throw new QJLauncherException("The resource downloaded from the url " + resourceDownloadUrl + " is corrupted.");
    }

    sLogger.info("Writing cached Descriptor {} to {}", cachedDescriptor, resourceZipPath);
    // The descriptor is written before extraction, so the entry becomes findable by later scans
    // only once its archive has validated.
    QJLauncherToolkit.writeJsonToDisk(cachedDescriptor, descriptorPath);

    QGalravoSplash.updateAndShowLoadingStep(String.format("- Verifying %s: Extracting...", descriptorType.getDisplayName()));
    ZipInputStream downloadedInputStream = new ZipInputStream(new ByteArrayInputStream(downloadedData));
    QJLauncherToolkit.unzipTo(downloadedInputStream, resourceZipName, resourcesDirPath.toFile());
    QGalravoSplash.addToAndShowLoadingHistory(String.format("- Verifying %s: OK", descriptorType.getDisplayName()));
    return cachedDescriptor;
  }

  @SuppressWarnings("OverlyComplexBooleanExpression")
  private static boolean isDownloadValid(byte[] data, QJCachedDescriptor descriptor,
                                         String resourceDigest, ResourceMetadata downloadMeta) {
    // A download is accepted only if it can be verified, by an expected digest or by a server
    // ETag. With neither, it is reported as corrupted.
    return (resourceDigest != null || (downloadMeta != null && downloadMeta.eTag != null))
      && isDataValid(data, descriptor, resourceDigest, downloadMeta);
  }

  @SuppressWarnings("OverlyComplexBooleanExpression")
  private static boolean isDataValid(byte[] data, QJCachedDescriptor descriptor,
                                     String expectedDigest, ResourceMetadata metadata) {
    // With an expected digest, the data's SHA-256 must equal it. Without one, the remote ETag must
    // equal the stored ETag when metadata is present, and the stored digest must validate against
    // the data. On the download path the metadata ETag was just copied into the descriptor, so
    // that comparison holds.
    return data != null && ((expectedDigest != null && QJLauncherToolkit.getSha256(data).equals(expectedDigest)) ||
      (expectedDigest == null && (metadata == null || Objects.equals(metadata.eTag, descriptor.getETag())) &&
        QJLauncherToolkit.validateDigest(descriptor.getETag(), data, descriptor.getDigest())));
  }

  /**
   * Returns null after logging any failure, which makes the ETag-based check rely on the stored
   * digest alone.
   */
  private ResourceMetadata getResourceMetadata(String url) {
    try {
      return mDownloadToolkit.getResourceMetadata(url);
    } catch (QJLauncherException e) {
      sLogger.warn("Failed to retrieve remote resource metadata for: {}. Please ensure the file server is properly configured and reachable.", url, e);
    }
    return null;
  }

  private static byte[] readAllBytes(Path resourcePath) {
    try {
      return Files.readAllBytes(resourcePath);
    } catch (IOException e) {
      sLogger.warn("Failed to data from {}.", resourcePath, e);
    }
    return null;
  }

  /**
   * Returns true for a null version, fewer than three dot-separated parts, or a non-numeric part.
   * For example, "6.4.6" gives true because its patch is below 7, "6.4.7" gives false, "7.0.2"
   * gives true, "7.1.0" gives false, and "6.4.7-beta" gives true because parsing "7-beta" throws.
   * Parts after the third are ignored.
   */
  private static boolean shouldDownloadDistributionJre(QJDescriptor descriptor) {
    String version = descriptor.getGalravoVersion();
    if (version == null) {
      return true;
    }
    String[] parts = version.split("\\.");
    if (parts.length < 3) {
      return true;
    }
    try {
      int major = Integer.parseInt(parts[0]);
      int minor = Integer.parseInt(parts[1]);
      int patch = Integer.parseInt(parts[2]);
      return major < 6
             || (major == 6 && minor < 4)
             || (major == 6 && minor == 4 && patch < 7)
             || (major == 7 && minor == 0 && patch < 3);
    } catch (NumberFormatException e) {
      return true;
    }
  }
}
