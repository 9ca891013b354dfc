/*
 * Base for version-1 caches. Subclasses get one step that downloads a resource zip into a given
 * folder, checks its SHA-256 against the descriptor, and unpacks it into resources. The download
 * toolkit is shared with subclasses.
 */
package com.galravo.qjlauncher.launcher.v1;

import com.galravo.qjlauncher.common.QJDownloadToolkit;
import com.galravo.qjlauncher.common.QJLauncherException;
import com.galravo.qjlauncher.common.QJLauncherToolkit;
import com.galravo.qjlauncher.common.v1.QJDescriptor;
import com.galravo.qjlauncher.common.v1.QJDescriptorType;
import com.galravo.qjlauncher.launcher.QJLauncherCache;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.zip.ZipUtil;

abstract public class QJLauncherCacheV1 extends QJLauncherCache {

    private static final Logger sLogger = LoggerFactory.getLogger(QJLauncherCacheV1.class);
    /**
     * Built without JVM args and shared by every download that subclasses make.
     */
    protected final QJDownloadToolkit mDownloadToolkit = new QJDownloadToolkit();

    /**
     * Fetches downloadUrl into dirPath, naming the zip after the descriptor type, for example
     * GALRAVO_RUNTIME.zip. On a digest mismatch, dirPath is marked for deletion at exit and a
     * RuntimeException carrying both digests is thrown. Otherwise the zip is unpacked to
     * dirPath/resources.
     */
    protected void downloadResource(String downloadUrl, QJDescriptor cachedDescriptor, Path dirPath) throws QJLauncherException {

        sLogger.info("Downloading resources zip from: " + cachedDescriptor.getResourcesZipUrl());
        String resourcesZipFileName = (cachedDescriptor.getDescriptorType() + ".zip");
        Path resourcesZipPath = Paths.get(dirPath.toString(), resourcesZipFileName);
        sLogger.info("Downloading resources zip to: " + resourcesZipPath);
        mDownloadToolkit.writeUrlToFile(downloadUrl, resourcesZipPath.toFile());
        String downloadedZipDigest = QJLauncherToolkit.getSha256(resourcesZipPath);
        sLogger.info("Calculated resources zip digest: " + downloadedZipDigest);
        String expectedZipDigest = cachedDescriptor.getResourcesZipSha256();
        sLogger.info("Expected resources zip digest: " + expectedZipDigest);
        if (!downloadedZipDigest.equals(expectedZipDigest)) {
            sLogger.error("Calculated digest does not match descriptor digest");
            sLogger.info("Will delete cache entry path on exit: " + resourcesZipPath.getParent());
            // The zip's parent is dirPath itself, so the whole entry folder is removed at exit,
            // not just the zip.
            QJLauncherToolkit.deleteDirOnExit(resourcesZipPath.getParent().toFile());
            throw new RuntimeException("The locally calculated digest:"
                    + "\n" + downloadedZipDigest
                    + "\n" + "of the resources zip file downloaded from:"
                    + "\n" + cachedDescriptor.getResourcesZipUrl()
                    + "\n" + "does not match the expected digest:"
                    + "\n" + expectedZipDigest
                    + "\n" + "declared in the descriptor at:"
                    + "\n" + downloadUrl
            );
        }

        Path resourcesDirPath = Paths.get(dirPath.toString(), "resources");
        sLogger.info("Unpacking resources to: " + resourcesDirPath);
        ZipUtil.unpack(resourcesZipPath.toFile(), resourcesDirPath.toFile());

        // The descriptor type is a string here, so it is compared with the enum constant's name.
        // Only runtime resources get the jar check.
        if (cachedDescriptor.getDescriptorType().equals(QJDescriptorType.GALRAVO_RUNTIME.name())) {
            validateQRuntimeJarFiles(resourcesDirPath);
        }
    }
}
