/*
 * Entry point of the launcher: a static initializer first points the SLF4J simple logger at a
 * per-start log file, then main logs the arguments and routes by them. A silent install clears the
 * cache and workspace and registers the file association; no arguments registers it with a dialog;
 * one or two arguments launch a descriptor file. A launch reads the file as JSON, checks its
 * DescriptorVersion and optional UpgradeUrl against this launcher, then hands it to QJLauncher as
 * a V2 or a V1 model. Every path that stops the process goes through exit, so the log always
 * records the exit code.
 */
package com.galravo.qjlauncher.launcher;

import com.fasterxml.jackson.databind.JsonNode;
import com.galravo.qjlauncher.common.QJLauncherException;
import com.galravo.qjlauncher.common.QJLauncherToolkit;
import com.galravo.qjlauncher.common.QJLauncherVersion;
import com.galravo.qjlauncher.common.v1.QJLauncherShortcut;
import com.galravo.qjlauncher.common.v2.QJDescriptor;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeSet;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QJLauncherMain {

    /**
     * Used for both the log file name and the timestamp on each log line; milliseconds keep the
     * names of two starts in the same second distinct.
     */
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd_HH-mm-ss_SSS";
    /**
     * Assigned only in the static block, after the logger properties are set.
     */
    private static final Logger sLogger;

    static {
        // SLF4J simple logger configuration
        String startDateTime = new SimpleDateFormat(DATE_TIME_FORMAT).format(new Date());

        // Create log file in directory "<QJLauncher dir>\log\<yyyy-MM>"
        String yearAndMonth = startDateTime.substring(0, "yyyy-MM".length());
        // The timestamp starts with the "yyyy-MM" pattern, so its first seven characters give the
        // month folder that groups log files.
        Path logDirPath = getQJLauncherDir().resolve("log").resolve(yearAndMonth);
        logDirPath.toFile().mkdirs();
        Path logFilePath = logDirPath.resolve("QJLauncherLog-" + startDateTime + ".txt");

        // These properties must be in place before the first LoggerFactory call, because the
        // simple logger reads them when it initialises.
        setSlf4jSimpleLoggerProperty("defaultLogLevel", "info");
        setSlf4jSimpleLoggerProperty("logFile", logFilePath.toString());
        setSlf4jSimpleLoggerProperty("showLogName", "false");
        setSlf4jSimpleLoggerProperty("showThreadName", "false");
        setSlf4jSimpleLoggerProperty("showDateTime", "true");
        setSlf4jSimpleLoggerProperty("dateTimeFormat", DATE_TIME_FORMAT);

        // Created last so the logger picks up the properties set above.
        sLogger = LoggerFactory.getLogger(QJLauncherMain.class);
    }

    /**
     * Writes a property only when it is absent, so a value passed with -D on the command line wins
     * over these defaults.
     */
    private static void setSlf4jSimpleLoggerProperty(String key, String value) {
        String property = "org.slf4j.simpleLogger." + key;
        if (System.getProperty(property) == null) {
            System.setProperty(property, value);
        }
    }

    /**
     * LOCALAPPDATA gives "<LOCALAPPDATA>\Galravo\QJLauncher"; without it the path is built from
     * the working directory instead.
     */
    private static Path getQJLauncherDir() {
        String localAppData = System.getenv("LOCALAPPDATA");
        if (localAppData != null) {
            Path galravoAppDataPath = Paths.get(localAppData).resolve("Galravo");
            Path qjLauncherPath = galravoAppDataPath.resolve("QJLauncher");
            return qjLauncherPath;
        } else {
            // Fall back to a path built from the "user.dir" system property if LOCALAPPDATA is not set
            return Paths.get(System.getProperty("user.dir") + File.separator + "\\AppData\\Local\\Quintiq\\QJLauncher");
        }
    }

    public static void main(String[] args) throws QJLauncherException {
        sLogger.info("QJLauncher version {},app args:", "1.4.8");
        for (String arg : args) {
            sLogger.info("    " + arg);
        }

        sLogger.info("QJLauncher JVM args:");
        // The TreeSet sorts the JVM arguments and drops duplicates, so the log lists them in a
        // stable order.
        for (String jvmArg : new TreeSet<>(ManagementFactory.getRuntimeMXBean().getInputArguments())) {
            sLogger.info("    " + jvmArg);
        }

        // Do an upgrade-cache-and-workspace on a silent install
        if (args.length >= 1 && "/silent.install".equals(args[0])) {
            // Runs before the look and feel is set, since this branch never shows a dialog and
            // never returns: updateFileAssociationsAndExit always ends the process.
            upgradeCacheAndWorkspace();

            // Do a update-file-associations and exit
            if (args.length == 2 && "/all".equals(args[1])) {
                // A second argument "/all" selects the all-users mode; any other second argument
                // keeps it to the current user.
                updateFileAssociationsAndExit(false, false);
            } else {
                updateFileAssociationsAndExit(/*currentUserOnly*/true, false);
            }
        }

        // UI look and feel must be set before creating any Swing components
        try {
            // Set the UI look and feel to match the look and feel of the current OS
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            // A failure is only logged; Swing falls back to its default look and feel and the
            // launch continues.
            sLogger.warn("Failed to set UI look and feel: " + e, e);
        }

        // The dialog variant also exits, so the code below always has at least one argument.
        if (args.length == 0) {
            // No arguments, show update-file-associations dialog and exit
            updateFileAssociationsAndExit(/*currentUserOnly*/true, /*withGuiFeedback*/true);
        }

        // Set default uncaught exception handler
        setThreadDefaultUncaughtException();

        // This exception and anything else thrown from here on reaches the handler installed just
        // above, which shows an error dialog and exits with -1.
        if (args.length > 2) {
            throw new RuntimeException("Expected two or less arguments instead of " + args.length);
        }

        // Only the first argument is read on the launch path; the descriptor file path.
        Path shortcutFilePath = Paths.get(args[0]);
        if (!shortcutFilePath.toFile().exists()) {
            sLogger.error("Shortcut file not found: " + shortcutFilePath);
            JOptionPane.showMessageDialog(null,
                "Could not load descriptor file:\n" + args[0],
                "QJLauncher error",
                JOptionPane.ERROR_MESSAGE);
            // Exits before the splash appears, so a missing file shows only the error dialog.
            exit(-1);
        }

        // Show the Galravo splash screen every time after the argument checking.
        QGalravoSplash.show();

        // read the descriptor version to choose the correct parser and perform the flow
        try {
            sLogger.info("Launching shortcut: " + shortcutFilePath);
            String shortcutContents = QJLauncherToolkit.readFileToString(shortcutFilePath);
            JsonNode jsonNode = QJLauncherToolkit.readJsonTree(shortcutContents);

            // findPath searches the whole JSON tree, so a DescriptorVersion field nested at any
            // depth is accepted; the first match is used.
            JsonNode descriptorVersionPath = jsonNode.findPath("DescriptorVersion");
            if (descriptorVersionPath.isMissingNode()) {
                throw new RuntimeException("Can not find json field DescriptorVersion");
            }
            // asText returns the text form, so a numeric version also becomes a string.
            String descriptorVersion = descriptorVersionPath.asText();

            //validate UpgradeUrl from the descriptor file
            JsonNode upgradeUrl = jsonNode.path("UpgradeUrl");
            // The URL is parsed first so a malformed UpgradeUrl ends the process even when the
            // version itself is fine. A missing UpgradeUrl gives an empty string from asText and
            // therefore a null URL.
            validateVersion(descriptorVersion, validateUpgradeUrl(upgradeUrl.asText()));

            //check if the descriptor is a Version 2 (V2) Model, which contains the field "AppConfigZipUrl".
            if (isVersion2Model(jsonNode, descriptorVersion)) {
                // load model V2
                new QJLauncher(QJLauncherToolkit.readJson(shortcutContents, QJDescriptor.class), shortcutFilePath.getFileName()).launchShortcut();
            } else {
                // load model V1
                QGalravoSplash.showLoading("Downloading");
                // V1 descriptors are mapped to QJLauncherShortcut and shown a "Downloading" splash
                // here; the V2 path passes the file name and sets up its own splash.
                new QJLauncher(QJLauncherToolkit.readJson(shortcutContents, QJLauncherShortcut.class)).launchShortcut();
            }
        } catch (QJLauncherException e) {
            // Only QJLauncherException is turned into this dialog; runtime exceptions go to the
            // default uncaught handler instead.
            JOptionPane.showMessageDialog(null,
                "Failed to start descriptor file:\n" + args[0] + "\n" + e.getMessage(),
                "QJLauncher error",
                JOptionPane.ERROR_MESSAGE);
            exit(-1);
        }
    }

    /**
     * Both conditions are required: a version at or above V2_MODEL_VERSION and an AppConfigZipUrl
     * field anywhere in the tree. A V2 version without that field still loads as V1.
     */
    private static boolean isVersion2Model(JsonNode jsonNode, String descriptorVersion) {
        if(QJLauncherVersion.isNewerOrEqual(descriptorVersion, QJLauncherVersion.V2_MODEL_VERSION)) {
            JsonNode appConfigZipUrl = jsonNode.findPath("AppConfigZipUrl");
                return !appConfigZipUrl.isMissingNode();
        }
        return false;
    }

    /**
     * Returns null for null or empty input, the parsed URL for valid input, and never returns for
     * a malformed one.
     */
    private static URL validateUpgradeUrl(String descriptorUpgradeUrl) {
        try {
            // Optional field, return null if no value is provided
            return (descriptorUpgradeUrl != null && !descriptorUpgradeUrl.isEmpty()) ? new URL(descriptorUpgradeUrl) : null;
        } catch(MalformedURLException e) {
            JOptionPane.showMessageDialog(null,
                    "UpgradeUrl is invalid. Please set it to a valid URL or remove it by setting an empty value.",
                    "QJLauncher error",
                    JOptionPane.ERROR_MESSAGE);
            exit(-1);
            // Not reached, since exit ends the process, but the method must still return a value
            // on this path.
            return null;
        }
    }

    /**
     * Returns normally only for OLDER_SUPPORTED and for any result not listed; NEWER and
     * OLDER_NOT_SUPPORTED show a dialog and exit with -1.
     */
    private static void validateVersion(String descriptorVersion, URL descriptorUpgradeUrl) {
        // The descriptor file says which version of the launcher should be used.
        // Check if we support this version:
        switch (QJLauncherVersion.analyzeVersion(descriptorVersion)) {
            case NEWER:
                // The descriptor version is newer than the executing version. Ask the user to upgrade the launcher
                sLogger.info("Descriptor version " + descriptorVersion +
                    " is newer than the current QJLauncher version " + "1.4.8");
                if (descriptorUpgradeUrl != null) {
                    // UpgradeUrl is provided, show upgrade url and message that user must upgrade to support current descriptor
                    JPanel panel = getUpgradeUrlDialogPanel(descriptorVersion, descriptorUpgradeUrl);
                    // The panel replaces the plain message so the URL can be clicked; null options
                    // give the default single button.
                    JOptionPane.showOptionDialog(null, panel, "QJLauncher file version not supported",
                            JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, null, null);
                } else {
                    // UpgradeUrl not provided, ask the user to contact the system administrator
                    JOptionPane.showMessageDialog(null,
                            "Descriptor version (" + descriptorVersion + ") is "
                            + "newer than the current QJLauncher version (" + "1.4.8" + "). \n"
                            + "Please contact your system administrator to upgrade.",
                            "QJLauncher file version not supported",
                            JOptionPane.ERROR_MESSAGE);
                }
                exit(-1);
                break;

            case OLDER_SUPPORTED:
                // Older backwards compatible, so it can be handled by this QJLauncher version
                sLogger.info("Running an older, but backwards compatible supported QJLauncher file version: "
                    + descriptorVersion + ". Current version is: " + "1.4.8");
                break;

            case OLDER_NOT_SUPPORTED:
                // This QJLauncher version does not support the version in the downloaded descriptor file
                JOptionPane.showMessageDialog(null,
                    "Please upgrade the QJLauncher descriptor file to a newer version.\n"
                        + "This QJLauncher version (1.4.8"
                        + ") does not support the QJLauncher file version ("
                        + descriptorVersion + ")",
                    "QJLauncher file version not supported",
                    JOptionPane.ERROR_MESSAGE);
                exit(-1);
                break;

            // Any other result, such as an equal version, needs no action and the launch
            // continues.
            default:
                break;
        }
    }

    /**
     * Builds a two-row grid: row 0 holds the version message spanning both columns, row 1 holds
     * the instruction on the left and the clickable URL on the right.
     */
    private static JPanel getUpgradeUrlDialogPanel(String descriptorVersion, URL descriptorUpgradeUrl) {
        // Reusing the option pane's message font makes the labels match a normal JOptionPane
        // message.
        Font messageFont = (Font) UIManager.get("OptionPane.messageFont");
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridwidth = 2;
        c.fill = GridBagConstraints.HORIZONTAL;
        // The bottom and right insets leave a 3-pixel gap between the message and the row below.
        c.insets = new Insets(0, 0, 3, 3);
        JLabel label = new JLabel("Descriptor version (" + descriptorVersion + ") is "
                + "newer than the current QJLauncher version (" + "1.4.8" + ").");
        label.setFont(messageFont);
        panel.add(label, c);

        GridBagConstraints c1 = new GridBagConstraints();
        c1.gridx = 0;
        c1.gridy = 1;
        JLabel label1 = new JLabel("Please follow the link to update the QJLauncher: ");
        label1.setFont(messageFont);
        panel.add(label1, c1);

        // HTML text is what lets the label show a link-coloured URL; the listener below swaps the
        // text to add or remove an underline.
        JLabel link = new JLabel("<html><font color=\"#0000EE\">" + descriptorUpgradeUrl + "</font></html>");
        link.setFont(messageFont);
        GridBagConstraints c2 = new GridBagConstraints();
        c2.fill = GridBagConstraints.HORIZONTAL;
        c2.gridx = 1;
        c2.gridy = 1;
        panel.add(link, c2);
        // The hand cursor and the hover underline are the only cues that the label can be clicked.
        link.setCursor(new Cursor(Cursor.HAND_CURSOR));

        link.addMouseListener(new MouseListener() {
            @Override
            public void mouseClicked(MouseEvent e) {
                try {
                    // Opens the URL in the system browser; toURI can fail for a URL that parsed
                    // but is not a valid URI.
                    Desktop.getDesktop().browse(descriptorUpgradeUrl.toURI());
                } catch (IOException | URISyntaxException ex) {
                    sLogger.error("Cannot open upgrade url: " + ex, ex);
                    // Rethrown unchecked because the listener method cannot declare checked
                    // exceptions.
                    throw new RuntimeException(ex);
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                // nothing to do
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // nothing to do
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                // On hover the same URL is redrawn underlined; mouseExited restores the plain
                // text.
                link.setText("<html><font color=\"#0000ee\"><u>" + descriptorUpgradeUrl + "</u></font></html>");
            }

            @Override
            public void mouseExited(MouseEvent e) {
                link.setText("<html><font color=\"#0000ee\">" + descriptorUpgradeUrl + "</font></html>");
            }
        });
        return panel;
    }

    private static void setThreadDefaultUncaughtException() {
        // Covers every thread that has no handler of its own, including the main thread for the
        // rest of main.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            if (sLogger != null) {
                sLogger.error("Unhandled exception: " + throwable, throwable);
            }
            // Shows the throwable's message and full stack trace to the user before the process
            // ends.
            QJLauncherToolkit.showErrorDialog(
                "QJLauncher error",
                throwable.getMessage(),
                QJLauncherToolkit.stackTraceToString(throwable));
            exit(-1); // exit(-1) must be called here as a final fail-safe
        });
    }

    /**
     * Never returns: exits with 0 when the registry was updated or already up to date, and with 1
     * when a RuntimeException occurs, such as a missing icon file. The dialogs appear only when
     * withGuiFeedback is true, and their wording depends on currentUserOnly.
     */
    private static void updateFileAssociationsAndExit(boolean currentUserOnly, boolean withGuiFeedback) {
        try {
            Path exePath = QJLauncherToolkit.getCurrentExePath();
            sLogger.info("Associating .qjlauncher files with: " + exePath);
            // True means at least one registry key or value was created or changed.
            boolean registryUpdated = QJLauncherRegistryAccessor.updateFileAssociation(currentUserOnly, exePath.toString());
            if (registryUpdated) {
                sLogger.info("Done associating .qjlauncher files with: " + exePath);
                if (withGuiFeedback) {
                    if (currentUserOnly) {
                        JOptionPane.showMessageDialog(null, "The QJLauncher is now associated with *.qjlauncher files for this user",
                            "Galravo JLauncher", JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        JOptionPane.showMessageDialog(null, "The QJLauncher is now associated with *.qjlauncher files for all users",
                            "Galravo JLauncher", JOptionPane.INFORMATION_MESSAGE);
                    }
                }
            } else {
                sLogger.info("Nothing to do; .qjlauncher files were already associated with: " + exePath);
                if (withGuiFeedback) {
                    if (currentUserOnly) {
                        JOptionPane.showMessageDialog(null, "The QJLauncher is already associated with *.qjlauncher files for this user",
                            "Galravo JLauncher", JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        JOptionPane.showMessageDialog(null, "The QJLauncher is already associated with *.qjlauncher files for all users",
                            "Galravo JLauncher", JOptionPane.INFORMATION_MESSAGE);
                    }
                }
            }
            exit(0);
        } catch (RuntimeException e) {
            sLogger.error("Failed to update .qjlauncher file associations: " + e, e);
            exit(1);
        }
    }

    /**
     * Deletes the cache directory and then the workspace path inside it; a QJLauncherException
     * from either delete leaves main, since the silent install branch does not catch it.
     */
    private static void upgradeCacheAndWorkspace() throws QJLauncherException {
        // Delete the cache directory
        Path cachePath = QJLauncherToolkit.getCacheDir();
        sLogger.info("Deleting the cache directory: " + cachePath);
        QJLauncherToolkit.deleteFileOrDir(cachePath.toFile());

        // Delete the workspace files
        Path workspacePath = cachePath.resolve(QJLauncherWorkspace.WORKSPACE);
        sLogger.info("Deleting the workspace directory: " + workspacePath);
        QJLauncherToolkit.deleteFileOrDir(workspacePath.toFile());

        sLogger.info("Cache and workspace upgrade complete");
    }

    /**
     * Every shutdown passes through here so the log ends with the exit code: 0 is logged as a
     * normal exit, any other value as an error.
     */
    private static void exit(int code) {
        if (code == 0) {
            sLogger.info("Normal exit");
        } else {
            sLogger.error("Exiting with error code: " + code);
        }
        System.exit(code);
    }
}
