/*
 * Keeps a cache in which all descriptors of one shortcut share a single directory,
 * <cacheDir>/<SINGLE_CACHE_PATH>/<shortcut LocalId>. That directory holds the shortcut.qjlauncher
 * file, one <type>.json per descriptor, and a common resources folder. The constructor first finds
 * or creates the shortcut entry by app config URL, because every later path depends on its
 * LocalId. It then resolves the app config, the runtime and the optional Java runtime in that
 * order. Each descriptor is reused only while both its download URL and its SHA-256 digest match.
 * Workspaces are not supported here.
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
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QJLauncherCacheSingle extends QJLauncherCacheV1
{

	private static final Logger sLogger = LoggerFactory.getLogger(QJLauncherCacheSingle.class);

	/**
	 * One directory level above the lib path that QJLauncherCacheMultiple uses by default.
	 */
	private static final String DEFAULT_LIB_QTHINCLIENT_JAR = "..\\lib\\QThinClient.jar";
    private final QJLauncherShortcut mShortcut;
    /**
     * A field initializer, so it runs before the constructor body. SINGLE_CACHE_PATH is an
     * inherited constant.
     */
    private final Path mSingleCacheDirPath = QJLauncherSettings.getCacheDir().resolve(SINGLE_CACHE_PATH);
    private final QJDescriptorAppConfig mAppConfigDescriptor;
    private final QJDescriptorQRuntime mGalravoRuntimeDescriptor;
    private final QJDescriptor mJreDescriptor;
    private final Path mCacheDir;

    public QJLauncherCacheSingle(QJLauncherShortcut downloadedShortcutFile) throws QJLauncherException
    {
        // The directory must exist before lookupCachedShortcut lists it.
        mSingleCacheDirPath.toFile().mkdirs();
        mShortcut = lookupCachedShortcut(downloadedShortcutFile.getAppConfigUrl(), downloadedShortcutFile);
        // mCacheDir must be set here, because downloadAndCacheResources and lookupCachedDescriptor
        // build every descriptor path from it.
        mCacheDir = mSingleCacheDirPath.resolve(mShortcut.getLocalId());

        mAppConfigDescriptor = (QJDescriptorAppConfig) downloadAndCacheResources(QJDescriptorType.APP_CONFIG, mShortcut.getAppConfigUrl());

        String galravoRuntimeUrl = mAppConfigDescriptor.getGalravoRuntimeAbsoluteUrl();
		sLogger.info("Galravo runtime: " + galravoRuntimeUrl);
        mGalravoRuntimeDescriptor = (QJDescriptorQRuntime) downloadAndCacheResources(QJDescriptorType.GALRAVO_RUNTIME, galravoRuntimeUrl);

		final String javaRuntimeUrl = mAppConfigDescriptor.getJavaRuntimeUrl();
		sLogger.info("Java runtime: " + javaRuntimeUrl);
		// A blank URL leaves mJreDescriptor null, so getLocalJRE falls back to
		// <workingDir>/bin/jre.
		mJreDescriptor = (javaRuntimeUrl.trim().isEmpty()) ? null : downloadAndCacheResources(QJDescriptorType.JAVA_RUNTIME, javaRuntimeUrl);
    }

    @Override
    public Path getBinDir()
    {
        // All descriptors unpack into one shared resources folder, so bin is
        // <mCacheDir>/resources/bin.
        final Path path = Paths.get(mCacheDir.toString(), "resources", "bin");
        path.toFile().mkdir();
        return path;
    }

    @Override
    protected Path getLocalJRE()
    {
	    if (mJreDescriptor != null)
    	{
			// The cached JRE lives in the same shared resources folder as bin.
			return mCacheDir.resolve("resources");
    	}
    	return QJLauncherSettings.getWorkingDir().resolve("bin").resolve("jre");
    }

    @Override
    public QJLauncherWorkspace getWorkspace()
    {
        // Thrown on every call. Callers can check isWorkspaceVersion(), which returns false here,
        // before calling.
        throw new RuntimeException("Workspaces are not supported for 5.4 Galravo releases");
    }

    @Override
    public Collection<? extends String> getAppArgs()
    {
        return mAppConfigDescriptor.getAppArgs();
    }

    @Override
    public boolean isWorkspaceVersion()
    {
        return false;
    }

    @Override
    public Collection<? extends String> getJvmArgs()
    {
        return mAppConfigDescriptor.getJvmArgs();
    }

    @Override
    public String getMainJarPath()
    {
	    if (mGalravoRuntimeDescriptor.getMainJarPath() == null || mGalravoRuntimeDescriptor.getMainJarPath().isEmpty())
	    {
		    sLogger.info("Using default main jar: " + DEFAULT_LIB_QTHINCLIENT_JAR);
		    return DEFAULT_LIB_QTHINCLIENT_JAR;
	    }
	    String mainJarPath = mGalravoRuntimeDescriptor.getMainJarPath();
	    sLogger.info("Using main jar: " + mainJarPath);
	    return mainJarPath;
    }

    @Override
    public String getExeFileName()
    {
    	return mGalravoRuntimeDescriptor.getExeFileName();
    }

    // Lookup shortcut.qjlauncher by app config URL, otherwise cache the downloaded one under a new LocalId
    private QJLauncherShortcut lookupCachedShortcut(String downloadedAppConfigUrl, QJLauncherShortcut downloadedShortcut) throws QJLauncherException
    {
        // Returns the first cached shortcut whose app config URL equals the downloaded one.
        // Subdirectories without a shortcut.qjlauncher file are skipped.
        for (File file : QJLauncherToolkit.list(mSingleCacheDirPath, false, true))
        {
            Path shortcutQJLauncher = Paths.get(file.toPath().toString(), "shortcut.qjlauncher");
            if (!shortcutQJLauncher.toFile().exists()) continue;
            QJLauncherShortcut cachedShortcut = QJLauncherToolkit.readJson(shortcutQJLauncher, QJLauncherShortcut.class);
            if (downloadedAppConfigUrl.equals(cachedShortcut.getAppConfigUrl())) return cachedShortcut;
        }

        // Create a new cached shortcut
        final String localId = Long.toHexString(new Random().nextLong());
        final Path cacheDir = Paths.get(mSingleCacheDirPath.toString(), localId);
        cacheDir.toFile().mkdir();
        // The LocalId is set on the downloaded shortcut before it is written, so the saved file
        // carries the id that a later lookup returns.
        downloadedShortcut.setLocalId(localId);
        QJLauncherToolkit.writeJsonToDisk(downloadedShortcut, Paths.get(cacheDir.toString(), "shortcut.qjlauncher"));

        return downloadedShortcut;

    }

    /**
     * Downloads the descriptor on every call, then reuses the cached <type>.json only if
     * lookupCachedDescriptor accepts it. Otherwise it stores the downloaded one in mCacheDir and
     * downloads its resources there.
     */
    private QJDescriptor downloadAndCacheResources(QJDescriptorType descriptorType, String descriptorUrl) throws QJLauncherException
    {
		QJDescriptor downloadedDescriptor = mDownloadToolkit.downloadDescriptor(descriptorType, descriptorUrl);
		QJDescriptor cachedDescriptor = lookupCachedDescriptor(descriptorUrl, descriptorType, downloadedDescriptor.getDescriptorSha256());
		if (cachedDescriptor == null) // No matching cache; re-populate it
		{
			// An OriginalUrl already present in the downloaded descriptor is kept. DownloadUrl is
			// always overwritten, because it is the field lookupCachedDescriptor compares.
			if (downloadedDescriptor.getOriginalUrl() == null)
			{
				downloadedDescriptor.setOriginalUrl(descriptorUrl);
			}
			sLogger.info("Adding DownloadUrl to downloaded descriptor: " + descriptorUrl);
			downloadedDescriptor.setDownloadUrl(descriptorUrl);
			cachedDescriptor = downloadedDescriptor;

			// Assign the shortcut's LocalId
			sLogger.info("Assigning descriptor the random LocalId: " + mShortcut.getLocalId());
			// Every descriptor uses the shortcut's LocalId, not a new random one, which is why
			// they all live in mCacheDir.
			cachedDescriptor.setLocalId(mShortcut.getLocalId());

			// Original digest
			cachedDescriptor.setOriginalDigest(downloadedDescriptor.getDescriptorSha256());

			// Save resources
			String resourcesZipUrl = cachedDescriptor.getResourcesZipFullUrl();
			sLogger.info("Downloading resources zip from: " + resourcesZipUrl);
			downloadResource(resourcesZipUrl, cachedDescriptor, mCacheDir);

			// Save descriptor json, once its resources are in place
			Path descriptorPath = Paths.get(mCacheDir.toString(), descriptorType + ".json");
			sLogger.info("Saving descriptor as: " + descriptorPath);
			QJLauncherToolkit.writeJsonToDisk(cachedDescriptor, descriptorPath);
			sLogger.info("Saved local descriptor: " + cachedDescriptor);
		}

		return cachedDescriptor;
    }

	private QJDescriptor lookupCachedDescriptor(String descriptorUrl, QJDescriptorType descriptorType, String downloadedDigest) throws QJLauncherException
	{
		// Returns null when there is no file or the download URL differs; the file is then left in
		// place and later overwritten at the same path. Returns the cached descriptor when the
		// digests match. Deletes the cached files and returns null when the digests differ.
		Path descriptorPath = Paths.get(mCacheDir.toString(), descriptorType + ".json");
		if (descriptorPath.toFile().exists())
		{
			QJDescriptor descriptor = QJLauncherToolkit.readDescriptor(descriptorType, QJLauncherToolkit.readFileToString(descriptorPath));
			if (!descriptorUrl.equals(descriptor.getDownloadUrl())) return null;
			if (downloadedDigest.equals(descriptor.getOriginalDigest()))
			{
				sLogger.info("Digests match; returning cached descriptor");
				return descriptor;
			}
			removeCachedDescriptor(descriptorType);
		}
		return null;
	}

	/**
	 * Deletes the <type>.json file and, if present, a <type>.zip file in mCacheDir. The shared
	 * resources folder is not touched here.
	 */
	private void removeCachedDescriptor(QJDescriptorType descriptorType) throws QJLauncherException
	{
		// Remove descriptor
		Path descriptorPath = Paths.get(mCacheDir.toString(), descriptorType + ".json");
		System.out.println("Delete descriptor: " + descriptorPath.toFile());
		QJLauncherToolkit.deleteFileOrDir(descriptorPath.toFile());

		// Remove resources
		Path resourcePath = Paths.get(mCacheDir.toString(), descriptorType + ".zip");
		if (resourcePath.toFile().exists())
		{
			System.out.println("Delete resource: " + resourcePath.toFile());
			QJLauncherToolkit.deleteFileOrDir(resourcePath.toFile());
		}
	}

}
