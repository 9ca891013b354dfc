/*
 * Builds and starts the child process that runs the application from a parsed shortcut descriptor.
 * Each descriptor constructor picks a QJLauncherCache subclass, based on the descriptor model (v1
 * QJLauncherShortcut or v2 QJDescriptor) and on whether it is a workspace version. launchShortcut
 * then asks that cache for the bin directory, JRE root, executable name and JVM and app arguments,
 * and assembles a command line. JVM arguments come from the JRE's own info plus the cache, and
 * proxy system properties are forwarded. Each of these gets a -J prefix when a native executable
 * is started instead of javaw.exe.
 */
package com.galravo.qjlauncher.launcher;

import com.dassault_systemes.delmia.galravo.QAppId;
import com.dassault_systemes.delmia.galravo.QJvmArguments;
import com.dassault_systemes.delmia.galravo.QJvmInfo;
import com.galravo.qjlauncher.common.QJLauncherException;
import com.galravo.qjlauncher.common.QJLauncherSettings;
import com.galravo.qjlauncher.common.httpconnection.QHttpClient;
import com.galravo.qjlauncher.common.v1.QJLauncherShortcut;
import com.galravo.qjlauncher.common.v2.QJDescriptor;
import com.galravo.qjlauncher.launcher.v1.QJLauncherCacheMultiple;
import com.galravo.qjlauncher.launcher.v1.QJLauncherCacheSingle;
import com.galravo.qjlauncher.launcher.v2.QJCacheSingleDirectory;
import com.galravo.qjlauncher.launcher.v2.QJCacheWorkspace;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * QJLauncher attempts to use a Java runtime environment, which will run a Galravo .jar file specified in a shortcut file.
 */
public class QJLauncher {
    private static final Logger sLogger = LoggerFactory.getLogger(QJLauncher.class);

    /**
     * Depth given to Files.walk in validateWorkspaces: 1 means the workspace root plus its direct
     * children, so folders nested below a workspace directory are not visited.
     */
    public static final int MAX_DEPTH = 1;

    /**
     * Set by the two descriptor constructors and read throughout launchShortcut; the no-argument
     * constructor leaves it null, so launchShortcut needs an instance built by one of the other
     * two.
     */
    private QJLauncherCache mCache;
    private final Path mCacheDirPath;

    /**
     * Both other constructors call this first, so mCacheDirPath is resolved and created, with any
     * missing parents, before the workspace directory under it is used; the mkdirs result is
     * ignored.
     */
    public QJLauncher() {
        mCacheDirPath = QJLauncherSettings.getCacheDir();
        sLogger.info("QJLauncher executable directory: {}, cache directory: {}",
                QJLauncherSettings.getExecutableDir(), mCacheDirPath);
        mCacheDirPath.toFile().mkdirs();
    }

    /**
     * v2 path: workspaces are validated before the cache is chosen, even when the descriptor is
     * not a workspace version. The shortcut file name is passed on only to the single-directory
     * cache.
     */
    public QJLauncher(QJDescriptor shortcut, Path shortcutFilename) throws QJLauncherException {
        this();
        QGalravoSplash.addToAndShowLoadingHistory("Validating workspace...");
        validateWorkspaces(mCacheDirPath.resolve(QJLauncherWorkspace.WORKSPACE));
        if (shortcut.isWorkspaceVersion()) {
            mCache = new QJCacheWorkspace(shortcut);
        } else {
            mCache = new QJCacheSingleDirectory(shortcut, shortcutFilename);
        }
    }

    /**
     * v1 path: unlike the v2 constructor, this validates workspaces only for a workspace-version
     * shortcut.
     */
    public QJLauncher(QJLauncherShortcut shortcut) throws QJLauncherException {
        this();
        if (shortcut.isWorkspaceVersion()) {
            validateWorkspaces(mCacheDirPath.resolve(QJLauncherWorkspace.WORKSPACE));
            mCache = new QJLauncherCacheMultiple( shortcut);
        } else {
            mCache = new QJLauncherCacheSingle(shortcut);
        }
    }

    /**
     * The command is built in this order: program, JRE-derived JVM args, proxy properties, then
     * for javaw the cache JVM args, -jar and the main jar, then the /workspacefile switch and
     * finally the app args. For example, exe name "app.exe" gives [bin/app.exe, -J<jvm args>,
     * -J-D<proxy>=<value>, /workspacefile=<path>, <app args>]. The child runs in the bin directory
     * with GALRAVO_JRE set, and it is not waited for.
     */
    public void launchShortcut() throws QJLauncherException
    {
        sLogger.info("QJLauncher launch shortcut");
        QGalravoSplash.showLoading("Starting up application");
        Path binDirPath = mCache.getBinDir();
        Path jreRootDirPath = mCache.getJreRootDir();
        ArrayList<String> processBuilderArgs = new ArrayList<>();
        String exeFileName = mCache.getExeFileName();
        sLogger.info("JRE root path: {}", jreRootDirPath);

        // If there is no exe file then start javaw.exe from the JRE with the Jar file arguments
        Path javaExePath = jreRootDirPath.resolve("bin").resolve("javaw.exe");
        // A null or an empty exe name both select the javaw.exe branch.
        if ((exeFileName != null) && !exeFileName.isEmpty()) {
            Path exePath = binDirPath.resolve(exeFileName);
            sLogger.info("Using Galravo runtime exe path: {}", exePath);
            processBuilderArgs.add(exePath.toString());
            passJVMArgs(jreRootDirPath, processBuilderArgs, true);
            passProxySettings(processBuilderArgs, true);

        } else {
            sLogger.info("Using Java exe: {}", javaExePath);
            // The javaw path is added wrapped in literal double quotes, whereas the exe path above
            // is added unquoted.
            processBuilderArgs.add("\"" + javaExePath + "\"");
            passJVMArgs(jreRootDirPath, processBuilderArgs, false);
            // Cache JVM args follow the JRE-derived ones, and -jar comes after all JVM options,
            // because everything after the jar path goes to the application.
            processBuilderArgs.addAll(mCache.getJvmArgs());
            passProxySettings(processBuilderArgs, false);
            processBuilderArgs.add("-jar");
            processBuilderArgs.add(mCache.getMainJarPath());
        }

        // getWorkspace may throw QJLauncherException here, before any process has been started.
        if (mCache.isWorkspaceVersion()) {
            processBuilderArgs.add("/workspacefile=" + mCache.getWorkspace().getWorkspaceFilePath());
        }
        processBuilderArgs.addAll(mCache.getAppArgs());

        sLogger.info("Process builder args:");
        for (String arg : processBuilderArgs) {
            sLogger.info("    {}", arg);
        }

        try {
            sLogger.info("Starting app");
            ProcessBuilder processBuilder = new ProcessBuilder(processBuilderArgs);
            // GALRAVO_JRE is the same variable that QJLauncherCache.getJreRootDir checks first.
            processBuilder.environment().put("GALRAVO_JRE", jreRootDirPath.toFile().toString());
            processBuilder
                    .directory(binDirPath.toFile())
                    .start();
            sLogger.info("App started");
        } catch (IOException e) {
            // A start failure is shown to the user and rethrown as a RuntimeException, so callers
            // that catch only QJLauncherException do not handle it; the finally block still hides
            // the splash.
            sLogger.error("Failed to start the app: {}", e, e);
            JOptionPane.showMessageDialog(null,
                    "Could not startup application" + e.getMessage(), "QJLauncher error", JOptionPane.ERROR_MESSAGE);
            throw new RuntimeException(e);
        } finally {
            sLogger.info("Hiding splash screen");
            QGalravoSplash.hide();
        }
    }

    /**
     * Reads the JRE description from the absolute root path and adds the effective arguments for
     * the THIN_CLIENT app id. For the exe, an argument such as -Xmx512m becomes -J-Xmx512m. A read
     * failure is shown in a dialog and rethrown unchecked.
     */
    private void passJVMArgs(Path jreRootDirPath, ArrayList<String> processBuilderArgs, boolean isExe) {
        QJvmInfo info;
        try {
            info = QJvmArguments.getJvmInfo(jreRootDirPath.toAbsolutePath().toString());
        } catch (IOException e) {
            sLogger.error("Failed to read JVM info: {}", e, e);
            JOptionPane.showMessageDialog(null,
                    "Could not read information from the JRE at: " + jreRootDirPath,
                    "QJLauncher error", JOptionPane.ERROR_MESSAGE);
            throw new RuntimeException(e);
        }
        List<String> jvmArgs = QJvmArguments.getEffectiveArgs(QAppId.THIN_CLIENT, info);
        if (isExe) {
            // The argument has to be prefixed for the loaded java runtime (-J)
            jvmArgs = jvmArgs.stream().map(arg -> "-J" + arg).collect(Collectors.toList());
        }
        processBuilderArgs.addAll(jvmArgs);
    }

    /**
     * For each name in QHttpClient.PROXY_ENV_LIST that is set as a system property of this JVM,
     * adds -Dname=value, or -J-Dname=value for the exe. Names that are not set are skipped.
     */
    private void passProxySettings(ArrayList<String> processBuilderArgs, boolean isExe) {

        String prefix = isExe ? "-J" : "";
        for (String variable : QHttpClient.PROXY_ENV_LIST) {
            String property = System.getProperty(variable);
            if (property != null)
                processBuilderArgs.add(prefix + "-D" + variable + "=" + property);
        }
    }

    /**
     * Files.walk includes its start path, so the root is filtered out, leaving only the direct
     * subdirectories, each of which gets a QJLauncherWorkspace. An IOException, for example when
     * the root does not exist, is printed and launching continues. A QJLauncherException from the
     * workspace constructor propagates.
     */
    private void validateWorkspaces(Path workspaceDirPath) throws QJLauncherException {
        try (Stream<Path> workspaceFiles = Files.walk(workspaceDirPath, MAX_DEPTH))
        {
            List<Path> workspaceDirs = workspaceFiles
                    .filter(p -> !p.equals(workspaceDirPath))
                    .filter(file -> Files.isDirectory(file))
                    .collect(Collectors.toList());

            for (Path dirPath : workspaceDirs) {
                // constructed only for its side effects on the workspace directory
                new QJLauncherWorkspace(dirPath);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
