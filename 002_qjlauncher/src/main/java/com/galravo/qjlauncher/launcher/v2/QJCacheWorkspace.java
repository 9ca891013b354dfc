/*
 * Caches each resource in its own entry under a folder per descriptor type, so shortcuts naming
 * the same resource URL resolve to the same entry. The constructor downloads the shortcut and
 * makes one folder per type. It then resolves the app config, the runtime and, when a JRE URL is
 * given, the JRE through lookupCachedResource. That method returns a matching, digest-checked
 * entry, re-extracted, or downloads a fresh entry under a random id. The entry ids fix the bin,
 * etc and JRE paths, and getWorkspace builds a workspace from the app config entry. If a lookup
 * throws a QJLauncherException, entries already resolved are marked for deletion on exit and the
 * error is rethrown.
 */
package com.galravo.qjlauncher.launcher.v2;

import com.galravo.qjlauncher.common.QJDownloadToolkit;
import com.galravo.qjlauncher.common.QJLauncherException;
import com.galravo.qjlauncher.common.QJLauncherToolkit;
import com.galravo.qjlauncher.common.v2.QJCachedDescriptor;
import com.galravo.qjlauncher.common.v2.QJDescriptor;
import com.galravo.qjlauncher.common.v2.QJDescriptorType;
import com.galravo.qjlauncher.launcher.QJLauncherCache;
import com.galravo.qjlauncher.launcher.QJLauncherWorkspace;
import com.galravo.qjlauncher.launcher.QGalravoSplash;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Random;
import java.util.TreeMap;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QJCacheWorkspace extends QJLauncherCache {

    private static final Logger sLogger = LoggerFactory.getLogger(QJCacheWorkspace.class);
    /**
     * Name of the JSON file in each entry folder, holding the entry's download URL and local id.
     */
    private static final String CACHED_DESCRIPTOR = "cached.descriptor";
    /**
     * Relative path returned unchanged by getMainJarPath.
     */
    private static final String DEFAULT_LIB_QTHIN_CLIENT_JAR = "lib\\QThinClient.jar";

    private final QJDescriptor mShortcut;
    /**
     * Filled once in the constructor with one folder per descriptor type, named by the type's
     * name().
     */
    private final TreeMap<QJDescriptorType, Path> mSubDirPathsByDescriptorType;
    private final QJDownloadToolkit mDownloadToolkit;
    private final Path mJrePath;
    /**
     * Not final: it is assigned inside the constructor's try, and the catch reads it to tell
     * whether this entry was already resolved.
     */
    private QJCachedDescriptor mAppConfigDescriptor;
    private final Path mBinDirPath;
    private final Path mEtcDirPath;
    private QJCachedDescriptor mRuntimeDescriptor;

    public QJCacheWorkspace(QJDescriptor shortcut, Path shortcutFilename) throws QJLauncherException {

        mDownloadToolkit = new QJDownloadToolkit(shortcut.getJvmArgs());
        mShortcut = mDownloadToolkit.downloadShortcut(shortcut);

        Path cacheDirPath = QJLauncherToolkit.getCacheDir();

        mSubDirPathsByDescriptorType = new TreeMap<>();
        for (QJDescriptorType descriptorType : QJDescriptorType.values()) {

            Path subDirPath = cacheDirPath.resolve(descriptorType.name());
            // mkdirs also creates missing parents, so each type's folder exists before any lookup
            // scans it.
            subDirPath.toFile().mkdirs();
            mSubDirPathsByDescriptorType.put(descriptorType, subDirPath);
        }

        // A local despite the m prefix. It is declared outside the try so the catch can see
        // whether a JRE entry was resolved.
        QJCachedDescriptor mJreDescriptor = null;
        try {
            // Lookups run in order app config, runtime, JRE. If one throws, its descriptor stays
            // null and the later ones are never assigned.
            mAppConfigDescriptor = lookupCachedResource(QJDescriptorType.APP_CONFIG, mShortcut.getFullAppConfigZipUrl(), mShortcut.getAppConfigZipSha256());
            mRuntimeDescriptor = lookupCachedResource(QJDescriptorType.GALRAVO_RUNTIME, mShortcut.getFullRuntimeZipUrl(), mShortcut.getRuntimeZipSha256());
            // A null or empty JRE URL means no JRE entry. mJrePath stays null and getLocalJRE
            // falls back to the working dir.
            if (mShortcut.getJreZipUrl() == null || mShortcut.getJreZipUrl().isEmpty()) {
                mJrePath = null;
            } else {
                mJreDescriptor = lookupCachedResource(QJDescriptorType.JAVA_RUNTIME, mShortcut.getFullJreZipUrl(), mShortcut.getJreZipSha256());
                mJrePath = cacheDirPath.resolve(QJDescriptorType.JAVA_RUNTIME.name()).resolve(mJreDescriptor.getLocalId());
            }
            // bin comes from the runtime entry and etc from the app config entry. Both sit under
            // the resources folder that lookupCachedResource extracts into.
            mBinDirPath = cacheDirPath.resolve(QJDescriptorType.GALRAVO_RUNTIME.name()).resolve(mRuntimeDescriptor.getLocalId()).resolve("resources").resolve("bin");
            sLogger.info("Bin dir path: " + mBinDirPath);
            mEtcDirPath = cacheDirPath.resolve(QJDescriptorType.APP_CONFIG.name()).resolve(mAppConfigDescriptor.getLocalId()).resolve("resources").resolve("etc");
            sLogger.info("Etc dir path: " + mEtcDirPath);
        } catch (QJLauncherException e) {
            //Delete potentially faulty resources
            if (mAppConfigDescriptor != null) {
                Path entryDirPath = cacheDirPath.resolve(QJDescriptorType.APP_CONFIG.name()).resolve(mAppConfigDescriptor.getLocalId());
                // Deletion is deferred until the JVM exits.
                QJLauncherToolkit.deleteDirOnExit(entryDirPath.toFile());
            }
            if (mJreDescriptor != null) {
                Path entryDirPath = cacheDirPath.resolve(QJDescriptorType.JAVA_RUNTIME.name()).resolve(mJreDescriptor.getLocalId());
                QJLauncherToolkit.deleteDirOnExit(entryDirPath.toFile());
            }
            if (mRuntimeDescriptor != null) {
                Path entryDirPath = cacheDirPath.resolve(QJDescriptorType.GALRAVO_RUNTIME.name()).resolve(mRuntimeDescriptor.getLocalId());
                QJLauncherToolkit.deleteDirOnExit(entryDirPath.toFile());
            }
            throw new QJLauncherException(e);
        }

    }

    @Override
    public Path getBinDir() {
        // mkdirs creates any missing parents, so the returned folder exists.
        mBinDirPath.toFile().mkdirs();
        return mBinDirPath;
    }

    @Override
    protected Path getLocalJRE() {
        // The JRE lies under its entry's resources folder, because every zip is extracted there.
        return mJrePath != null ? mJrePath.resolve("resources") : QJLauncherToolkit.getWorkingDir().resolve("bin").resolve("jre");
    }

    @Override
    public QJLauncherWorkspace getWorkspace() throws QJLauncherException {

        // The workspace is built from the app config entry's local id and download URL, plus the
        // bin and etc paths.
        QJLauncherWorkspace workspace = new QJLauncherWorkspace(mAppConfigDescriptor.getLocalId(), mAppConfigDescriptor.getDownloadUrl(), mBinDirPath, mEtcDirPath);
        sLogger.info("Created workspace file: " + workspace.getWorkspaceFilePath());
        return workspace;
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
        sLogger.info("Using default main jar: " + DEFAULT_LIB_QTHIN_CLIENT_JAR);
        return DEFAULT_LIB_QTHIN_CLIENT_JAR;
    }

    @Override
    public String getExeFileName() {
        return mShortcut.getExeFileName();
    }

    /**
     * Scans the type's entries. Entries without a descriptor are skipped, an unreadable descriptor
     * deletes its entry, and a URL mismatch moves on. The first URL match is returned,
     * re-extracted, if its zip exists and its digest equals resourceSha256 as an exact string.
     * Otherwise that entry is deleted and the scan stops. A new entry then gets its descriptor
     * written first, then the download, the digest check and the extraction. If the check throws,
     * the new entry stays on disk. The next lookup matches its URL, fails the digest and deletes
     * it.
     */
    private QJCachedDescriptor lookupCachedResource(QJDescriptorType descriptorType, String resourceDownloadUrl, String resourceSha256) throws QJLauncherException {

        Path subDirPath = mSubDirPathsByDescriptorType.get(descriptorType);

        for (File cacheDir : QJLauncherToolkit.list(subDirPath, false, true)) {
            Path cachedDescriptorPath = Paths.get(cacheDir.toPath().toString(), CACHED_DESCRIPTOR);
            if (!Files.exists(cachedDescriptorPath)) {
                continue;
            }
            QGalravoSplash.updateAndShowLoadingStep(String.format("- Verifying %s: Validating cached file...", descriptorType.getDisplayName()));
            QJCachedDescriptor cachedDescriptor = null;
            try {
                cachedDescriptor = QJLauncherToolkit.readJson(cachedDescriptorPath, QJCachedDescriptor.class);
            } catch (QJLauncherException e) {
                QJLauncherToolkit.deleteFileOrDir(cacheDir);
                continue;
            }
            if (!cachedDescriptor.getDownloadUrl().equals(resourceDownloadUrl)) {
                continue;
            }
            Path cachedResourceZipPath = Paths.get(cacheDir.toPath().toString(), descriptorType + ".zip");
            // Cache hits are also extracted again, so the resources folder is rebuilt from the
            // verified zip on each lookup.
            if (Files.exists(cachedResourceZipPath) && QJLauncherToolkit.getSha256(cachedResourceZipPath).equals(resourceSha256)) {
                QGalravoSplash.updateAndShowLoadingStep(String.format("- Verifying %s: Extracting...", descriptorType.getDisplayName()));
                Path cachedResourcePath = Paths.get(cacheDir.toPath().toString(), "resources");
                try {
                    ZipFile cachedResourceZip = new ZipFile(cachedResourceZipPath.toFile());
                    QJLauncherToolkit.unzipTo(cachedResourceZip, cachedResourcePath.toFile());
                } catch (IOException e) {
                    throw new QJLauncherException(e);
                }
                QGalravoSplash.addToAndShowLoadingHistory(String.format("- Verifying %s: OK", descriptorType.getDisplayName()));
                return cachedDescriptor;
            } else {
                QJLauncherToolkit.deleteFileOrDir(cacheDir);
                // break ends the scan at the first failing URL match, so later folders are not
                // checked and a fresh entry is created below.
                break;
            }
        }

        // The id is a random long in hex. For example 255 gives "ff", and negative values give 16
        // digits.
        String localId = Long.toHexString(new Random().nextLong());

        Path cacheDirPath = Paths.get(subDirPath.toString(), localId);
        Path cachedDescriptorPath = Paths.get(cacheDirPath.toString(), CACHED_DESCRIPTOR);
        Path cachedResourceZipPath = Paths.get(cacheDirPath.toString(), descriptorType + ".zip");
        Path cachedResourcePath = Paths.get(cacheDirPath.toString(), "resources");

        QJCachedDescriptor cachedDescriptor = new QJCachedDescriptor();
        cachedDescriptor.setLocalId(localId);
        cachedDescriptor.setDownloadUrl(resourceDownloadUrl);
        sLogger.info("Writing cached Descriptor " + cachedDescriptor + " to " + cachedResourceZipPath);
        // The descriptor is written before the download, so a partly fetched entry is still found
        // by URL and cleaned up later.
        QJLauncherToolkit.writeJsonToDisk(cachedDescriptor, cachedDescriptorPath);
        QGalravoSplash.updateAndShowLoadingStep(String.format("- Verifying %s: Downloading...", descriptorType.getDisplayName()));
        sLogger.info("Downloading resources zip to: " + cachedResourceZipPath);
        mDownloadToolkit.writeUrlToFile(resourceDownloadUrl, cachedResourceZipPath.toFile());
        // A mismatch throws a checked QJLauncherException, which the constructor's catch handles.
        if (!QJLauncherToolkit.getSha256(cachedResourceZipPath).equals(resourceSha256)) {
            throw new QJLauncherException("Downloaded resource from url " + resourceDownloadUrl + " does not match the digest " + resourceSha256 + " in the descriptor");

        }
        try {
            QGalravoSplash.updateAndShowLoadingStep(String.format("- Verifying %s: Extracting...", descriptorType.getDisplayName()));
            ZipFile cachedResourceZip = new ZipFile(cachedResourceZipPath.toFile());
            QJLauncherToolkit.unzipTo(cachedResourceZip, cachedResourcePath.toFile());
            QGalravoSplash.addToAndShowLoadingHistory(String.format("- Verifying %s: OK", descriptorType.getDisplayName()));
            return cachedDescriptor;

        } catch (IOException e) {
            throw new QJLauncherException(e);
        }
    }
}
