/*
 * Keeps a local cache in which each descriptor type has its own subdirectory, named after the enum
 * constant, and each cached descriptor has its own entry directory under it with a random hex
 * LocalId. The constructor resolves three descriptors in dependency order: the app config from the
 * shortcut, the runtime from the URL in the app config, then an optional Java runtime. An entry is
 * reused when the freshly downloaded descriptor's SHA-256 equals the digest stored in it;
 * otherwise the entry is replaced. The constructor then requires the runtime's resources/bin and
 * the app config's resources/etc to exist. The getters serve launch settings from these
 * descriptors.
 */
package com.galravo.qjlauncher.launcher.v1;

import com.galravo.qjlauncher.common.QJLauncherException;
import com.galravo.qjlauncher.common.QJLauncherSettings;
import com.galravo.qjlauncher.common.QJLauncherToolkit;
import com.galravo.qjlauncher.common.v1.QJDescriptor;
import com.galravo.qjlauncher.common.v1.QJDescriptorAppConfig;
import com.galravo.qjlauncher.common.v1.QJDescriptorQRuntime;
import com.galravo.qjlauncher.common.v1.QJDescriptorType;
import com.galravo.qjlauncher.common.v1.QJLauncherShortcut;
import com.galravo.qjlauncher.launcher.QJLauncherWorkspace;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Random;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QJLauncherCacheMultiple extends QJLauncherCacheV1
{

	private static final Logger sLogger = LoggerFactory.getLogger(QJLauncherCacheMultiple.class);

	public static final String DEFAULT_LIB_QTHINCLIENT_JAR = "lib\\QThinClient.jar";
    private final Path mCacheDirPath;
    private final Path mBinDirPath;
    private final Path mEtcDirPath;
    private final QJDescriptorAppConfig mAppConfigDescriptor;
    private final QJDescriptorQRuntime mRuntimeDescriptor;
    private final QJDescriptor mJreDescriptor;
    /**
     * Filled once in the constructor with one subdirectory per QJDescriptorType value, and read by
     * every later lookup, save and delete.
     */
    private final TreeMap<QJDescriptorType, Path> mSubDirPathsByDescriptorType;

    public QJLauncherCacheMultiple(QJLauncherShortcut downloadedShortcut) throws QJLauncherException
    {
        mCacheDirPath = QJLauncherSettings.getCacheDir();
        mSubDirPathsByDescriptorType = new TreeMap<>();

        // Make sure that sub dirs exist
        for (QJDescriptorType descriptorType : QJDescriptorType.values())
        {
            // The entry names are enum names, e.g. <cacheDir>/APP_CONFIG and
            // <cacheDir>/GALRAVO_RUNTIME.
            Path subDirPath = mCacheDirPath.resolve(descriptorType.name());
            subDirPath.toFile().mkdirs();
            mSubDirPathsByDescriptorType.put(descriptorType, subDirPath);
        }

        // App config
        mAppConfigDescriptor = (QJDescriptorAppConfig) downloadAndLookupCache(QJDescriptorType.APP_CONFIG, downloadedShortcut.getAppConfigUrl());
        // This must follow the app config step, because the runtime URL is read from the app
        // config descriptor.
        mRuntimeDescriptor = (QJDescriptorQRuntime) downloadAndLookupCache(QJDescriptorType.GALRAVO_RUNTIME, mAppConfigDescriptor.getGalravoRuntimeAbsoluteUrl());
		final String javaRuntimeUrl = mAppConfigDescriptor.getJavaRuntimeUrl();
		sLogger.info("Java runtime: " + javaRuntimeUrl);
		// A blank or whitespace-only URL skips the Java runtime, leaving mJreDescriptor null,
		// which getLocalJRE treats as "use the working directory's bin/jre".
		mJreDescriptor = (javaRuntimeUrl.trim().isEmpty()) ? null : downloadAndLookupCache(QJDescriptorType.JAVA_RUNTIME, javaRuntimeUrl);

        // bin dir
		mBinDirPath = mCacheDirPath.resolve(QJDescriptorType.GALRAVO_RUNTIME.name()).resolve(mRuntimeDescriptor.getLocalId()).resolve("resources").resolve("bin");
		if (!Files.exists(mBinDirPath))
		{
			// The whole entry directory, not just bin, is passed to deleteDirOnExit before the
			// constructor fails. That includes its descriptor.json, which
			// lookupDescriptorByDownloadUrl matches on.
			QJLauncherToolkit.deleteDirOnExit(mCacheDirPath.resolve(QJDescriptorType.GALRAVO_RUNTIME.name()).resolve(mRuntimeDescriptor.getLocalId()).toFile());
			throw new QJLauncherException("Could not find location: " + mBinDirPath);
		}
		sLogger.info("Bin dir path: " + mBinDirPath);

		// etc dir
		mEtcDirPath = mCacheDirPath.resolve(QJDescriptorType.APP_CONFIG.name()).resolve(mAppConfigDescriptor.getLocalId()).resolve("resources").resolve("etc");
		if (!Files.exists(mEtcDirPath))
		{
			QJLauncherToolkit.deleteDirOnExit(mCacheDirPath.resolve(QJDescriptorType.APP_CONFIG.name()).resolve(mAppConfigDescriptor.getLocalId()).toFile());
			throw new QJLauncherException("Could not find location: " + mEtcDirPath);
		}
		sLogger.info("Etc dir path: " + mEtcDirPath);
    }

    @Override
    public Path getBinDir()
    {
    	// mkdir is not recursive and does nothing if the folder exists. The constructor has
    	// already checked that it exists.
    	mBinDirPath.toFile().mkdir();
        return mBinDirPath;
    }

    @Override
    protected Path getLocalJRE()
    {
		// With no JRE descriptor, the JRE comes from <workingDir>/bin/jre. Otherwise it comes from
		// the resources folder of the JAVA_RUNTIME cache entry.
		Path jreRootPath = (mJreDescriptor == null) ? QJLauncherSettings.getWorkingDir().resolve("bin").resolve("jre") : mCacheDirPath.resolve(QJDescriptorType.JAVA_RUNTIME.name()).resolve(mJreDescriptor.getLocalId())
				.resolve("resources");
	    sLogger.info("jreRootPath path: " + jreRootPath);
        return jreRootPath;
    }

    @Override
    public QJLauncherWorkspace getWorkspace() throws QJLauncherException
    {
        final QJLauncherWorkspace workspace = new QJLauncherWorkspace(mAppConfigDescriptor.getLocalId(), mAppConfigDescriptor.getOriginalUrl(), mBinDirPath, mEtcDirPath);
        sLogger.info("Created workspace file: " + workspace.getWorkspaceFilePath());
        return workspace;
    }

    @Override
    public Collection<? extends String> getAppArgs()
    {
        return mAppConfigDescriptor.getAppArgs();
    }

    @Override
    public boolean isWorkspaceVersion()
    {
        // Always true here. QJLauncherCacheSingle returns false and does not support getWorkspace.
        return true;
    }

    @Override
    public Collection<? extends String> getJvmArgs()
    {
        return mAppConfigDescriptor.getJvmArgs();
    }

    @Override
    public String getMainJarPath()
    {
    	// A null or empty main jar path falls back to the relative default "lib\\QThinClient.jar".
    	if (mRuntimeDescriptor.getMainJarPath() == null || mRuntimeDescriptor.getMainJarPath().isEmpty())
    	{
		    sLogger.info("Using default main jar: " + DEFAULT_LIB_QTHINCLIENT_JAR);
    		return DEFAULT_LIB_QTHINCLIENT_JAR;
    	}
		String mainJarPath = mRuntimeDescriptor.getMainJarPath();
		sLogger.info("Using main jar: " + mainJarPath);
    	return mainJarPath;
    }

    @Override
    public String getExeFileName()
    {
        return mRuntimeDescriptor.getExeFileName();
    }

    /**
     * The remote descriptor is downloaded on every call, even when a cached copy exists, because
     * its SHA-256 is the only signal that the cache is stale. There are three outcomes: a cached
     * entry with a matching digest is returned as is; a cached entry with a different digest is
     * deleted and rebuilt; with no entry, a new one is built.
     */
    public QJDescriptor downloadAndLookupCache(QJDescriptorType descriptorType, String descriptorAbsoluteUrl)
        throws QJLauncherException
    {
		QJDescriptor remoteDescriptor = mDownloadToolkit.downloadDescriptor(descriptorType, descriptorAbsoluteUrl);
		QJDescriptor cachedDescriptor = lookupDescriptorByDownloadUrl(descriptorType, descriptorAbsoluteUrl);
		sLogger.info("Cached descriptor is: " + cachedDescriptor);
		if (cachedDescriptor != null)
		{
			if (remoteDescriptor.getDescriptorSha256().equals(cachedDescriptor.getOriginalDigest()))
			{
				sLogger.info("Digests match; returning cached descriptor");
				return cachedDescriptor;
			}
			// Delete cached entry, then repopulate
			removeCachedDescriptor(cachedDescriptor);
		}

        sLogger.info("Using download URL as OriginalUrl: " + descriptorAbsoluteUrl);
		// The download URL becomes OriginalUrl, which is the exact string
		// lookupDescriptorByDownloadUrl compares on a later launch.
		remoteDescriptor.setOriginalUrl(descriptorAbsoluteUrl);
	    cachedDescriptor = remoteDescriptor;
		sLogger.info("Initialing to-be-cached descriptor from: " + remoteDescriptor);

		// Assign random LocalId
		String localId = Long.toHexString(new Random().nextLong());
		sLogger.info("Assigning descriptor the random LocalId: " + localId);
		cachedDescriptor.setLocalId(localId);

		// Original digest
		cachedDescriptor.setOriginalDigest(remoteDescriptor.getDescriptorSha256());

		// Create entry directory
		Path dirPath = Paths.get(mSubDirPathsByDescriptorType.get(descriptorType).toString(), localId);
		dirPath.toFile().mkdirs();
		sLogger.info("Created cache entry path: " + dirPath);

		// Save resources
		downloadResource(cachedDescriptor.getResourcesZipFullUrl(), cachedDescriptor, dirPath);

		// Save descriptor json, once its resources are in place
		Path descriptorPath = Paths.get(dirPath.toString(), "descriptor.json");
		sLogger.info("Saving descriptor as: " + descriptorPath);
		// lookupDescriptorByDownloadUrl skips entry directories that have no descriptor.json. An
		// entry left half-done before this write is therefore never matched, and a later run
		// downloads it again.
		QJLauncherToolkit.writeJsonToDisk(cachedDescriptor, descriptorPath);
		sLogger.info("Saved local descriptor: " + cachedDescriptor);

        return cachedDescriptor;
    }

	private void removeCachedDescriptor(QJDescriptor cachedDescriptor) throws QJLauncherException
	{
		// The subdirectory comes from the descriptor's own type, so the cached descriptor must
		// report the same type it was cached under.
		Path subDirPath = mSubDirPathsByDescriptorType.get(cachedDescriptor.getDescriptorTypeEnum());
		Path entryPath = subDirPath.resolve(cachedDescriptor.getLocalId());
		sLogger.info("Digests don't match; deleting cached entry directory: " + entryPath);
		QJLauncherToolkit.deleteFileOrDir(entryPath.toFile());
	}

	/**
	 * Scans every entry directory of the type and returns the first descriptor whose OriginalUrl
	 * equals the URL exactly, or null if none matches. A URL that differs only in case or a
	 * trailing slash therefore misses the cache.
	 */
	private QJDescriptor lookupDescriptorByDownloadUrl(QJDescriptorType descriptorType, String descriptorDownloadUrl) throws QJLauncherException
    {
        Path subDirPath = mSubDirPathsByDescriptorType.get(descriptorType);
        // Recreates the subdirectory in case it was removed after the constructor made it.
        subDirPath.toFile().mkdirs();

        for (File file : QJLauncherToolkit.list(subDirPath, false, true))
        {
			Path cachedDescriptorPath = Paths.get(file.toPath().toString(), "descriptor.json");
            if (Files.exists(cachedDescriptorPath))
            {
	            QJDescriptor descriptor = QJLauncherToolkit.readDescriptor(descriptorType, QJLauncherToolkit.readFileToString(cachedDescriptorPath));
	            if (descriptor.getOriginalUrl().equals(descriptorDownloadUrl)) return descriptor;
            }
        }
        return null;
    }

}
