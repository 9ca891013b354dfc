/*
 * Defines what a launcher cache must supply so that QJLauncher can build a command line: bin
 * directory, executable name or main jar, JVM and app arguments, and workspace details. Subclasses
 * implement all of these. This class decides the JRE itself, preferring the GALRAVO_JRE
 * environment variable over the subclass's local JRE. It also gives subclasses a jar signature
 * check, which in development mode may be skipped after the user confirms. Otherwise it validates
 * every jar and schedules the cache entry for deletion when validation fails.
 */
package com.galravo.qjlauncher.launcher;

import com.galravo.qjlauncher.common.QJLauncherException;
import com.galravo.qjlauncher.common.QJLauncherToolkit;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Set;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class QJLauncherCache {
    private static final Logger sLogger = LoggerFactory.getLogger(QJLauncherCache.class);

    public static final String SINGLE_CACHE_PATH = "GALRAVO_SINGLE_DISTRIBUTION";

    public static final String QJRE_ZIP = "QJRE.zip";
    public abstract Path getBinDir();

    public abstract QJLauncherWorkspace getWorkspace() throws QJLauncherException;

    public abstract Collection<? extends String> getAppArgs();

    public abstract boolean isWorkspaceVersion();

    public abstract Collection<? extends String> getJvmArgs();

    public abstract String getMainJarPath();

    public abstract String getExeFileName();

    /**
     * Any non-null GALRAVO_JRE value is used as given, with no check that a JRE exists there.
     */
    public Path getJreRootDir() {
        String galravoJre = System.getenv("GALRAVO_JRE");
        if (galravoJre != null) {
            return Paths.get(galravoJre);
        }
        return getLocalJRE();
    }

    /**
     * Subclasses supply their own JRE location, which is used only when GALRAVO_JRE is unset.
     */
    protected abstract Path getLocalJRE();

    /*
     * Validates the signatures of all jar files in the given directory and logs their code signers.
     * If the validation fails, the parent cache entry is deleted on exit.
     */
    protected void validateQRuntimeJarFiles(Path resourcesDirPath) throws QJLauncherException {
        sLogger.info("Validating Galravo runtime jar files in: " + resourcesDirPath);

        // In development mode only a Yes answer skips validation; No or closing the dialog falls
        // through to the normal check.
        if (QJLauncherJarValidator.DISABLE_JAR_VALIDATION) {
            sLogger.warn("Jar file validation is disabled; prompting user for confirmation");
            int userOption = JOptionPane.showConfirmDialog(null,
                    "Disabling jar file validation using -Dqjlauncher.dev.disableJarValidation=true\n" +
                            "is for QJLauncher development only and should NEVER be used in production.\n" +
                            "Do you want to allow the execution of unsigned, potentially malicious code?",
                    "QJLauncher warning", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

            if (JOptionPane.YES_OPTION == userOption) {
                sLogger.warn("User confirmed; skipping jar file validation");
                return;
            }
            sLogger.info("User did not confirm; will proceed with jar file validation");
        }

        Set<String> jarSignerNames;
        try {
            // Returns the names of the code signers; a validation failure arrives as a
            // RuntimeException.
            jarSignerNames = QJLauncherJarValidator.validateAllJarFiles(resourcesDirPath);
        } catch (RuntimeException e) {
            // Delete the files if the validation failed
            sLogger.error("Validation failed; will delete cache entry path on exit: " + resourcesDirPath.getParent());
            // The parent of the resources directory is treated as the cache entry. Deletion waits
            // until JVM exit, and the same exception is rethrown so the caller still fails.
            QJLauncherToolkit.deleteDirOnExit(resourcesDirPath.getParent().toFile());
            throw e;
        }

        sLogger.info("Jar files code signers:");
        for (String name : jarSignerNames) {
            sLogger.info("    " + name);
        }
    }

}
