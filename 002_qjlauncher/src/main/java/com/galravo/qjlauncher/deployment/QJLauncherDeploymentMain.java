/*
 * Builds a web-server distribution directory for the launcher from command-line options. main
 * parses the options, finds the workspace etc, contrib and bin directories, then copies (or, when
 * the source and target directories are the same, only checks) the runtime zip and setup exe, and
 * may zip the JRE. For each thin client properties file it packs an app config zip and writes a
 * JSON descriptor that names the zips and their SHA-256 hashes. It then writes index.html from a
 * template. The hashes are read from files already in the target directory, so the copy and pack
 * steps must run before the descriptors are written. The optional MSI and distribution files are
 * added last, and errors from those two steps are ignored.
 */
package com.galravo.qjlauncher.deployment;

import com.fasterxml.jackson.databind.JsonNode;
import com.galravo.qjlauncher.common.QJLauncherException;
import com.galravo.qjlauncher.common.QJLauncherToolkit;
import com.galravo.qjlauncher.common.v2.QJDescriptor;
import com.galravo.qjlauncher.deployment.model.v1.QJDescriptorDistribution;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.zeroturnaround.zip.ZipUtil;

public class QJLauncherDeploymentMain {

    /**
     * File names looked up in the source directory (contrib/QJLauncher) and copied or checked in
     * the target directory. The exe is required; the MSI is optional.
     */
    private static final String DISTRIBUTION_ZIP = "QJLauncherDistribution.zip";
    private static final String DISTRIBUTION_JSON = "QJLauncherDistribution.json";
    private static final String QJLAUNCHER_SETUP_EXE = "QJLauncherSetup.exe";
    private static final String QJLAUNCHER_SETUP_MSI = "QJLauncherSetup.msi";

    /**
     * QRuntime.json is only read for the version. QRuntime.zip is copied and hashed into each
     * descriptor. QJRE.zip exists only when the JRE is packed, or when it is already in the target
     * directory.
     */
    private static final String QRUNTIME_JSON = "QRuntime.json";
    private static final String QRUNTIME_ZIP = "QRuntime.zip";
    private static final String QJRE_ZIP = "QJRE.zip";

    /**
     * Option names, given on the command line as "/name=value", or "/packjre" with no value. The
     * same set is passed to argsAsMap as the accepted keys.
     */
    private static final String ARG_KEY_WORKSPACE_FILE = "workspacefile";
    private static final String ARG_KEY_INSTALL_DIR = "install.dir";
    private static final String ARG_KEY_BASE_URL = "base.url";
    private static final String ARG_KEY_UPGRADE_URL = "upgrade.url";
    private static final String ARG_KEY_DIST_DIR = "dist.dir";
    private static final String ARG_KEY_TC_PROPERTIES = "tc.properties";
    private static final String ARG_KEY_PACK_JRE = "packjre";

    static {
        // Runs before main, so the SLF4J simple logger writes to standard output at warn level
        // unless these were already set.
        setSlf4jSimpleLoggerProperty("logFile", "System.out");
        setSlf4jSimpleLoggerProperty("defaultLogLevel", "warn");
    }

    /**
     * Sets the property only when it is absent, so a -D value given when the JVM starts takes
     * precedence over these defaults.
     */
    private static void setSlf4jSimpleLoggerProperty(String key, String value) {
        String property = "org.slf4j.simpleLogger." + key;
        if (System.getProperty(property) == null) {
            System.setProperty(property, value);
        }
    }

    /**
     * Exit codes: 0 for help or when the user declines to empty the target directory, -1 for
     * option errors and failed deployments. An IOException from emptying or creating the target
     * directory propagates out of main and is not reported as a failed deployment.
     */
    public static void main(String[] args) throws IOException {

        // Check for help
        if (args.length == 1) {
            // Help is recognised only when it is the sole argument, matched without regard to
            // case. For example "/HELP" matches, but "/help /packjre" goes on to normal parsing.
            String arg = args[0].toLowerCase();
            for(String helpArg : new String[] {"/help", "-help", "--help", "/h", "-h", "/?", "-?"}) {
                if(helpArg.equals(arg)) {
                    printUsageAndExit(null, 0); // always exits
                    // printUsageAndExit calls System.exit, which does not return, so this throw
                    // only marks the branch as terminal.
                    throw new IllegalStateException(); // should never reach here
                }
            }
        }

        // Parse command line arguments
        Map<String, String> argsMap;
        // These two start as null because they are read after the try block, in the deployed
        // branch. The compiler cannot prove that they were assigned there.
        Path srcDirPath = null;
        Path distDirPath = null;
        String targetBaseUrlArg;
        String targetUpgradeUrlArg;
        String galravoVersion;
        boolean packJre;
        List<String> qjlauncherFileNames;
        // Set to false only by a QJLauncherException in the main build. That choice decides
        // between adding the optional files and exiting with -1.
        boolean deployed = true;
        try {
            // Any RuntimeException from parsing, for example an option outside this set, is shown
            // above the usage text and ends the run with -1.
            argsMap = QJLauncherToolkit.argsAsMap(args,
                    new HashSet<>(Arrays.asList(ARG_KEY_WORKSPACE_FILE, ARG_KEY_INSTALL_DIR, ARG_KEY_BASE_URL, ARG_KEY_UPGRADE_URL,
                            ARG_KEY_DIST_DIR, ARG_KEY_TC_PROPERTIES, ARG_KEY_PACK_JRE)
                    ));
        } catch (RuntimeException e) {
            printUsageAndExit(e.getMessage(), -1); // always exits
            throw new IllegalStateException(); // should never reach here
        }

        // Any QJLauncherException from the steps below skips the rest of them, prints one failure
        // line and leads to exit code -1.
        try {

            // Parse optional argument 'workspacefile'
            Path workspaceFilePath = parseOptionWithArgumentOrExit(argsMap, ARG_KEY_WORKSPACE_FILE, true, false)
                    .map(Paths::get)
                    .orElseGet(() -> QJLauncherToolkit.getWorkingDir().resolve("default.qworkspace"));

            // Parse argument 'installDir'
            Path installDirPath = parseOptionWithArgumentOrExit(argsMap, ARG_KEY_INSTALL_DIR, false, false)
                    .map(Paths::get)
                    .orElse(null);

            //Set workspace paths
            Path workspaceEtcPath = getSubWorkspacePath(workspaceFilePath, installDirPath, "etc");
            // Each call resolves and prints one path. When a workspace file exists, it is read
            // again on every call.
            Path workspaceContribPath = getSubWorkspacePath(workspaceFilePath, installDirPath, "contrib");
            Path workspaceBinPath = getSubWorkspacePath(workspaceFilePath, installDirPath, "bin");

            // Parse argument 'distDirPath'
            srcDirPath = workspaceContribPath.resolve("QJLauncher");
            // The lambda below can only capture an effectively final variable, and srcDirPath is
            // assigned twice, so it gets a copy.
            Path finalSrcDirPath = srcDirPath;
            // With no dist.dir, the target is the source directory itself, which must already be a
            // directory. isSameDir then returns true, and every copy step below only checks that
            // its file exists.
            distDirPath = parseOptionWithArgumentOrExit(argsMap, ARG_KEY_DIST_DIR, true, false)
                    .map(Paths::get)
                    .orElseGet(() -> {
                        System.out.println("Option " + ARG_KEY_DIST_DIR + " argument set to default value: " + finalSrcDirPath);
                        File distDir = finalSrcDirPath.toFile();
                        if (!distDir.exists() || !distDir.isDirectory()) {
                            // printUsageAndExit never returns, so the return below is reached only
                            // for a valid directory.
                            printUsageAndExit("Option " + ARG_KEY_DIST_DIR + " argument does not point to a valid directory.", -1); // always exits
                        }
                        return finalSrcDirPath;
                    });
            System.out.println("Generating distribution in directory: " + distDirPath);

            // Parse mandatory argument 'targetBaseUrlArg'
            targetBaseUrlArg = normalizeUrl(parseOptionWithArgumentOrExit(argsMap, ARG_KEY_BASE_URL, false, true).get());
            System.out.println("Generating distribution for base URL: " + targetBaseUrlArg);

            // Parse optional argument 'targetUpgradeUrlArg'
            targetUpgradeUrlArg = parseOptionWithArgumentOrExit(argsMap, ARG_KEY_UPGRADE_URL, true, false)
                    .orElse(targetBaseUrlArg + "index.html");
            System.out.println("Generating distribution for upgrade URL: " + targetUpgradeUrlArg);

            // Parse argument 'packJre'
            packJre = parseOptionWithoutArgumentOrExit(argsMap, ARG_KEY_PACK_JRE);

            // Parse argument 'tcProperties'
            String tcPropertiesFile = parseOptionWithArgumentOrExit(argsMap, "tc.properties", true, false).orElse(null);

            //Create distribution directory if required
            if (!isSameDir(srcDirPath, distDirPath)) {
                // isSameDir is false when the target does not exist yet, so a new target directory
                // is created here. A non-empty target is emptied only after the user confirms.
                createDistDir(distDirPath);
            }

            //Get the galravo version
            galravoVersion = getGalravoVersionFromQRuntime(srcDirPath);

            //Copy QRuntime.zip
            copyQRuntimeZip(srcDirPath, distDirPath);

            //Copy QJLauncherSetup.exe
            copyQJLauncherSetupExe(srcDirPath, distDirPath);

            // Pack JRE
            if (packJre) {
                // The JRE zip is written into the target before the descriptor loop, because each
                // descriptor adds the JRE entry only if this file exists in the target at that
                // point.
                Path packedJrePath = distDirPath.resolve(QJRE_ZIP);
                Path sourceDir = workspaceBinPath.resolve("jre");
                System.out.println("\nCreating QJRE zip file " + packedJrePath + ", based on the JRE of: " + sourceDir);
                // The source is the jre folder under the workspace bin path.
                QJLauncherToolkit.zipTo(sourceDir, packedJrePath);
            }

            // Holds one descriptor name per properties file, in processing order. The index page
            // lists them in this same order.
            qjlauncherFileNames = new ArrayList<>();
            //Find thin client properties files
            ArrayList<File> allThinClientPropertiesFiles = collectThinClientPropertyFiles(tcPropertiesFile, workspaceEtcPath);

            // With an empty list, no descriptors are written and the index page gets an empty list
            // section.
            for (File file : allThinClientPropertiesFiles) {
                Path thinClientPropertiesPath = file.toPath();

                // Each file gives one "<name>.zip" and one "<name>.qjlauncher" in the target.
                System.out.println("\nCreating app config for: " + thinClientPropertiesPath.getFileName());

                //Get the thin client name and build the qjlauncher name
                String thinClientName = thinClientPropertiesPath.getFileName().toString().replace(".properties", "");

                //Add the qjlauncher name
                qjlauncherFileNames.add(thinClientName + ".qjlauncher");

                //Create app config resource zip
                createAppConfigZip(workspaceEtcPath, distDirPath, thinClientPropertiesPath, thinClientName);

                //Write qjlauncher descriptor for this file
                writeQJLauncherDescriptorSingle(distDirPath, galravoVersion, thinClientName, targetBaseUrlArg, targetUpgradeUrlArg);
            }

            //Write appconfig index file
            writeHtmlFile(srcDirPath, distDirPath, qjlauncherFileNames);

        } catch (QJLauncherException e) {
            // Stops the optional MSI and distribution steps from running after a failed build.
            deployed = false;
            System.out.println("Failed to create deployment: " + e.getMessage());
        }

        // Each optional step fails on its own, so a missing MSI does not stop the distribution
        // files from being added.
        if(deployed) {
            try {
                //Copy QJLauncherSetup.msi
                copyQJLauncherSetupMsi(srcDirPath, distDirPath);
            } catch (QJLauncherException e) {
                // Missing dependencies are not fatal
            }
            try {
                //Copy QJLauncherDistribution.zip and QJLauncherDistribution.json
                copyQJLauncherDistribution(srcDirPath, distDirPath);

            } catch (QJLauncherException e) {
                // Missing dependencies are not fatal
            }
            System.out.println("\nDone.");
        } else {
            // Ends the run with -1 after the failure message was printed in the catch block.
            System.exit(-1);
        }
    }

    private static String normalizeUrl(String url) {
        return url + (url.endsWith("/") ? "" : "/");
    }

    /**
     * The template is split on the marker into three parts: a head, a block repeated once per file
     * name, and a tail. It needs the marker at least twice, or indexing the parts fails with
     * ArrayIndexOutOfBoundsException. Worked example: "A<m>B %QJLAUNCHER_FILE_NAME%;<m>C" with
     * names [x, y] gives "AB x;B y;C".
     */
    private static void writeHtmlFile(Path srcDirPath, Path distDirPath, List<String> qjlauncherFileNames) throws QJLauncherException {
        String indexHtmlTemplate = QJLauncherToolkit.readFileToString(srcDirPath.resolve("index-template.html"));

        // The marker text is plain, with no regex metacharacters, so split treats it as a literal
        // string.
        String[] indexHtmlTokens = indexHtmlTemplate.split("<!-- %FOR_EACH_QJLAUNCHER_FILE% -->");
        String indexHtml = indexHtmlTokens[0];
        StringBuilder qjlaunchersBuilder = new StringBuilder();
        for (String qjlauncherFileName : qjlauncherFileNames) {
            qjlaunchersBuilder.append(indexHtmlTokens[1].replace("%QJLAUNCHER_FILE_NAME%", qjlauncherFileName));
        }
        indexHtml += qjlaunchersBuilder.toString();
        indexHtml += indexHtmlTokens[2];
        Path indexHtmlPath = distDirPath.resolve("index.html");
        System.out.println();
        System.out.println("Writing index page: " + indexHtmlPath);
        QJLauncherToolkit.writeStringToFile(indexHtml, indexHtmlPath);
    }

    /**
     * An existing path that is not a directory throws an unchecked IllegalStateException, which
     * the deployment catch block does not handle. A non-empty directory is deleted as a whole
     * after a yes answer. A no answer ends the program with code 0.
     */
    private static File createDistDir(Path distDirPath) throws IOException, QJLauncherException {
        File distDir = distDirPath.toFile();
        if (distDir.exists() && !distDir.isDirectory()) {
            throw new IllegalStateException();
        }
        if (!QJLauncherToolkit.list(distDirPath, true, true).isEmpty()) {
            System.out.println("The distribution directory is not empty: " + distDirPath);
            if (QJLauncherToolkit.requestYesNo("Do you want to delete the directory (Y/N)? ")) {
                FileUtils.deleteDirectory(distDir);
            } else {
                System.exit(0);
            }
        }
        // Recreates the directory after deletion, or creates it together with any missing parent
        // directories.
        distDir.mkdirs();
        return distDir;
    }

    /**
     * Order of precedence: an explicit key entry in the workspace file, then the key under the
     * workspace root (the "root" entry, or else the workspace file's folder), then the install dir
     * if it exists, then the working directory. Example: /ws/default.qworkspace with neither entry
     * gives /ws/etc for key "etc".
     */
    private static Path getSubWorkspacePath(Path workspaceFilePath, Path installDirPath, String key) throws QJLauncherException {
        Path keyPath;

        if (workspaceFilePath.toFile().isFile()) {
            Map<String, String> workspaceFileMappings = QJLauncherToolkit.readWorkspaceFileMappings(workspaceFilePath);
            Path workspaceRootPath = workspaceFileMappings.containsKey("root") ? Paths.get(workspaceFileMappings.get("root")) : workspaceFilePath.getParent();
            keyPath = workspaceFileMappings.containsKey(key) ? Paths.get(workspaceFileMappings.get(key)) : workspaceRootPath.resolve(key);
        } else if (installDirPath != null && installDirPath.toFile().exists()) {
            keyPath = installDirPath.resolve(key);
        } else {
            keyPath = QJLauncherToolkit.getWorkingDir().resolve(key);
        }
        System.out.println(key + " is set to path " + keyPath);
        return keyPath;
    }

    /**
     * Stages files in a temporary folder named after the thin client inside the target directory,
     * packs it into "<name>.zip" and deletes the folder. The packed properties are always renamed
     * QThinClient.properties, whatever the source file is called. Certificates and Ciphers are
     * included only if they exist in the workspace etc folder.
     */
    private static void createAppConfigZip(Path workspaceEtcPath, Path distDirPath, Path thinClientPropertiesPath, String thinClientName) throws QJLauncherException {
        //Specify resources zip and resources zip etc directories
        Path resourcesZipDirPath = distDirPath.resolve(thinClientName);
        Path resourcesZipEtcDirPath = resourcesZipDirPath.resolve("etc");

        //Make them
        resourcesZipEtcDirPath.toFile().mkdirs();

        //Copy thin client properties to etc path
        QJLauncherToolkit.copyFileToFile(thinClientPropertiesPath.toFile(), resourcesZipEtcDirPath.resolve("QThinClient.properties").toFile());

        //Copy the certificates  (without the private keys)
        File srcCertsDir = workspaceEtcPath.resolve("certificates").toFile();
        // When there is no certificates folder, the zip has no certificates entry at all.
        if (srcCertsDir.exists()) {

            Path resourcesZipCertsPath = resourcesZipEtcDirPath.resolve("certificates");
            QJLauncherToolkit.copyDir(srcCertsDir, resourcesZipCertsPath.toFile());

            //For each keystore directory remove the My Certificates dir if it exists
            for (File keyStoreDir : QJLauncherToolkit.list(resourcesZipCertsPath, false, true)) {
                // A "My Certificates" folder is removed from each keystore folder of the copied
                // tree only, not from the workspace. A regular file with that name is left in
                // place.
                File resourcesZipMyCertsDir = keyStoreDir.toPath().resolve("My Certificates").toFile();
                if (resourcesZipMyCertsDir.isDirectory()) {
                    QJLauncherToolkit.deleteFileOrDir(resourcesZipMyCertsDir);
                }
            }
        }

        //Copy the cipher directory
        File srcCiphersDir = workspaceEtcPath.resolve("Ciphers").toFile();
        if (srcCiphersDir.exists()) {
            Path resourcesZipCiphersPath = resourcesZipEtcDirPath.resolve("Ciphers");
            QJLauncherToolkit.copyDir(srcCiphersDir, resourcesZipCiphersPath.toFile());
        }

        //Zip up the resources dir to the dist path
        Path resourcesZipPath = distDirPath.resolve(thinClientName + ".zip");
        System.out.println("Creating app config resources zip: " + resourcesZipPath);
        // Passing false keeps the staging folder's own name out of the zip, so entries begin at
        // "etc/".
        ZipUtil.pack(resourcesZipDirPath.toFile(), resourcesZipPath.toFile(), false);

        //Delete the unzipped directory
        QJLauncherToolkit.deleteFileOrDir(resourcesZipDirPath.toFile());
    }

    /**
     * Fills a SHORTCUT descriptor with fixed JVM arguments, the base URL as download URL, and zip
     * references as bare file names. The file names are not prefixed with the URL. Each hash is
     * computed from the file now in the target directory, so the app config zip and QRuntime.zip
     * must already be there.
     */
    private static void writeQJLauncherDescriptorSingle(Path distDirPath, String galravoVersion, String thinClientName, String downloadUrl, String upgradeUrl) throws QJLauncherException {
        String descriptorName = thinClientName + ".qjlauncher";

        // Create the descriptor
        QJDescriptor descriptor = new QJDescriptor();
        descriptor.setDescriptorVersion("1.4.7");
        descriptor.setDescriptorType("SHORTCUT");
        descriptor.setGalravoVersion(galravoVersion);
        descriptor.setDownloadUrl(downloadUrl);
        descriptor.setUpgradeUrl(upgradeUrl);
        descriptor.setJvmArgs(createDefaultArguments());

        //Add the appconfig resources zip archive
        String appconfigZipFile = thinClientName + ".zip";
        descriptor.setAppConfigZipUrl(appconfigZipFile);
        // The app config zip was just created by createAppConfigZip earlier in the same loop pass,
        // so the hash covers the packed contents.
        descriptor.setAppConfigZipSha256(QJLauncherToolkit.getSha256(distDirPath.resolve(appconfigZipFile)));

        //Add the runtime resources zip archive
        descriptor.setRuntimeZipUrl(QRUNTIME_ZIP);
        descriptor.setRuntimeZipSha256(QJLauncherToolkit.getSha256(distDirPath.resolve(QRUNTIME_ZIP)));

        //Add the JRE resource zip archive if it exists
        if (distDirPath.resolve(QJRE_ZIP).toFile().exists()) {
            descriptor.setJreZipUrl(QJRE_ZIP);
            descriptor.setJreZipSha256(QJLauncherToolkit.getSha256(distDirPath.resolve(QJRE_ZIP)));
        }

        //Write the descriptor
        Path qjlauncherPath = distDirPath.resolve(descriptorName);
        System.out.println("Writing appconfig file: " + qjlauncherPath);
        // The file is named "<thin client name>.qjlauncher", matching the entry added to the index
        // page.
        QJLauncherToolkit.writeJsonToDisk(descriptor, qjlauncherPath);
    }

    /**
     * Copies or checks the distribution zip, then writes the distribution JSON into the target
     * with the zip's hash filled in. When the source and target are the same directory, that JSON
     * is read and overwritten in place. The zip may already be copied when a later step here
     * fails.
     */
    private static void copyQJLauncherDistribution(Path srcDirPath, Path distDirPath) throws QJLauncherException {
        // Copy over either the distribution zip, or just check that it exists
        if (!isSameDir(srcDirPath, distDirPath)) {
            System.out.println("\nAdding QJLauncher distribution zip: " + distDirPath.resolve(DISTRIBUTION_ZIP));
            QJLauncherToolkit.copyFileToDir(srcDirPath.resolve(DISTRIBUTION_ZIP).toFile(), distDirPath.toFile());
        } else {
            Path qjlauncherDistributionZipPath = distDirPath.resolve(DISTRIBUTION_ZIP);
            checkFileExistsOrThrow(qjlauncherDistributionZipPath, "QJLauncher distribution zip");
        }

        // Write the distribution descriptor
        Path descriptorPath = distDirPath.resolve(DISTRIBUTION_JSON);
        QJDescriptorDistribution distribution = QJLauncherToolkit.readJson(srcDirPath.resolve(DISTRIBUTION_JSON), QJDescriptorDistribution.class);
        // The hash is taken from the source zip, which after the copy has the same bytes as the
        // target copy.
        distribution.setResourcesZipSha256(QJLauncherToolkit.getSha256(srcDirPath.resolve(DISTRIBUTION_ZIP)));
        System.out.println("\nAdding QJLauncher distribution descriptor: " + descriptorPath);
        QJLauncherToolkit.writeJsonToDisk(distribution, descriptorPath);

    }

    /**
     * Unlike the MSI, a failure here aborts the whole deployment, because main calls this inside
     * the main try block.
     */
    private static void copyQJLauncherSetupExe(Path srcDirPath, Path distDirPath) throws QJLauncherException {
        if (!isSameDir(srcDirPath, distDirPath)) {
            Path qjlauncherSetupExePath = srcDirPath.resolve(QJLAUNCHER_SETUP_EXE);
            System.out.println("\nAdding QJLauncher setup exe: " + qjlauncherSetupExePath);
            QJLauncherToolkit.copyFileToDir(qjlauncherSetupExePath.toFile(), distDirPath.toFile());
        } else {
            Path qjlauncherSetupExePath = distDirPath.resolve(QJLAUNCHER_SETUP_EXE);
            checkFileExistsOrThrow(qjlauncherSetupExePath, "QJLauncher setup exe");
        }
    }

    /**
     * Same copy-or-check pattern as the exe. main ignores its QJLauncherException, so a missing
     * MSI only leaves it out of the distribution.
     */
    private static void copyQJLauncherSetupMsi(Path srcDirPath, Path distDirPath) throws QJLauncherException {
        if (!isSameDir(srcDirPath, distDirPath)) {
            Path qjlauncherSetupMsiPath = srcDirPath.resolve(QJLAUNCHER_SETUP_MSI);
            System.out.println("\nAdding QJLauncher setup MSI: " + qjlauncherSetupMsiPath);
            QJLauncherToolkit.copyFileToDir(qjlauncherSetupMsiPath.toFile(), distDirPath.toFile());
        } else {
            Path qjlauncherSetupMsiPath = distDirPath.resolve(QJLAUNCHER_SETUP_MSI);
            checkFileExistsOrThrow(qjlauncherSetupMsiPath, "QJLauncher setup MSI");
        }
    }

    /**
     * Checks that the file exists. If not it throws a QJLauncherException.
     *
     * @param path          The path of the file to check.
     * @param filePrintName The name of the file, used when printing
     * @throws QJLauncherException if the file does not exist or is not a regular file
     */
    private static void checkFileExistsOrThrow(Path path, String filePrintName) throws QJLauncherException {
        System.out.println(String.format("\nChecking existence of %s: ", filePrintName) + path);
        File file = path.toFile();
        if (!file.exists() || !file.isFile()) {
            // The message names the file by its print name; its path was already printed by the
            // check line above.
            throw new QJLauncherException(String.format("%s file does not exist.", filePrintName));
        }
    }

    /**
     * Required, because every descriptor stores this zip's hash. A missing file aborts the
     * deployment.
     */
    private static void copyQRuntimeZip(Path srcDirPath, Path distDirPath) throws QJLauncherException {
        if (!isSameDir(srcDirPath, distDirPath)) {
            System.out.println("\nAdding Galravo runtime resources: " + distDirPath.resolve(QRUNTIME_ZIP));
            QJLauncherToolkit.copyFileToDir(srcDirPath.resolve(QRUNTIME_ZIP).toFile(), distDirPath.toFile());
        } else {
            Path qRuntimeZipPath = distDirPath.resolve(QRUNTIME_ZIP);
            checkFileExistsOrThrow(qRuntimeZipPath, "Galravo runtime resource");
        }
    }

    /**
     * Returns false unless both paths exist as directories, so isSameFile is only reached for
     * existing directories. isSameFile can still match different spellings of one directory, such
     * as a relative and an absolute path. An IOException is wrapped so callers handle one
     * exception type.
     */
    private static boolean isSameDir(Path first, Path second) throws QJLauncherException {
        try {
            File f1 = first.toFile();
            File f2 = second.toFile();
            return f1.exists() && f2.exists() && f1.isDirectory() && f2.isDirectory() && Files.isSameFile(first, second);
        } catch (IOException e) {
            throw new QJLauncherException(e);
        }
    }


    /**
     * Each call returns a new list: 128 MB initial heap, 512 MB maximum heap, and the locale
     * formatting property.
     */
    private static List<String> createDefaultArguments() {
        ArrayList<String> arguments = new ArrayList<>();
        arguments.add("-Xms128m");
        arguments.add("-Xmx512m");
        arguments.add("-Dsun.locale.formatasdefault=true");
        return arguments;
    }

    /**
     * Reads the top-level "GalravoVersion" field. path() returns a missing node rather than null,
     * and asText() on that gives an empty string, so an absent field produces an empty version
     * instead of an error.
     */
    private static String getGalravoVersionFromQRuntime(Path srcDirPath) throws QJLauncherException {
        // Find the Galravo version first
        String shortcutContents = QJLauncherToolkit.readFileToString(srcDirPath.resolve(QRUNTIME_JSON));
        JsonNode jsonNode = QJLauncherToolkit.readJsonTree(shortcutContents);
        JsonNode galravoVersion = jsonNode.path("GalravoVersion");
        return galravoVersion.asText();
    }

    /**
     * A named file is resolved inside the etc folder, and the program exits with -1 if it is not a
     * regular file or fails the thin client check. Both cases print the same message. Without a
     * name, every file listed from etc that passes the check is used.
     */
    private static ArrayList<File> collectThinClientPropertyFiles(String fileName, Path workspaceEtcPath) throws QJLauncherException {
        ArrayList<File> allThinClientPropertiesFiles = new ArrayList<>();
        if (fileName != null) {
            File thinClientPropertiesFile = workspaceEtcPath.resolve(fileName).toFile();
            if (!thinClientPropertiesFile.isFile()) {
                System.out.println("Cannot find Thin Client properties file: " + thinClientPropertiesFile);
                System.exit(-1);
            } else if (!QJLauncherToolkit.isThinClientPropertiesFile(thinClientPropertiesFile.toPath())) {
                System.out.println("Cannot find Thin Client properties file: " + thinClientPropertiesFile);
                System.exit(-1);
            }
            allThinClientPropertiesFiles.add(thinClientPropertiesFile);
        } else {
            Collection<File> allEtcFiles = QJLauncherToolkit.list(workspaceEtcPath, true, false);
            for (File file : allEtcFiles) {
                if (QJLauncherToolkit.isThinClientPropertiesFile(file.toPath())) {
                    allThinClientPropertiesFiles.add(file);
                }
            }
        }
        return allThinClientPropertiesFiles;
    }

    /**
     * Prints the optional error first, then the usage text, and ends the JVM with the given code.
     */
    private static void printUsageAndExit(String optionalError, int exitCode) {
        if (optionalError != null) {
            System.out.println("\n" + optionalError);
        }
        System.out.println("\n"
                + "Usage:\n\n"
                + "    QJLauncherDeploymentTool.exe " + "/" + ARG_KEY_BASE_URL + "=<URL>\n"
                + "                                 [/" + ARG_KEY_DIST_DIR + "=<PATH>]\n"
                + "                                 [/" + ARG_KEY_UPGRADE_URL + "=<URL>]\n"
                + "                                 [/" + ARG_KEY_WORKSPACE_FILE + "=<PATH>]\n"
                + "                                 [/" + ARG_KEY_TC_PROPERTIES + "=<FILE_NAME>]\n"
                + "                                 [/" + ARG_KEY_PACK_JRE + "]\n"
                + ARG_KEY_BASE_URL + "      = URL under which the generated distribution will be accessible on the\n"
                + "                web server on which you will deploy it\n\n"
                + ARG_KEY_DIST_DIR + "      = path to a local directory in which to generate the web distribution;\n"
                + "                must be an empty directory, or one that does not yet exist (optional; \n"
                + "                defaults to workspace contrib path)\n\n"
                + ARG_KEY_UPGRADE_URL + "   = URL under which the updated distribution will be accessible on the\n"
                + "                web server on which you will deploy it(optional; \n"
                + "                defaults to \"index.html\" located at \"" + ARG_KEY_BASE_URL + "\")\n\n"
                + ARG_KEY_WORKSPACE_FILE + " = path to the Galravo workspace file defining the Galravo installation\n"
                + "                for which a distribution is generated (optional; \n"
                + "                defaults to \"../default.qworkspace\"\n"
                + "                If no ../default.qworkspace can be found, it assumed that the directory\n"
                + "                (only applicable for Galravo 5.5 or later)\n\n"
                + ARG_KEY_INSTALL_DIR + "   = path to the Galravo 5.4 installation.\n"
                + "                Use this option when running the DeploymentTool standalone for a\n"
                + "                Galravo 5.4 installation\n"
                + "                (only applicable for Galravo 5.4)\n\n"
                + ARG_KEY_TC_PROPERTIES + " = name of a single Thin Client properties file for which to generate\n"
                + "                the distribution (optional; by default all Thin Client properties files\n"
                + "                are included)\n\n"
                + ARG_KEY_PACK_JRE + "       = pack the JRE from the Galravo installation\n"
                + "\n");
        // Does not return, which is why callers follow this call with an unreachable throw.
        System.exit(exitCode);
    }

    /**
     * An absent option gives an empty Optional, or ends the run if it is mandatory, so callers can
     * call get() on a mandatory option's result. A present option with a null or empty value
     * always ends the run. When hasDefault is true, the message adds a hint to leave the option
     * out.
     */
    private static Optional<String> parseOptionWithArgumentOrExit(Map<String, String> argsMap, String option, boolean hasDefault, boolean mandatoryOption) {
        if (!argsMap.containsKey(option)) {
            if(mandatoryOption) {
                printUsageAndExit(String.format("Missing mandatory command line option '%s'.", option), -1);
                throw new IllegalStateException();
            }
            return Optional.empty();
        }

        String arg = argsMap.get(option);
        if(arg == null || arg.isEmpty()) {
            String message = String.format("Empty or missing '%s' option argument.", option);
            if(hasDefault) { message += " For the default value, do not specify the option."; }
            printUsageAndExit(message, -1);
            throw new IllegalStateException();
        }

        return Optional.of(arg);
    }

    /**
     * For a flag option: absent gives false, and present with a null value gives true. Any
     * non-null value, including an empty one, ends the run with -1.
     */
    private static boolean parseOptionWithoutArgumentOrExit(Map<String, String> argsMap, String option) {
        if (!argsMap.containsKey(option)) {
            return false;
        }

        String arg = argsMap.get(option);
        if(arg != null) {
            printUsageAndExit(String.format("Option '%s' does not take an argument. Argument provided: '%s'", option, arg), -1);
            throw new IllegalStateException();
        }

        return true;
    }
}
