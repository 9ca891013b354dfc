/*
 * Base for the cache layouts the launcher can start from. Subclasses supply the bin directory,
 * main jar, executable name, argument lists and a local JRE, while this class chooses the JRE and
 * checks the signed jars. getJreRootDir prefers the GALRAVO_JRE environment variable, which
 * QJLauncher also sets on the process it starts. validateQRuntimeJarFiles either skips checking
 * after an explicit Yes under the development property, or validates every jar and schedules the
 * cache entry for deletion when validation fails.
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

public abstract class QJLauncherCache
{
    private final static Logger sLogger = LoggerFactory.getLogger(QJLauncherCache.class);

    public final static String SINGLE_CACHE_PATH = "GALRAVO_SINGLE_DISTRIBUTION";

    public abstract Path getBinDir();

    public abstract QJLauncherWorkspace getWorkspace() throws QJLauncherException;

    public abstract Collection<? extends String> getAppArgs();

    public abstract boolean isWorkspaceVersion();

    public abstract Collection<? extends String> getJvmArgs();

    public abstract String getMainJarPath();

    public abstract String getExeFileName();

    public Path getJreRootDir()
    {
        String galravoJre = System.getenv("GALRAVO_JRE");
        // An environment value, when present, wins over the subclass JRE and is used as given,
        // without checking that the path exists.
        if (galravoJre != null) {
            return Paths.get(galravoJre);
        } else {
            return getLocalJRE();
        }
    }

    /**
     * Fallback used only when GALRAVO_JRE is unset.
     */
    protected abstract Path getLocalJRE();

    protected void validateQRuntimeJarFiles(Path resourcesDirPath)
            throws QJLauncherException
    {
        sLogger.info("Validating Galravo runtime jar files in: " + resourcesDirPath);
        // disabling jar validation must be confirmed by the user
        if (QJLauncherJarValidator.DISABLE_JAR_VALIDATION) {
            sLogger.warn("Jar file validation is disabled; prompting user for confirmation");
            int userOption = JOptionPane.showConfirmDialog(null, "Disabling jar file validation using -Dqjlauncher.dev.disableJarValidation=true\n" +
                            "is for QJLauncher development only and should NEVER be used in production.\n" +
                            "Do you want to allow the execution of unsigned, potentially malicious code?",
                    "QJLauncher warning",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE);
            // Only Yes skips the check; No or closing the dialog falls through to normal
            // validation.
            if (JOptionPane.YES_OPTION == userOption) {
                sLogger.warn("User confirmed; skipping jar file validation");
                return;
            } else {
                sLogger.info("User did not confirm; will proceed with jar file validation");
            }
        }
        Set<String> jarSignerNames;
        // Throws an exception if any file is unsigned
        try {
            jarSignerNames = QJLauncherJarValidator.validateAllJarFiles(resourcesDirPath);
        } catch (RuntimeException e) {
            sLogger.error("Vdalidation failed; will delete cache entry path on exit: " + resourcesDirPath.getParent());
            // Schedules the parent of the resources directory, the whole cache entry, for deletion
            // when the JVM exits, then rethrows the same exception unchanged.
            QJLauncherToolkit.deleteDirOnExit(resourcesDirPath.getParent().toFile());
            throw e;
        }
        // Prints all unique code signers
        sLogger.info("Jar files code signers:");
        for (String name : jarSignerNames) {
            sLogger.info("    " + name);
        }
    }
}
