/*
 * Checks that every entry other than a signature file, in all jar files under a directory, carries
 * a certificate, and gathers the signers' subject names. validateAllJarFiles walks the whole tree
 * and calls validateJarFile on each file whose name ends in .jar. The first failure ends the walk
 * and reaches the caller as a RuntimeException. Signer names come back sorted in unmodifiable
 * sets. Checking can be skipped only through the system property read once at class load, which
 * QJLauncherCache pairs with a user prompt.
 */
package com.galravo.qjlauncher.launcher;

import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates that all entries in all jar files in a directory are signed
 */
public class QJLauncherJarValidator
{
    private final static Logger sLogger = LoggerFactory.getLogger(QJLauncherJarValidator.class);

    public static final String PROPERTY_NAME_DISABLE_JAR_VALIDATION = "qjlauncher.dev.disableJarValidation";
    /**
     * Boolean.valueOf gives true only for the text true, in any case, and gives false when the
     * property is unset. The value is read once when the class loads, so later changes to the
     * property have no effect.
     */
    public final static Boolean DISABLE_JAR_VALIDATION = Boolean.valueOf(System.getProperty(PROPERTY_NAME_DISABLE_JAR_VALIDATION));

    /**
     * Validates that all files are signed
     *
     * @param dirPath root dir containing .jar files
     * @return code signers
     */
    public static Set<String> validateAllJarFiles(Path dirPath)
    {
        sLogger.info("Validating all jar files in: " + dirPath);
        final TreeSet<String> allSignerNames = new TreeSet<>();
        try {
            Files.walkFileTree(dirPath, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    // The suffix check is case sensitive, so a file ending in .JAR is not checked.
                    // A tree with no jars gives an empty set without error.
                    if (file.toString().endsWith(".jar")) {
                        Set<String> signerNames = validateJarFile(file);
                        allSignerNames.addAll(signerNames);
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (Exception e) {
            // A RuntimeException thrown by validateJarFile inside visitFile also lands here, so
            // the caller sees it wrapped a second time.
            throw new RuntimeException("Failed to validate jar files: " + e, e);
        }
        return Collections.unmodifiableSet(allSignerNames);
    }

    /**
     * Validates that all entries in a jar file are signed
     *
     * @param jarPath path to the jar file
     * @return code signers
     */
    public static Set<String> validateJarFile(Path jarPath)
    {
        sLogger.info("Validating jar file: " + jarPath);
        final TreeSet<String> allSignerNames = new TreeSet<>();
        try (JarFile jarFile = new JarFile(jarPath.toFile())) {
            // Ensure ALL entries are signed
            Enumeration<JarEntry> allJarEntries = jarFile.entries();
            while (allJarEntries.hasMoreElements()) {
                JarEntry jarEntry = allJarEntries.nextElement();
                // Skip directories
                if(jarEntry.isDirectory()){
                    continue;
                }
                // Skip the signature files in META-INF
                String upperCaseEntryName = jarEntry.getName().toUpperCase();
                // Only .SF, .RSA and .DSA files under META-INF are exempt; other META-INF entries
                // must still be signed.
                if (upperCaseEntryName.startsWith("META-INF/")) {
                    if (upperCaseEntryName.endsWith(".SF") ||
                            upperCaseEntryName.endsWith(".RSA") ||
                            upperCaseEntryName.endsWith(".DSA")) {
                        continue;
                    }
                }
                // The entry must be read fully before its certificates are available
                IOUtils.copy(jarFile.getInputStream(jarEntry), NullOutputStream.INSTANCE);

                // Only the first certificate of each entry supplies the signer name, which is the
                // subject's X.500 name string.
                Certificate[] certificates = jarEntry.getCertificates();
                if (certificates == null || certificates.length == 0) {
                    // One unsigned entry fails the whole jar; it is caught below, logged, and
                    // rethrown with the jar path.
                    throw new RuntimeException("Unsigned resource: " + jarEntry);
                } else {
                    X509Certificate x509Certificate = (X509Certificate) certificates[0];
                    String signerName = x509Certificate.getSubjectX500Principal().getName();
                    allSignerNames.add(signerName);
                }
            }
        } catch (Exception e) {
            sLogger.error("Jar file validation failed: " + e, e);
            throw new RuntimeException("Failed to validate jar file \"" + jarPath + "\": " + e, e);
        }
        return Collections.unmodifiableSet(allSignerNames);
    }
}
