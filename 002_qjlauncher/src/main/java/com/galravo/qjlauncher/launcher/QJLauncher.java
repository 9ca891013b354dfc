/*
 * Builds and starts the desktop application as a separate process from a cached distribution that
 * a shortcut describes. A constructor creates the cache directory, may check each workspace
 * subdirectory, and picks a cache implementation from the shortcut type and its workspace flag.
 * launchShortcut then asks that cache for paths and arguments and builds one of two command lines:
 * a native runtime executable in the bin directory, or javaw.exe from the JRE. For the javaw.exe
 * command, extra JVM flags depend on running java.exe -version first. The splash screen is updated
 * during setup and hidden whether or not the process starts.
 */
package com.galravo.qjlauncher.launcher;

import com.galravo.qjlauncher.common.QJLauncherException;
import com.galravo.qjlauncher.common.QJLauncherToolkit;
import com.galravo.qjlauncher.common.httpconnection.QHttpClient;
import com.galravo.qjlauncher.common.v1.QJLauncherShortcut;
import com.galravo.qjlauncher.common.v2.QJDescriptor;
import com.galravo.qjlauncher.launcher.v1.QJLauncherCacheMultiple;
import com.galravo.qjlauncher.launcher.v1.QJLauncherCacheSingle;
import com.galravo.qjlauncher.launcher.v2.QJCacheSingleDirectory;
import com.galravo.qjlauncher.launcher.v2.QJCacheWorkspace;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QJLauncher
{
    private static final Logger sLogger = LoggerFactory.getLogger(QJLauncher.class);

    /**
     * Depth passed to Files.walk in validateWorkspaces, so only the direct children of the
     * workspace directory are visited.
     */
    public static final int MAX_DEPTH = 1;
    /**
     * Set by the two shortcut constructors; the no-argument constructor leaves it null, so
     * launchShortcut needs one of the other constructors first.
     */
    private QJLauncherCache mCache;
    private final Path mCacheDirPath;

    public QJLauncher()
    {
        mCacheDirPath = QJLauncherToolkit.getCacheDir();
        sLogger.info("QJLauncher working directory: " + QJLauncherToolkit.getWorkingDir() + ", cache directory: " + mCacheDirPath);
        // Creates the cache directory and any missing parents; a directory that already exists is
        // left as it is.
        mCacheDirPath.toFile().mkdirs();
    }

    public QJLauncher(QJDescriptor shortcut, Path shortcutFilename) throws QJLauncherException
    {
        this();
        QGalravoSplash.addToAndShowLoadingHistory("Validating workspace...");
        // Runs for every descriptor, workspace version or not, and before the cache object is
        // built, so a QJLauncherException raised while checking a workspace stops construction.
        validateWorkspaces(mCacheDirPath.resolve(QJLauncherWorkspace.WORKSPACE));
        if (shortcut.isWorkspaceVersion())
        {
            mCache = new QJCacheWorkspace(shortcut, shortcutFilename);
        } else
        {
            mCache = new QJCacheSingleDirectory(shortcut, shortcutFilename);
        }
    }

    public QJLauncher(QJLauncherShortcut shortcut) throws QJLauncherException
    {
        this();
        // Unlike the descriptor constructor, workspaces are checked here only when the shortcut is
        // a workspace version.
        if (shortcut.isWorkspaceVersion())
        {
            validateWorkspaces(mCacheDirPath.resolve(QJLauncherWorkspace.WORKSPACE));
            mCache = new QJLauncherCacheMultiple(shortcut);
        } else
        {
            mCache = new QJLauncherCacheSingle(shortcut);
        }
    }

    public void launchShortcut() throws QJLauncherException
    {
        sLogger.info("QJLauncher launch shortcut");
        QGalravoSplash.showLoading("Starting up application");

        Path binDirPath = mCache.getBinDir();
        // Read even for the executable branch, because it is also exported to the child as
        // GALRAVO_JRE, and QJLauncherCache.getJreRootDir prefers that variable when it is set.
        Path jreRootDirPath = mCache.getJreRootDir();
        ArrayList<String> processBuilderArgs = new ArrayList<>();
        final String exeFileName = mCache.getExeFileName();
        // A non-empty executable name selects the native runtime; a null or empty name falls back
        // to starting the main jar with javaw.exe.
        if (exeFileName != null && !exeFileName.isEmpty()) {
            Path exePath = binDirPath.resolve(exeFileName);
            sLogger.info("Using Galravo runtime exe path: " + exePath);
            processBuilderArgs.add(exePath.toString());
            // Proxy properties get the -J prefix in this branch and no prefix in the java branch.
            passProxySettings(processBuilderArgs, true);
            if (mCache.isWorkspaceVersion()) {
                processBuilderArgs.add("/workspacefile=" + mCache.getWorkspace().getWorkspaceFilePath());
            }
        } else {
            sLogger.info("JRE root path: " + jreRootDirPath);
            Path javaExePath = jreRootDirPath.resolve("bin").resolve("javaw.exe");
            sLogger.info("Using Java exe: " + javaExePath);
            // The path is wrapped in literal double quotes, so this first argument contains the
            // quote characters themselves.
            processBuilderArgs.add("\"" + javaExePath + "\"");

            // Probes the JRE once; the result decides which extra JVM flags come before the
            // cache's own JVM arguments.
            JavaInfo javaInfo = getJavaInfo(jreRootDirPath);
            if (javaInfo.isOpenJDK()) {
                passOpenJDKJvmArgs(processBuilderArgs);
            }
            // Example: a probe reporting 17 or 21 adds the module flags; one reporting 1.8 parses
            // to 8 and adds none.
            if (javaInfo.getMajorVersion() >= 17) {
                passJRE17AndAboveJvmArgs(processBuilderArgs);
            }
            processBuilderArgs.addAll(mCache.getJvmArgs());
            passProxySettings(processBuilderArgs, false);
            // Everything before -jar is a JVM option; the jar path follows it, and the workspace
            // file and application arguments come after it, where the java launcher hands them to
            // the application.
            processBuilderArgs.add("-jar");
            processBuilderArgs.add(mCache.getMainJarPath());
            if (mCache.isWorkspaceVersion()) {
                processBuilderArgs.add("/workspacefile=" + mCache.getWorkspace().getWorkspaceFilePath());
            }
        }
        // Appended last in both branches, after the workspace file argument when there is one.
        processBuilderArgs.addAll(mCache.getAppArgs());
        sLogger.info("Process builder args:");
        for(String arg:processBuilderArgs) {
            sLogger.info("    "+arg);
        }

        try
        {
            sLogger.info("Starting app");
            ProcessBuilder processBuilder = new ProcessBuilder(processBuilderArgs);
            // Set only in the child's environment; the launcher's own environment is not changed.
            processBuilder.environment().put("GALRAVO_JRE", jreRootDirPath.toFile().toString());
            // The process is started and not waited on, and its output streams are not read.
            processBuilder
                    .directory(binDirPath.toFile())
                    .start();
            sLogger.info("App started");
        } catch (IOException e)
        {
            sLogger.error("Failed to start the app: " + e, e);
            // The dialog is shown before the exception is rethrown unchecked; the finally block
            // still hides the splash.
            JOptionPane.showMessageDialog(null, "Could not startup application" + e.getMessage(), "QJLauncher error", JOptionPane.ERROR_MESSAGE);
            throw new RuntimeException(e);
        } finally {
            sLogger.info("Hiding splash screen");
            QGalravoSplash.hide();
        }
    }

    /**
     * Runs java.exe -version with stderr merged into stdout and reads only the first line of
     * output. The vendor counts as OpenJDK when that line starts with openjdk.
     */
    private JavaInfo getJavaInfo(Path jreRootDirPath) {
        JavaInfo javaInfo = new JavaInfo();
        String javaVersion = "17";  //Default 17 if not found in dynamic java check
        String s = null;
        try
        {
            // Built with Windows backslashes, like the javaw.exe path in launchShortcut.
            ProcessBuilder pb = new ProcessBuilder(jreRootDirPath + "\\bin\\java.exe", "-version").redirectErrorStream(true);
            Process p = pb.start();
            try (BufferedReader stdInput = new BufferedReader(new
                    InputStreamReader(p.getInputStream()))) {
                s = stdInput.readLine();
                if (s != null) {
                    if (s.startsWith("openjdk")) {
                        javaInfo.setOpenJDK(true);
                    }
                    // The version is the text between the first and last double quote. If the line
                    // has no quotes, substring throws, the exception is caught, and the version
                    // stays at 17; the same fallback applies when the process cannot be started.
                    int versionStartIndex = s.indexOf("\"");
                    int versionEndIndex = s.lastIndexOf("\"");
                    String fullVersion = s.substring(versionStartIndex + 1, versionEndIndex);
                    // Splits on dots, dashes and plus signs and takes the first token, or the
                    // second when the first is 1. Example: java version "1.8.0_292" gives 8, and
                    // openjdk version "17.0.2" gives 17 with OpenJDK set.
                    StringTokenizer tokenizer = new StringTokenizer(fullVersion, ".-+");
                    if (tokenizer.hasMoreTokens()) {
                        javaVersion = tokenizer.nextToken();
                        if (javaVersion.equals("1")) { // legacy "1.x" version scheme
                            javaVersion = tokenizer.nextToken();
                        }
                    }
                }
            }

        } catch (Exception e)
        {
        }
        sLogger.info("Java version = " + javaVersion);
        // Parsing happens outside the try, so a non-numeric token would throw
        // NumberFormatException to the caller.
        javaInfo.setMajorVersion(Integer.parseInt(javaVersion));
        return javaInfo;
    }

    /**
     * Adds module and package access flags used for JRE 17 and later as separate tokens. Each
     * --add-opens or --add-exports is followed by its module/package=ALL-UNNAMED target, so each
     * pair must stay together and in this order.
     */
    private void passJRE17AndAboveJvmArgs(ArrayList<String> processBuilderArgs) {
        processBuilderArgs.add("--add-modules=java.desktop");
        processBuilderArgs.add("--add-opens");
        processBuilderArgs.add("java.desktop/sun.awt=ALL-UNNAMED");
        processBuilderArgs.add("--add-opens");
        processBuilderArgs.add("java.desktop/sun.awt.image=ALL-UNNAMED");
        processBuilderArgs.add("--add-opens");
        processBuilderArgs.add("java.desktop/javax.swing=ALL-UNNAMED");
        processBuilderArgs.add("--add-opens");
        processBuilderArgs.add("java.desktop/java.awt=ALL-UNNAMED");
        processBuilderArgs.add("--add-opens");
        processBuilderArgs.add("java.base/java.net=ALL-UNNAMED");
        processBuilderArgs.add("--add-opens");
        processBuilderArgs.add("java.base/jdk.internal.misc=ALL-UNNAMED");
        processBuilderArgs.add("--add-opens");
        processBuilderArgs.add("java.base/java.nio=ALL-UNNAMED");
        processBuilderArgs.add("--add-opens");
        processBuilderArgs.add("java.desktop/javax.swing=ALL-UNNAMED");
        processBuilderArgs.add("--add-opens");
        processBuilderArgs.add("jdk.unsupported.desktop/jdk.swing.interop=ALL-UNNAMED");
        processBuilderArgs.add("--add-exports");
        processBuilderArgs.add("java.desktop/sun.java2d=ALL-UNNAMED");
        processBuilderArgs.add("--add-exports");
        processBuilderArgs.add("java.desktop/sun.swing=ALL-UNNAMED");
        processBuilderArgs.add("--add-exports");
        processBuilderArgs.add("java.desktop/com.sun.java.swing.plaf.windows=ALL-UNNAMED");
        processBuilderArgs.add("--add-exports");
        processBuilderArgs.add("java.base/sun.net.www.protocol.http=ALL-UNNAMED");
        processBuilderArgs.add("--add-exports");
        processBuilderArgs.add("java.base/sun.net.www.protocol.https=ALL-UNNAMED");
    }

    /**
     * Adds a single JIT exclusion option naming one method; called only when the probed version
     * line starts with openjdk.
     */
    private void passOpenJDKJvmArgs(ArrayList<String> processBuilderArgs) {
        processBuilderArgs.add("-Xjit:exclude={java/awt/TexturePaintContext.getRaster(IIII)Ljava/awt/image/Raster;}");
    }

    /**
     * Copies each system property named in QHttpClient.PROXY_ENV_LIST that is set in this launcher
     * into a -D option for the child, skipping unset ones. Example: a property V set to P yields
     * -DV=P, or -J-DV=P when isExe is true.
     */
    private void passProxySettings(ArrayList<String> processBuilder, boolean isExe) {
        final String prefix = isExe ? "-J" : "";
        for(String variable:QHttpClient.PROXY_ENV_LIST) {
            String property = System.getProperty(variable);
            if(property != null) {
                processBuilder.add(prefix+"-D"+variable+"="+property);
            }
        }
    }

    /**
     * Visits the workspace directory and its direct children, skips the directory itself and
     * non-directories, and constructs a QJLauncherWorkspace for each subdirectory. The objects are
     * discarded, so all work happens in that constructor. An IOException from the walk, such as a
     * missing workspace directory, is printed and not rethrown, so startup continues.
     */
    private void validateWorkspaces(Path workspaceDirPath) throws QJLauncherException
    {
        try (Stream<Path> workspaceFiles = Files.walk(workspaceDirPath, MAX_DEPTH)) {
            final List<Path> collect = workspaceFiles
                    .filter(p -> !p.equals(workspaceDirPath))
                    .filter(entry -> Files.isDirectory(entry))
                    .collect(Collectors.toList());
            for (Path dirPath : collect) {
                new QJLauncherWorkspace(dirPath);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the probe result; its defaults, not OpenJDK and version 17, match the fallback in
     * getJavaInfo.
     */
    private class JavaInfo {
        private boolean mOpenJDK = false;
        private int mMajorVersion = 17;

        public boolean isOpenJDK() {
            return mOpenJDK;
        }

        public void setOpenJDK(boolean openJDK) {
            mOpenJDK = openJDK;
        }

        public int getMajorVersion() {
            return mMajorVersion;
        }

        public void setMajorVersion(int majorVersion) {
            mMajorVersion = majorVersion;
        }
    }
}
