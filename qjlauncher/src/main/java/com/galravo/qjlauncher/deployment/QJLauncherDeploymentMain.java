/*
 * Builds a web-deployable launcher distribution from an installation workspace. Command-line
 * options become paths, URLs and a JRE packing choice, and the runtime, setup and optional JRE
 * archives are placed in the distribution directory. For each client properties file under the
 * workspace etc directory, it zips an app config and writes a JSON descriptor that names the
 * archives by file name and SHA-256 hash, then renders index.html listing every descriptor.
 * Archives must be in the distribution directory before descriptors hash them, and stale
 * descriptors are removed first. Invalid input ends the process through System.exit, while
 * generation failures surface as QJLauncherException and give exit code -1.
 */
package com.galravo.qjlauncher.deployment;

import com.dassault_systemes.delmia.galravo.QJvmArguments;
import com.dassault_systemes.delmia.galravo.QJvmInfo;
import com.fasterxml.jackson.databind.JsonNode;
import com.galravo.qjlauncher.common.QJLauncherException;
import com.galravo.qjlauncher.common.QJLauncherIllegalOptionArgumentException;
import com.galravo.qjlauncher.common.QJLauncherSettings;
import com.galravo.qjlauncher.common.QJLauncherToolkit;
import com.galravo.qjlauncher.common.QJLauncherVersion;
import com.galravo.qjlauncher.common.v2.QJDescriptor;
import com.galravo.qjlauncher.deployment.model.v1.QJDescriptorDistribution;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;

/**
 * Command-line entry point with no instance state: main keeps everything in locals and passes
 * paths down to static helper steps.
 */
public class QJLauncherDeploymentMain {

    /**
     * Used both to name each descriptor and to find old descriptors to delete before a new run.
     */
    public static final String DESCRIPTOR_EXTENSION = ".qjlauncher";
    /**
     * A descriptor X.qjlauncher is paired with the archive X.zip, and the cleanup step relies on
     * that pairing to find the archive.
     */
    public static final String APP_CONFIG_EXTENSION = ".zip";

    /**
     * Optional archive: whether it exists in the source directory decides if the index page offers
     * it, and copying it may fail without aborting the deployment.
     */
    private static final String DISTRIBUTION_ZIP = "QJLauncherDistribution.zip";
    private static final String DISTRIBUTION_JSON = "QJLauncherDistribution.json";
    private static final String QJLAUNCHER_SETUP_EXE = "QJLauncherSetup.exe";
    private static final String QJLAUNCHER_SETUP_MSI = "QJLauncherSetup.msi";

    /**
     * Read only from the source directory, to obtain the version written into every descriptor.
     */
    private static final String QRUNTIME_JSON = "QRuntime.json";
    private static final String QRUNTIME_ZIP = "QRuntime.zip";
    /**
     * Created only when JRE packing is enabled; descriptors reference it only if it exists at the
     * moment they are written.
     */
    private static final String QJRE_ZIP = "QJRE.zip";

    /**
     * Option keys as the usage text shows them on the command line, e.g. /base.url=<URL>.
     */
    private static final String ARG_KEY_WORKSPACE_FILE      = "workspacefile";
    private static final String ARG_KEY_INSTALL_DIR         = "install.dir";
    private static final String ARG_KEY_BASE_URL            = "base.url";
    private static final String ARG_KEY_UPGRADE_URL         = "upgrade.url";
    private static final String ARG_KEY_DIST_DIR            = "dist.dir";
    private static final String ARG_KEY_TC_PROPERTIES       = "tc.properties";
    private static final String ARG_KEY_PACK_JRE            = "packjre";
    private static final String ARG_KEY_JVM_ARGS            = "jvmargs";

    /**
     * Key set passed to argsAsMap; main treats any RuntimeException from that call as a usage
     * error and exits with -1.
     */
    public static final HashSet<String> SUPPORTED_OPTIONS = new HashSet<>(Arrays.asList(
            ARG_KEY_WORKSPACE_FILE,
            ARG_KEY_INSTALL_DIR,
            ARG_KEY_BASE_URL,
            ARG_KEY_UPGRADE_URL,
            ARG_KEY_DIST_DIR,
            ARG_KEY_TC_PROPERTIES,
            ARG_KEY_PACK_JRE,
            ARG_KEY_JVM_ARGS));

    /**
     * Sets the value of specified configuration property with the SLF4J API.
     * @param name the property name
     * @param value the property value
     * @see <a href="http://www.slf4j.org/api/org/slf4j/impl/SimpleLogger.html">SLF4J Simple Logger</a>
     */
    private static void setSlf4jSimpleLoggerProperty(String name, String value) {
        // Sets the property only when it is not already defined, so a -D value given to the JVM
        // takes precedence.
        final String key = "org.slf4j.simpleLogger." + name;
        if (System.getProperty(key) == null) {
            System.setProperty(key, value);
        }
    }

    /**
     * Calls {@link #setSlf4jSimpleLoggerProperty(String, String)} to turn off logging that we do not care about.
     */
    static {
        // Runs at class initialisation, before main, so simple-logger output goes to standard out
        // and only warnings and errors show unless overridden.
        setSlf4jSimpleLoggerProperty("logFile", "System.out");
        setSlf4jSimpleLoggerProperty("defaultLogLevel", "warn");
    }

    // CHECKSTYLE:OFF
    public static void main(String[] args) throws IOException {
        // CHECKSTYLE:ON
        if (args.length == 1) {
            // Help and licence switches are recognised only as the sole argument and are compared
            // after lower-casing, so /HELP and /Licenses also match.
            final String arg = args[0].toLowerCase();
            for (final String helpArg : new String[] { "/help", "-help", "--help", "/h", "-h", "/?", "-?" }) {
                if (helpArg.equals(arg)) {
                    // printUsageAndExit always ends the JVM; the throw after it never runs, but it
                    // tells the compiler this branch does not continue.
                    printUsageAndExit(null, 0);
                    throw new IllegalStateException();
                }
            }
            if (arg.equals("/licenses")) {
                printLicensesAndExit();
            }
        }

        final Map<String, String> argsMap;
        try {
            // Any RuntimeException from mapping the raw arguments is reported through the usage
            // text with exit code -1.
            argsMap = QJLauncherToolkit.argsAsMap(args, SUPPORTED_OPTIONS);
        } catch (final RuntimeException e) {
            printUsageAndExit(e.getMessage(), -1);
            // Never reached at runtime; it lets the compiler accept argsMap as definitely assigned
            // below.
            throw new IllegalStateException();
        }
        Path srcDirPath = null;
        Path distDirPath = null;
        // Cleared only when a QJLauncherException escapes the generation steps; it decides between
        // the optional extra copies and exit code -1.
        boolean deployed = true;
        try {
            // An explicit workspace file must exist or the tool exits. Without the option, the
            // default path is used even if that file is missing, and getSubWorkspacePath then
            // falls back to other roots.
            final Path workspaceFilePath = parseOptionWithArgumentOrExit(argsMap, ARG_KEY_WORKSPACE_FILE, true, false)
                    .map(path -> validatePathExistsOrExit(path, ARG_KEY_WORKSPACE_FILE))
                    .orElseGet(() -> QJLauncherSettings.getWorkingDir().resolve("default.qworkspace"));

            // Not validated here; it is consulted only when the workspace path is not a file, and
            // ignored if the directory does not exist.
            final Path installDirPath = parseOptionWithArgumentOrExit(argsMap, ARG_KEY_INSTALL_DIR, false, false)
                    .map(Paths::get)
                    .orElse(null);

            // Each lookup prints its resolved path. etc supplies properties files, certificates
            // and ciphers, contrib holds this tool's inputs, and bin holds the default JRE.
            final Path workspaceEtcPath = getSubWorkspacePath(workspaceFilePath, installDirPath, "etc");
            final Path workspaceContribPath = getSubWorkspacePath(workspaceFilePath, installDirPath, "contrib");
            final Path workspaceBinPath = getSubWorkspacePath(workspaceFilePath, installDirPath, "bin");

            // Runtime archives, setup files, the HTML template and images are all read from
            // contrib/QJLauncher.
            srcDirPath = workspaceContribPath.resolve(
                        "QJLauncher");
            // Needed because srcDirPath is assigned twice, so it is not effectively final and
            // cannot be captured by the lambda below.
            final Path finalSrcDirPath = srcDirPath;
            // Without the option, the distribution is written into the source directory itself,
            // and the copy helpers then only check that their files exist.
            distDirPath = parseOptionWithArgumentOrExit(argsMap, ARG_KEY_DIST_DIR, true, false)
                    .map(Paths::get)
                    .orElseGet(() -> {
                        System.out.println("Option " + ARG_KEY_DIST_DIR +
                                " argument set to default value: " + finalSrcDirPath);
                        final File distDir = finalSrcDirPath.toFile();
                        if (!distDir.exists() || !distDir.isDirectory()) {
                            // Exits when the default directory is missing, so a nonexistent path
                            // is never returned.
                            printUsageAndExit("Option " + ARG_KEY_DIST_DIR
                                    + " argument does not point to a valid directory.", -1);
                        }
                        return finalSrcDirPath;
                    });

            System.out.println("Generating distribution in directory: " + distDirPath);

            // get() always finds a value here, because a missing mandatory option exits before
            // parseOptionWithArgumentOrExit returns.
            final String targetBaseUrlArg = validateUrlOrExit(parseOptionWithArgumentOrExit(
                    argsMap, ARG_KEY_BASE_URL, false, true).get(), ARG_KEY_BASE_URL);
            final String targetBaseUrl = normalizeUrl(targetBaseUrlArg);
            System.out.println("Generating distribution for base URL: " + targetBaseUrl);

            final String targetUpgradeUrl = parseOptionWithArgumentOrExit(argsMap, ARG_KEY_UPGRADE_URL, true, false)
                    .map(url -> validateUrlOrExit(url, ARG_KEY_UPGRADE_URL)).orElse(targetBaseUrl + "index.html");
            System.out.println("Generating distribution for upgrade URL: " + targetUpgradeUrl);

            // Decides whether a JRE is zipped and from where; without a path argument it points at
            // bin/jre of the workspace.
            JrePacking jrePacking = parsePackJreArgument(argsMap, workspaceBinPath);

            // When null, every recognised properties file under etc is included.
            final String tcPropertiesFile = parseOptionWithArgumentOrExit(
                    argsMap, ARG_KEY_TC_PROPERTIES, true, false).orElse(null);

            // Trimmed and echoed; an absent option yields an empty string, which
            // createJvmArguments turns into an empty list.
            final String jvmArgs = parseOptionWithArgumentOrExit(argsMap, ARG_KEY_JVM_ARGS, false, false)
                    .map(String::trim)
                    .map(trimmedArgs -> {
                        System.out.printf("jvmargs is set to '%s'%n", trimmedArgs);
                        return trimmedArgs;
                    }).orElse("");

            // isSameDir is false while the target does not exist yet, so a new distribution
            // directory gets created, and an existing non-empty one is cleared after confirmation.
            if (!isSameDir(srcDirPath, distDirPath)) {
                createDistDir(distDirPath);
            }
            // Read before any copying, so a missing or unreadable QRuntime.json aborts before the
            // distribution directory is filled.
            final String galravoVersion = getGalravoVersionFromQRuntime(srcDirPath);

            // The runtime zip must be in the distribution directory before descriptors are
            // written, since each descriptor hashes that copy.
            copyQRuntimeZip(srcDirPath, distDirPath);

            copyQJLauncherSetupExe(srcDirPath, distDirPath);

            final Path packedJrePath = distDirPath.resolve(QJRE_ZIP);
            // Removing a QJRE.zip left from an earlier run matters, because
            // writeQJLauncherDescriptorSingle adds JRE fields whenever that file exists.
            QJLauncherToolkit.deleteFileOrDir(packedJrePath.toFile());

            final String jreZipVersion;
            if (jrePacking.isPack()) {
                final Path jreSource = jrePacking.getLocation().toAbsolutePath();
                try {
                    // The Java version is read from the JRE before zipping and stored in each
                    // descriptor; an IOException becomes a QJLauncherException, which aborts the
                    // deployment.
                    QJvmInfo info = QJvmArguments.getJvmInfo(jreSource.toString());
                    jreZipVersion = info.getJavaVersion();
                } catch (IOException e) {
                    throw new QJLauncherException("Cannot get information about the JVM at \"" + jreSource + "\" .");
                }
                System.out.println("\nCreating QJRE zip file " + packedJrePath
                        + ", based on the JRE at: " + jreSource);
                QJLauncherToolkit.zipTo(jreSource, packedJrePath);
            } else {
                // Never written into a descriptor, because without a QJRE.zip the JRE version
                // field is skipped.
                jreZipVersion = null;
            }

            // Clears descriptors and their paired zips from earlier runs; this matters mostly when
            // generating into the source directory, where nothing was deleted beforehand.
            deleteDescriptorsAndAppConfigsFrom(distDirPath);

            final List<String> qjlauncherFileNames = new ArrayList<>();
            for (final File file: collectThinClientPropertyFiles(tcPropertiesFile, workspaceEtcPath)) {
                final Path thinClientPropertiesPath = file.toPath();
                System.out.println("\nCreating app config for: " + thinClientPropertiesPath.getFileName());

                // Example: Plant.properties gives Plant, producing Plant.zip and Plant.qjlauncher;
                // replace removes every occurrence of the suffix, not only a trailing one.
                final String thinClientName = thinClientPropertiesPath
                        .getFileName()
                        .toString()
                        .replace(".properties", "");
                qjlauncherFileNames.add(thinClientName + DESCRIPTOR_EXTENSION);

                // The app config zip must exist before its descriptor is written, because the
                // descriptor stores its SHA-256.
                createAppConfigZip(workspaceEtcPath, distDirPath, thinClientPropertiesPath, thinClientName);
                writeQJLauncherDescriptorSingle(distDirPath,
                        galravoVersion, thinClientName, targetBaseUrl, targetUpgradeUrl, jvmArgs, jreZipVersion);
            }

            // The index lists descriptors in the order the properties files were collected.
            writeHtmlFile(srcDirPath, distDirPath, qjlauncherFileNames);
        } catch (final QJLauncherException e) {
            // Only the message is printed; the deployed flag then routes to exit code -1 below.
            deployed = false;
            System.out.println("\nFailed to create deployment: " + e.getMessage());
        }

        if (deployed) {
            try {
                // The MSI and the distribution archive are attempted only after a successful
                // deployment, and their failures are ignored.
                copyQJLauncherSetupMsi(srcDirPath, distDirPath);
            } catch (final QJLauncherException e) {
                //setup MSI not included; continue
            }
            try {
                copyQJLauncherDistribution(srcDirPath, distDirPath);
            } catch (final QJLauncherException e) {
                //distribution not included; continue
            }
            System.out.println("\nDone.");
        } else {
            // A non-zero exit lets calling scripts detect the failed deployment.
            System.exit(-1);
        }
    }

    private static String normalizeUrl(String url) {
        return url + (url.endsWith("/") ? "" : "/");
    }

    /**
     * Accepts the string only if it parses as a java.net.URL and also converts to a URI, which
     * rejects some strings URL alone allows; any exception exits with the usage text.
     */
    private static String validateUrlOrExit(String url, String option) {
        try {
            new URL(url).toURI();
            return url;
        } catch (Exception e) {
            printUsageAndExit(String.format("URL argument for " +
                    "option '%s' is invalid. Argument provided '%s'.", option, url), -1);
            throw new IllegalStateException();
        }
    }
    /**
     * An invalid path string from Paths.get and a missing file both lead to the same usage error
     * and exit -1.
     */
    private static Path validatePathExistsOrExit(String path, String option) {
        try {
            final Path validPath = Paths.get(path);
            if (!validPath.toFile().exists()) {
                throw new RuntimeException("Path does not exist.");
            }
            return validPath;
        } catch (final Exception e) {
            printUsageAndExit(String.format("Path argument for option " +
                    "'%s' is invalid or does not exist. Argument provided '%s'.", option, path),-1);
            throw new IllegalStateException();
        }
    }

    /**
     * Renders index.html from index-template.html, where each marker comment encloses a block. The
     * first block is emitted once with the distribution text inserted; the second is repeated once
     * per descriptor name with that name substituted.
     */
    private static void writeHtmlFile(Path srcDirPath,
                                      Path distDirPath,
                                      List<String> qjlauncherFileNames) throws QJLauncherException {
        final String indexHtmlTemplate =
                QJLauncherToolkit.readFileToString(srcDirPath.resolve("index-template.html"));
        String[] indexHtmlTokens = indexHtmlTemplate.split("<!-- %FOR_QJLAUNCHER_DISTRIBUTION% -->");
        String indexHtml = indexHtmlTokens[0];
        final StringBuilder qjlauncherDistBuilder = new StringBuilder();
        qjlauncherDistBuilder.append(indexHtmlTokens[1]
                .replace("%QJLAUNCHER_DISTRIBUTION%", getQJLauncherDistText(srcDirPath)));
        indexHtml += qjlauncherDistBuilder.toString();
        // Splits the remaining text at the second marker. Example: with A.qjlauncher and
        // B.qjlauncher, the page is head, distribution block, middle, item for A, item for B,
        // tail.
        indexHtmlTokens = indexHtmlTokens[2].split("<!-- %FOR_EACH_QJLAUNCHER_FILE% -->");
        indexHtml += indexHtmlTokens[0];
        final StringBuilder qjlaunchersBuilder = new StringBuilder();
        for (final String qjlauncherFileName: qjlauncherFileNames) {
            qjlaunchersBuilder.append(indexHtmlTokens[1]
                    .replace("%QJLAUNCHER_FILE_NAME%", qjlauncherFileName));
        }
        indexHtml += qjlaunchersBuilder.toString();
        indexHtml += indexHtmlTokens[2];

        final Path indexHtmlPath = distDirPath.resolve("index.html");
        System.out.println();
        System.out.println("Writing index page: " + indexHtmlPath);
        QJLauncherToolkit.writeStringToFile(indexHtml, indexHtmlPath);

        // Background and logo images are copied from the source directory only when not already
        // present in the distribution directory.
        if (!new File(distDirPath.toAbsolutePath() + "\\background.svg").exists()) {
            final Path backgroundImgPath = srcDirPath.resolve("background.svg");
            QJLauncherToolkit.copyFileToDir(backgroundImgPath.toFile(), distDirPath.toFile());
        }
        if (!new File(distDirPath.toAbsolutePath() + "\\logo.png").exists()) {
            final Path logoImgPath = srcDirPath.resolve("logo.png");
            QJLauncherToolkit.copyFileToDir(logoImgPath.toFile(), distDirPath.toFile());
        }
    }

    /**
     * Returns the download paragraph only when the distribution zip exists in the source
     * directory; otherwise it returns an empty string, leaving the placeholder blank.
     */
    private static String getQJLauncherDistText(Path srcDirPath) {
        String distText = "";
        final Path qjlauncherSetupMsiPath = srcDirPath.resolve(DISTRIBUTION_ZIP);
        if (qjlauncherSetupMsiPath.toFile().exists()) {
            distText =
                    "An installation-free QJLauncher archive can be downloaded here: \n" +
                    "    <a href=\"QJLauncherDistribution.zip\">QJLauncherDistribution.zip</a>\n" +
                    "    <br/>\n" +
                    "    (After downloading and unpacking the archive locally to a custom permanent location, \n" +
                    "    run \"QJLauncher.exe\" to associate it with \".qjlauncher\" files.)";
        }
        return distText;
    }

    /**
     * A path naming a regular file is rejected with IllegalStateException. After a Y answer a
     * non-empty directory is deleted entirely; N ends the process with exit code 0 without
     * generating anything. mkdirs then recreates the directory.
     */
    private static File createDistDir(Path distDirPath) throws IOException, QJLauncherException {
        final File distDir = distDirPath.toFile();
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
        distDir.mkdirs();
        return distDir;
    }

    /**
     * Resolves the etc, contrib or bin path. With a workspace file, an explicit mapping for the
     * key is used as is; otherwise the key is resolved under the root mapping or, lacking it, the
     * file's parent. Example: /w/default.qworkspace with no mappings gives /w/etc.
     */
    private static Path getSubWorkspacePath(Path workspaceFilePath, Path installDirPath, final String key)
            throws QJLauncherException {
        final Path keyPath;
        if (workspaceFilePath.toFile().isFile()) { //>= Galravo 5.5
            final Map<String, String> workspaceFileMappings =
                    QJLauncherToolkit.readWorkspaceFileMappings(workspaceFilePath);
            final Path workspaceRootPath = workspaceFileMappings.containsKey("root")
                    ? Paths.get(workspaceFileMappings.get("root")) : workspaceFilePath.getParent();
            keyPath = workspaceFileMappings.containsKey(key)
                    ? Paths.get(workspaceFileMappings.get(key)) : workspaceRootPath.resolve(key);
        } else if (installDirPath != null && installDirPath.toFile().exists()) { //Galravo 5.4
            // Used only when no workspace file exists and the install directory does exist.
            keyPath = installDirPath.resolve(key);
        } else { //no argument, applies to both
            // Last resort when neither a workspace file nor an existing install directory is
            // available.
            keyPath = QJLauncherSettings.getWorkingDir().resolve(key);
        }
        System.out.println(key + " is set to path " + keyPath);
        return keyPath;
    }

    /**
     * Stages the app config in a directory named after the client inside the distribution
     * directory, zips it to <name>.zip, then deletes the staging directory.
     */
    private static void createAppConfigZip(final Path workspaceEtcPath,
                                           final Path distDirPath,
                                           final Path thinClientPropertiesPath,
                                           final String thinClientName) throws QJLauncherException {
        final Path resourcesZipDirPath = distDirPath.resolve(thinClientName);
        final Path resourcesZipEtcDirPath = resourcesZipDirPath.resolve("etc");
        resourcesZipEtcDirPath.toFile().mkdirs();
        // The properties file is always stored under the fixed name QThinClient.properties,
        // whatever its source name.
        QJLauncherToolkit.copyFileToFile(thinClientPropertiesPath.toFile(),
                resourcesZipEtcDirPath.resolve("QThinClient.properties").toFile());

        final File srcCertsDir = workspaceEtcPath.resolve("certificates").toFile();
        if (srcCertsDir.exists()) {
            final Path resourcesZipCertsPath = resourcesZipEtcDirPath.resolve("certificates");
            QJLauncherToolkit.copyDir(srcCertsDir, resourcesZipCertsPath.toFile());

            // Each key store directory in the copy loses its My Certificates subdirectory; the
            // workspace's own certificates are untouched.
            for (final File keyStoreDir: QJLauncherToolkit.list(resourcesZipCertsPath, false, true)) {
                final File resourcesZipMyCertsDir = keyStoreDir.toPath().resolve("My Certificates").toFile();
                if (resourcesZipMyCertsDir.isDirectory()) QJLauncherToolkit.deleteFileOrDir(resourcesZipMyCertsDir);
            }
        }

        // Ciphers are copied unfiltered when present; both the certificates and Ciphers folders
        // are optional.
        final File srcCiphersDir = workspaceEtcPath.resolve("Ciphers").toFile();
        if (srcCiphersDir.exists()) {
            final Path resourcesZipCiphersPath = resourcesZipEtcDirPath.resolve("Ciphers");
            QJLauncherToolkit.copyDir(srcCiphersDir, resourcesZipCiphersPath.toFile());
        }

        final Path resourcesZipPath = distDirPath.resolve(thinClientName + APP_CONFIG_EXTENSION);
        System.out.println("Creating app config resources zip: " + resourcesZipPath);
        // Zipping must finish before the staging directory is deleted, since the zip is built from
        // it.
        QJLauncherToolkit.zipTo(resourcesZipDirPath, resourcesZipPath);
        QJLauncherToolkit.deleteFileOrDir(resourcesZipDirPath.toFile());
    }

    /**
     * Writes <name>.qjlauncher as JSON. Archive references are bare file names next to the
     * descriptor, each paired with the SHA-256 of the file currently in the distribution
     * directory, so those files must already exist.
     */
    private static void writeQJLauncherDescriptorSingle(final Path distDirPath,
                                                        final String galravoVersion,
                                                        final String thinClientName,
                                                        final String downloadUrl,
                                                        final String upgradeUrl,
                                                        final String jvmArgs,
                                                        final String jvmVersion) throws QJLauncherException {
        final String descriptorName = thinClientName + DESCRIPTOR_EXTENSION;

        QJDescriptor descriptor = new QJDescriptor();
        descriptor.setDescriptorVersion(QJLauncherVersion.VERSION_STRING);
        // Every descriptor written here has type SHORTCUT and carries the tool's own version as
        // descriptor version.
        descriptor.setDescriptorType("SHORTCUT");
        descriptor.setGalravoVersion(galravoVersion);
        descriptor.setDownloadUrl(downloadUrl);
        descriptor.setUpgradeUrl(upgradeUrl);
        descriptor.setJvmArgs(QJLauncherDeploymentMain.createJvmArguments(jvmArgs));

        final String appconfigZipFile = thinClientName + APP_CONFIG_EXTENSION;
        descriptor.setAppConfigZipUrl(appconfigZipFile);
        descriptor.setAppConfigZipSha256(QJLauncherToolkit.getSha256(distDirPath.resolve(appconfigZipFile)));

        descriptor.setRuntimeZipUrl(QRUNTIME_ZIP);
        descriptor.setRuntimeZipSha256(QJLauncherToolkit.getSha256(distDirPath.resolve(QRUNTIME_ZIP)));

        // JRE fields are set only when QJRE.zip exists, which in main means packing was enabled,
        // so jvmVersion is non-null here.
        if (distDirPath.resolve(QJRE_ZIP).toFile().exists()) {
            descriptor.setJreZipUrl(QJRE_ZIP);
            descriptor.setJreZipSha256(QJLauncherToolkit.getSha256(distDirPath.resolve(QJRE_ZIP)));
            descriptor.setJreZipVersion(jvmVersion);
        }

        final Path qjlauncherPath = distDirPath.resolve(descriptorName);
        System.out.println("Writing appconfig file: " + qjlauncherPath);
        QJLauncherToolkit.writeJsonToDisk(descriptor, qjlauncherPath);
    }

    /**
     * Copies the distribution zip, or only checks it exists when source and target are the same
     * directory. Then it writes QJLauncherDistribution.json into the target with the zip's SHA-256
     * set. The hash is taken from the source zip, whose content equals the copy. When the
     * directories coincide, the source JSON is overwritten in place.
     */
    private static void copyQJLauncherDistribution(final Path srcDirPath,
                                                       final Path distDirPath) throws QJLauncherException {
        if (!isSameDir(srcDirPath, distDirPath)) {
            //copy DISTRIBUTION_ZIP file
            System.out.println("\nAdding QJLauncher distribution zip: " + distDirPath.resolve(DISTRIBUTION_ZIP));
            QJLauncherToolkit.copyFileToDir(srcDirPath.resolve(DISTRIBUTION_ZIP).toFile(),
                    distDirPath.toFile());
        } else {
            final Path qjlauncherDistributionZipPath = distDirPath.resolve(DISTRIBUTION_ZIP);
            checkFileExistsOrThrow(qjlauncherDistributionZipPath, "QJLauncher distribution zip");
        }

        //copy DISTRIBUTION_JSON file
        final Path descriptorPath = distDirPath.resolve(DISTRIBUTION_JSON);
        //read source JSON file, modify it and save it to destination folder
        QJDescriptorDistribution distribution = QJLauncherToolkit
                .readJson(srcDirPath.resolve(DISTRIBUTION_JSON), QJDescriptorDistribution.class);
        //put SHA of DISTRIBUTION_ZIP file inside
        //and save to destination folder
        distribution.setResourcesZipSha256(QJLauncherToolkit.getSha256(srcDirPath.resolve(DISTRIBUTION_ZIP)));
        System.out.println("\nAdding QJLauncher distribution descriptor: " + descriptorPath);
        QJLauncherToolkit.writeJsonToDisk(distribution, descriptorPath);
    }

    /**
     * Copies when the directories differ, otherwise only requires the file to exist. A missing
     * setup exe aborts the whole deployment, because main catches this step only with the other
     * generation steps.
     */
    private static void copyQJLauncherSetupExe(final Path srcDirPath,
                                                       final Path distDirPath) throws QJLauncherException {
        if (!isSameDir(srcDirPath, distDirPath)) {
            final Path qjlauncherSetupExePath = srcDirPath.resolve(QJLAUNCHER_SETUP_EXE);
            System.out.println("\nAdding QJLauncher setup exe: " + qjlauncherSetupExePath);
            QJLauncherToolkit.copyFileToDir(qjlauncherSetupExePath.toFile(),
                    distDirPath.toFile());
        } else {
            final Path qjlauncherSetupExePath = distDirPath.resolve(QJLAUNCHER_SETUP_EXE);
            checkFileExistsOrThrow(qjlauncherSetupExePath, "QJLauncher setup exe");
        }
    }

    /**
     * Same pattern as the exe, but main calls this only after success and ignores its exception.
     */
    private static void copyQJLauncherSetupMsi(final Path srcDirPath,
                                               final Path distDirPath) throws QJLauncherException {
        if (!isSameDir(srcDirPath, distDirPath)) {
            final Path qjlauncherSetupMsiPath = srcDirPath.resolve(QJLAUNCHER_SETUP_MSI);
            System.out.println("\nAdding QJLauncher setup MSI: " + qjlauncherSetupMsiPath);
            QJLauncherToolkit.copyFileToDir(qjlauncherSetupMsiPath.toFile(),
                    distDirPath.toFile());
        } else {
            final Path qjlauncherSetupMsiPath = distDirPath.resolve(QJLAUNCHER_SETUP_MSI);
            checkFileExistsOrThrow(qjlauncherSetupMsiPath, "QJLauncher setup MSI");
        }
    }

    /**
     * Prints the path being checked and requires a regular file, so a directory with that name
     * also fails.
     */
    private static void checkFileExistsOrThrow(Path path, String filePrintName) throws QJLauncherException {
        System.out.println(String.format("\nChecking existence of %s: ", filePrintName) + path);
        File file = path.toFile();
        if (file.exists() && file.isFile()) {
            return;
        }
        throw new QJLauncherException(String.format("%s file does not exist.", filePrintName));
    }

    /**
     * A missing runtime zip aborts the deployment, since every descriptor hashes it.
     */
    private static void copyQRuntimeZip(final Path srcDirPath, final Path distDirPath) throws QJLauncherException {
        if (!isSameDir(srcDirPath, distDirPath)) {
            System.out.println("\nAdding Galravo runtime resources: " + distDirPath.resolve(QRUNTIME_ZIP));
            QJLauncherToolkit.copyFileToDir(srcDirPath.resolve(QRUNTIME_ZIP).toFile(), distDirPath.toFile());
        } else {
            final Path qRuntimeZipPath = distDirPath.resolve(QRUNTIME_ZIP);
            checkFileExistsOrThrow(qRuntimeZipPath, "Galravo runtime resource");
        }
    }

    /**
     * Returns false whenever either path is missing or not a directory. Only when both exist does
     * Files.isSameFile decide, so relative and absolute forms of one directory match. I/O errors
     * become QJLauncherException.
     */
    private static boolean isSameDir(Path first, Path second) throws QJLauncherException {
        try {
            final File f1 = first.toFile();
            final File f2 = second.toFile();
            return f1.exists() && f2.exists() && f1.isDirectory() && f2.isDirectory() && Files.isSameFile(first, second);
        } catch(IOException e) {
            throw new QJLauncherException(e);
        }
    }

    /**
     * Splits on runs of whitespace and drops empty pieces: "  -Xmx2g   -Dx=1" splits into "",
     * "-Xmx2g", "-Dx=1" and keeps the last two. An empty string yields an empty list, and quotes
     * are not interpreted, so an argument containing spaces is split.
     */
    public static List<String> createJvmArguments(final String additionalArgs) {
        return Arrays.stream(additionalArgs.split("\\s+"))
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toList());
    }

    /**
     * Jackson's path() returns a missing node instead of null, so an absent version field yields
     * empty text rather than an exception.
     */
    private static String getGalravoVersionFromQRuntime(final Path srcDirPath) throws QJLauncherException {
        final String shortcutContents = QJLauncherToolkit.readFileToString(srcDirPath.resolve(QRUNTIME_JSON));
        final JsonNode jsonNode = QJLauncherToolkit.readJsonTree(shortcutContents);
        final JsonNode galravoVersion = jsonNode.path("GalravoVersion");
        return galravoVersion.asText();
    }

    /**
     * With a name, the file is resolved under etc and must be a recognised properties file, or the
     * process exits -1 with the same message for both failures. Without a name, the etc listing is
     * filtered with the same check, and an empty result means no app configs and an index with no
     * entries.
     */
    private static ArrayList<File> collectThinClientPropertyFiles(String fileName,
                                                                  final Path workspaceEtcPath)
            throws QJLauncherException {
        final ArrayList<File> allThinClientPropertiesFiles = new ArrayList<>();
        if (fileName != null) {
            final File thinClientPropertiesFile = workspaceEtcPath.resolve(fileName).toFile();
            if (!thinClientPropertiesFile.isFile()) {
                System.out.println("Cannot find Thin Client properties file: " + thinClientPropertiesFile);
                System.exit(-1);
            } else if (!QJLauncherToolkit.isThinClientPropertiesFile(thinClientPropertiesFile.toPath())) {
                System.out.println("Cannot find Thin Client properties file: " + thinClientPropertiesFile);
                System.exit(-1);
            }
            allThinClientPropertiesFiles.add(thinClientPropertiesFile);
        } else {
            final Collection<File> allEtcFiles =
                    QJLauncherToolkit.list(workspaceEtcPath, true, false);
            for (final File file : allEtcFiles) {
                if (QJLauncherToolkit.isThinClientPropertiesFile(file.toPath())) {
                    allThinClientPropertiesFiles.add(file);
                }
            }
        }
        return allThinClientPropertiesFiles;
    }

    private static void deleteDescriptorsAndAppConfigsFrom(final Path path) throws QJLauncherException {
        final Collection<File> allFiles =
                QJLauncherToolkit.list(path, true, false);

        final Collection<File> descriptors = allFiles.stream()
                .filter(f -> f.getName().endsWith(DESCRIPTOR_EXTENSION))
                .collect(Collectors.toList());

        // Maps a descriptor to its paired zip by replacing the extension, e.g. Plant.qjlauncher to
        // Plant.zip in the same directory.
        final Function<File, File> descriptorToAppConfig = f -> {
            final int i = f.getName().lastIndexOf('.');
            return new File(f.getParent(), f.getName().substring(0, i) + APP_CONFIG_EXTENSION);
        };
        // This stream is lazy and runs only at the forEach below, after descriptors are deleted;
        // the mapping uses names only, so that deletion does not change which zips are found.
        final Stream<File> appConfigs = descriptors.stream()
                .map(descriptorToAppConfig)
                .filter(File::exists);

        descriptors.forEach(File::delete);
        appConfigs.forEach(File::delete);
    }

    /**
     * Prints the optional error and the usage text, then always terminates with the given code.
     */
    private static void printUsageAndExit(final String optionalError, final int exitCode) {
        if (optionalError != null) System.out.println("\n" + optionalError);

        System.out.println("\nUsage:\n"
                + "\n"
                + "    QJLauncherDeploymentTool.exe /" + ARG_KEY_BASE_URL + "=<URL>\n"
                + "                          [/" + ARG_KEY_DIST_DIR + "=<PATH>]\n"
                + "                          [/" + ARG_KEY_UPGRADE_URL + "=<URL>]\n"
                + "                          [/" + ARG_KEY_WORKSPACE_FILE + "=<PATH>]\n"
                + "                          [/" + ARG_KEY_TC_PROPERTIES + "=<FILE_NAME>]\n"
                + "                          [/" + ARG_KEY_PACK_JRE + "=<BOOLEAN> or <PATH>]\n"
                + "                          [/" + ARG_KEY_JVM_ARGS + "=<SPACE_SEPARATED_LIST_OF_JVM_ARGUMENTS>]\n"

                + ARG_KEY_BASE_URL + "      = URL under which the generated distribution will be accessible on the\n" +
                "                web server on which you will deploy it\n" +
                "\n" +
                ARG_KEY_DIST_DIR + "      = path to a local directory in which to generate the web distribution;\n" +
                "                must be an empty directory, or one that does not yet exist (optional; \n" +
                "                defaults to workspace contrib path)\n" +
                "\n" +
                ARG_KEY_UPGRADE_URL + "   = URL under which the updated distribution will be accessible on the\n" +
                "                web server on which you will deploy it(optional; \n" +
                "                defaults to \"index.html\" located at \"base.url\")\n" +
                "\n" +
                ARG_KEY_WORKSPACE_FILE + " = path to the Galravo workspace file defining the Galravo installation\n" +
                "                for which a distribution is generated (optional; \n" +
                "                defaults to \"../default.qworkspace\"\n" +
                "                If no ../default.qworkspace can be found, it assumed that the directory\n" +
                "                (only applicable for Galravo 5.5 or later)\n" +
                "\n" +
                ARG_KEY_INSTALL_DIR + "   = path to the Galravo 5.4 installation.\n" +
                "                Use this option when running the DeploymentTool standalone for a\n" +
                "                Galravo 5.4 installation (only applicable for Galravo 5.4)\n" +
                "\n" +
                ARG_KEY_TC_PROPERTIES + " = name of a single Thin Client properties file for which to generate\n" +
                "                the distribution (optional; by default all Thin Client properties files\n" +
                "                are included)\n" +
                "\n" +
                ARG_KEY_PACK_JRE + "       = pack the JRE from the Galravo installation, or from the provided path (optional; defaults\n"
                + "                to packing the Galravo installation JRE if not set or no argument is provided)\n" +
                "\n" +
                ARG_KEY_JVM_ARGS + "       = space-separated list of JVM arguments to be added to the QJLauncher app\n"
                + "                config(s). The arguments are appended after the default ones.\n" +
                "\n" +
                "licenses      = display trademarks, copyrights, and restricted rights for this software. ");
        System.exit(exitCode);
    }

    /**
     * Prints the licence resource from the classpath, extending each occurrence of the launcher
     * name with the Deployment Tool suffix. It then exits with 0, or with -1 if the resource is
     * missing or unreadable.
     */
    private static void printLicensesAndExit() {
        // Define the resource file path
        String licenseFile = "com/galravo/qjlauncher/resources/licenses.txt";
        String jLauncherName = "Galravo JLauncher";

        // Specify the modified text
        String deploymentToolName = jLauncherName + " Deployment Tool";

        // Exit code to use
        int exitCode = 0;

        // Use InputStream and BufferedReader to read and process the file content
        try (InputStream inputStream = QJLauncherDeploymentMain.class.getClassLoader().getResourceAsStream(licenseFile)) {
            // getResourceAsStream returns null for a missing resource, so that case is turned into
            // an IOException to share the error path.
            if (inputStream == null) {
                throw new IOException("Resource not found: " + licenseFile);
            }

            // Read and replace text
            String modifiedContent = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))
                    .lines()
                    .collect(Collectors.joining("\n"))
                    .replace(jLauncherName, deploymentToolName);

            // Output the modified content
            System.out.println(modifiedContent);

        } catch (Exception e) {
            System.err.println("Error reading the resource file: " + e.getMessage());
            // Set exit code to -1 if an error occurs
            exitCode = -1;
        }

        // Exit with the specified exit code
        System.exit(exitCode);
    }

    /**
     * An absent option gives an empty Optional, or a usage exit when mandatory. A present option
     * with a null or empty argument, e.g. /base.url=, always exits, and hasDefault only adds a
     * hint to that message. Otherwise the raw argument is returned unchanged.
     */
    private static Optional<String> parseOptionWithArgumentOrExit(final Map<String, String> argsMap,
                                                                  final String option,
                                                                  final boolean hasDefault,
                                                                  final boolean mandatoryOption) {
        if (!argsMap.containsKey(option)) {
            if (mandatoryOption) {
                printUsageAndExit(String.format("Missing mandatory command line option '%s'.", option),-1);
                throw new IllegalStateException();
            }
            return Optional.empty();
        }

        final String arg = argsMap.get(option);
        if (arg == null || arg.isEmpty()) {
            String message = String.format("Empty or missing '%s' option argument.", option);
            if(hasDefault) message += " For the default value, do not specify the option.";
            printUsageAndExit(message, -1);
            throw new IllegalStateException();
        }

        return Optional.of(arg);
    }

    /**
     * JRE packing configuration parsed from the option <code>packjre</code>.
     */
    public static class JrePacking {

        private final boolean mPack;
        /**
         * Null for noPacking; meaningful only when mPack is true.
         */
        private final Path mLocation;

        JrePacking(final boolean value, final Path location) {
            mPack = value;
            mLocation = location;
        }

        public static JrePacking noPacking() {
            return new JrePacking(false, null);
        }

        public static JrePacking packFrom(final Path location) {
            return new JrePacking(true, location);
        }

        public boolean isPack() {
            return mPack;
        }

        public Path getLocation() {
            return mLocation;
        }
    }

    /**
     * Parses argument provided to boolean option "packjre".
     * The option indicates whether or not the JRE from the Galravo installation must be packed
     * into zip file next to the Galravo Runtime zip.
     * @option packjre
     * @param argsMap the map of supplied command line options
     * @param workspaceBin path to the bin folder of the Galravo installation workspace
     * @return JREPacking object describing parsed configuration
     */
    public static JrePacking parsePackJreArgument(final Map<String, String> argsMap, final Path workspaceBin) {
        try {
            // A null result or true packs the JRE under the workspace bin directory; false
            // disables packing.
            Boolean parsed = QJLauncherToolkit.parseBooleanOptionArgument(argsMap, ARG_KEY_PACK_JRE);
            return (parsed == null || parsed) ? //default: pack the installation JRE
                    JrePacking.packFrom(workspaceBin.resolve("jre")) : JrePacking.noPacking();
        } catch (QJLauncherIllegalOptionArgumentException e) {
            //should be jre path, lets check this
            try {
                // An argument that is not a boolean is taken as a JRE location; only the path
                // syntax is checked here, not whether it exists.
                return JrePacking.packFrom(Paths.get(e.getOptionArgument()));
            } catch (InvalidPathException pe) {
                final String errorMessage = String.format("Invalid command line option '%s' argument: '%s'. "
                                + "Argument must be either a boolean or a valid path.",
                        ARG_KEY_PACK_JRE, e.getOptionArgument());
                printUsageAndExit(errorMessage, -1);
                // Never reached after the exit; the throw ends the method for the compiler.
                throw new IllegalArgumentException();
            }
        }
    }
}
