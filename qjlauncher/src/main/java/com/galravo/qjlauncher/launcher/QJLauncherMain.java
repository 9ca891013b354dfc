/*
 * Entry point that configures logging, then either registers the .qjlauncher file association or
 * launches a descriptor file. With /silent.install, main wipes the cache and stores the bundled
 * JRE digest, then registers for the current user, or for all users with /all. With no arguments
 * it registers and confirms in a dialog; both paths end the process through exit. Otherwise it
 * reads the descriptor JSON, checks its DescriptorVersion against this launcher, picks the v1 or
 * v2 model and hands it to QJLauncher. Failures end in dialogs and non-zero exit codes through the
 * shared exit helper.
 */
package com.galravo.qjlauncher.launcher;

import com.fasterxml.jackson.databind.JsonNode;
import com.galravo.qjlauncher.common.QJLauncherException;
import com.galravo.qjlauncher.common.QJLauncherSettings;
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
     * Used both for log file names and for log timestamps. Its first seven characters hold the
     * year and month, which name the monthly log folder.
     */
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd_HH-mm-ss_SSS";

    /*
     * The call to setSlf4jSimpleLoggerProperty() must be done BEFORE calling LoggerFactory.getLogger().
     * Otherwise, the logger will be configured with the default settings, not the desired ones!
     */
    static {
        // Static initializers run in textual order, so this block runs before the sLogger
        // initializer below and the properties are in place when getLogger is first called.
        String startDateTime = new SimpleDateFormat(DATE_TIME_FORMAT).format(new Date());
        /*
         * The intermediate directories will be automatically created if they don't exist.
         */
        String yearAndMonth = startDateTime.substring(0, "yyyy-MM".length());
        // Log files are grouped per month as <data dir>/log/<year-month>/QJLauncherLog-<start
        // timestamp>.txt. The timestamp includes milliseconds, so separate runs get separate
        // files.
        Path logDirPath = QJLauncherSettings.getDataDir().resolve("log").resolve(yearAndMonth);
        logDirPath.toFile().mkdirs();
        Path logFilePath = logDirPath.resolve("QJLauncherLog-" + startDateTime + ".txt");

        setSlf4jSimpleLoggerProperty("defaultLogLevel", "info");
        setSlf4jSimpleLoggerProperty("logFile", logFilePath.toString());
        setSlf4jSimpleLoggerProperty("showLogName", "false");
        setSlf4jSimpleLoggerProperty("showThreadName", "false");
        setSlf4jSimpleLoggerProperty("showDateTime", "true");
        setSlf4jSimpleLoggerProperty("dateTimeFormat", DATE_TIME_FORMAT);
    }

    private static final Logger sLogger = LoggerFactory.getLogger(QJLauncherMain.class);

    /**
     * Set the system property for SLF4J simple logger only if property is not set by higher authority
     * (ex. `-Dorg.slf4j.simpleLogger.logFile=${PATH}/QJLauncherLog.txt` <-- different filename than default logging)
     * @param key key setting INSIDE "org.slf4j.simpleLogger"
     * @param value value
     */
    private static void setSlf4jSimpleLoggerProperty(String key, String value) {
        // For example, key logFile becomes org.slf4j.simpleLogger.logFile; an existing value, such
        // as one given with -D, is left as it is.
        String fqdnKey = "org.slf4j.simpleLogger." + key;
        if (System.getProperty(fqdnKey) != null) {
            return;
        }
        System.setProperty(fqdnKey, value);
    }

    /**
     * Accepted arguments: /silent.install, optionally followed by /all; no arguments; or a
     * descriptor path plus an optional second argument, which this method does not read. A
     * QJLauncherException from upgradeCacheAndWorkspace propagates out of main.
     */
    public static void main(String[] args) throws QJLauncherException
    {
        sLogger.info("QJLauncher version {},app args:", QJLauncherVersion.VERSION_STRING);
        for (String arg : args) {
            sLogger.info("    {}", arg);
        }
        sLogger.info("QJLauncher JVM args:");
        // JVM input arguments are logged in sorted order; the TreeSet also collapses duplicates.
        for (String arg : new TreeSet<>(ManagementFactory.getRuntimeMXBean().getInputArguments())) {
            sLogger.info("    {}", arg);
        }

        // /silent.install: there will no graphical interface for file associations usage;
        if (args.length >= 1 && "/silent.install".equals(args[0])){
            // The cache wipe must come first, because the registration step below always ends the
            // process through exit.
            upgradeCacheAndWorkspace();
        }

        if (args.length >= 1 && "/silent.install".equals(args[0])) {
            // /all removes keys from earlier installations and then registers for all users; any
            // other second argument, or none, registers for the current user only. Both silent
            // paths pass withGuiFeedback false, so no dialog appears.
            if (args.length >= 2 && "/all".equals(args[1])) {
                sLogger.info("\"/silent.install /all\" called, registry will be done for all users.");
                // Make a clean registration: first delete the keys from previous installations, then re-register the keys.
                sLogger.info("Make a clean registration: first delete the keys from previous installations, then re-register the keys.");
                removeFileAssociations();
                updateFileAssociationsAndExit(false, false);
            } else {
                sLogger.info("\"/silent.install \" called, registry will be done for current user.");
                updateFileAssociationsAndExit(true, false);
            }
        }

        try {
            // A look-and-feel failure is only logged and is not fatal.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            sLogger.warn("Failed to set UI look and feel: {}", e, e);
        }

        // Without arguments only the file associations are registered, with GUI feedback
        if (args.length == 0) {
            // updateFileAssociationsAndExit always ends in exit, so args[0] below is reached only
            // when at least one argument exists.
            updateFileAssociationsAndExit(true, true);
        }

        // Following lines are executed only when a descriptor file is passed
        setThreadDefaultUncaughtException();

        // Only one or two arguments get past here. Three or more throw, and the handler just
        // installed reports this in a dialog and exits with -1.
        if (args.length > 2) {
            throw new RuntimeException("Expected two or less arguments instead of " + args.length);
        }

        final Path shortcutFilePath = Paths.get(args[0]);

        // A missing file is reported before the splash is shown; exit ends the process there.
        if (!shortcutFilePath.toFile().exists()) {
            sLogger.error("Shortcut file not found: {}", shortcutFilePath);
            JOptionPane.showMessageDialog(null,
                    "Could not load descriptor file:\n" + args[0], "QJLauncher error", JOptionPane.ERROR_MESSAGE);
            exit(-1);
        }

        // Show splash screen if possible
        QGalravoSplash.show();

        try {
            sLogger.info("Launching shortcut: {}", shortcutFilePath);
            // The file is read once as text and parsed twice: as a tree here for the version
            // checks, then bound to the chosen model class.
            String shortcutContents = QJLauncherToolkit.readFileToString(shortcutFilePath);
            JsonNode jsonNode = QJLauncherToolkit.readJsonTree(shortcutContents);

            // A shortcut (descriptor) file must have the DescriptorVersion field
            JsonNode descriptorVersionPath = jsonNode.findPath("DescriptorVersion");
            // findPath searches the whole tree, so a DescriptorVersion nested at any depth is
            // accepted. A missing field throws a RuntimeException, which the catch below does not
            // handle, so it reaches the default handler.
            if (descriptorVersionPath.isMissingNode()) {
                throw new RuntimeException("Can not find json field DescriptorVersion");
            }
            String descriptorVersion = descriptorVersionPath.asText();
            // Check if the QJLauncher version supports the shortcut (descriptor) file
            JsonNode upgradeUrl = jsonNode.path("UpgradeUrl");

            // This will exit if the descriptor version is not supported
            // and display, if needed, a dialog with the UpgradeUrl
            // if UpgradeUrl is not valid, the program will exit gracefully
            validateVersion(descriptorVersion, validateUpgradeUrl(upgradeUrl.asText()));

            // v2 is chosen only when isVersion2Model agrees; every other descriptor is bound to
            // the v1 class and shows the downloading message.
            if (isVersion2Model(jsonNode, descriptorVersion)) {
                // new model (V2)
                new QJLauncher(QJLauncherToolkit.readJson(shortcutContents, QJDescriptor.class),
                        shortcutFilePath.getFileName()).launchShortcut();

            } else {
                // old model (V1)
                QGalravoSplash.showLoading("Downloading");
                // The v1 constructor takes no file name, unlike the v2 one above.
                new QJLauncher(QJLauncherToolkit.readJson(shortcutContents, QJLauncherShortcut.class))
                        .launchShortcut();
            }
        } catch (QJLauncherException e) {
            // Only QJLauncherException is caught here; runtime exceptions from building or
            // launching go to the default uncaught-exception handler instead.
            JOptionPane.showMessageDialog(null,
                    "Failed to start descriptor file:\n" + args[0] + "\n" + e.getMessage(),
                    "QJLauncher error", JOptionPane.ERROR_MESSAGE);
            exit(-1);
        }
    }

    /**
     * @return true if it's version2
     */
    private static boolean isVersion2Model(JsonNode jsonNode, String descriptorVersion) {
        // the version 2 model requires descriptor version 1.3.5 or newer
        if (QJLauncherVersion.isNewerOrEqual(descriptorVersion, QJLauncherVersion.V2_MODEL_VERSION)) {
            // findPath also matches nested fields. A descriptor with a new enough version but no
            // AppConfigZipUrl still uses the v1 model.
            JsonNode appConfigZipUrl = jsonNode.findPath("AppConfigZipUrl");
            return !appConfigZipUrl.isMissingNode();
        }
        return false;
    }

    /**
     * If there is an UpgradeUrl (for the descriptor version) then create an URL for it.
     * The program will exit gracefully if the UpgradeUrl is invalid.
     */
    private static URL validateUpgradeUrl(String descriptorUpgradeUrl) {
        // Returns null for null or empty input. Jackson's asText gives an empty string for a
        // missing UpgradeUrl, so an absent field means no link. A malformed URL ends the process,
        // so this method returns only a valid URL or null.
        URL upgradeUrl = null;
        try {
            if (descriptorUpgradeUrl != null && !descriptorUpgradeUrl.isEmpty()) {
                upgradeUrl = new URL(descriptorUpgradeUrl);
            }
        } catch (MalformedURLException e) {
            JOptionPane.showMessageDialog(null,
                    "UpgradeUrl is invalid. Please set it to a valid URL or remove it by setting an empty value.",
                    "QJLauncher error", JOptionPane.ERROR_MESSAGE);
            exit(-1);
        }
        return upgradeUrl;
    }

    /**
     * The program will exit gracefully if the QJLauncher version does not support the shortcut (descriptor) version
     */
    private static void validateVersion(String descriptorVersion, URL descriptorUpgradeUrl) {
        // NEWER and OLDER_NOT_SUPPORTED end the process with -1. OLDER_SUPPORTED only logs, and
        // any value not matched here returns without action.
        switch (QJLauncherVersion.analyzeVersion(descriptorVersion)) {
            case NEWER:
                sLogger.info("Descriptor version {} is newer than the current QJLauncher version {}", descriptorVersion,
                        QJLauncherVersion.VERSION_STRING);
                // When an upgrade URL is present, a panel with a clickable link replaces the plain
                // text message.
                if (descriptorUpgradeUrl != null) {
                    JPanel panel = getUpgradeUrlDialogPanel(descriptorVersion, descriptorUpgradeUrl);
                    JOptionPane.showOptionDialog(null, panel, "QJLauncher file version not supported",
                            JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, null, null);
                } else {
                    JOptionPane.showMessageDialog(null,
                            "Descriptor version (" + descriptorVersion + ") is newer than the current QJLauncher version"
                                    + " (" + QJLauncherVersion.VERSION_STRING + "). \n" +
                                    "Please contact your system administrator to upgrade.",
                            "QJLauncher file version not supported", JOptionPane.ERROR_MESSAGE);
                }
                exit(-1);
                break;

            case OLDER_NOT_SUPPORTED:
                JOptionPane.showMessageDialog(null, "Please upgrade the QJLauncher descriptor file to a newer version.\n" +
                        "This QJLauncher version (" + QJLauncherVersion.VERSION_STRING + ") does not support the QJLauncher file version (" + descriptorVersion + ")",
                        "QJLauncher file version not supported", JOptionPane.ERROR_MESSAGE);
                exit(-1);
                break;

            case OLDER_SUPPORTED:
                sLogger.info("Running an older, but backwards compatible supported QJLauncher file version: {}. Current version is: {}",
                        descriptorVersion, QJLauncherVersion.VERSION_STRING);
                break;
        }
    }

    /**
     * A dialog panel like the OptionPane.ERROR_MESSAGE, but having as text a link with the descriptorUpgradeUrl
     */
    private static JPanel getUpgradeUrlDialogPanel(String descriptorVersion, URL descriptorUpgradeUrl) {
        // Uses the option pane's message font so the custom labels match an ordinary message
        // dialog.
        Font messageFont = (Font) UIManager.get("OptionPane.messageFont");
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        // The first row spans both columns; the second row puts the prompt in column 0 and the
        // link in column 1.
        c.gridwidth = 2;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 0, 3, 3);

        JLabel label = new JLabel("Descriptor version (" + descriptorVersion + ") is newer than the current QJLauncher version"
                + " (" + QJLauncherVersion.VERSION_STRING + ").");
        label.setFont(messageFont);
        panel.add(label, c);

        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 1;

        label = new JLabel("Please follow the link to update the QJLauncher: ");
        label.setFont(messageFont);
        panel.add(label, c);

        // The link is plain HTML-coloured text. The listener below opens it on click and
        // underlines it on hover.
        JLabel link = new JLabel("<html><font color=\"#0000EE\">" + descriptorUpgradeUrl + "</font></html>");
        link.setFont(messageFont);
        c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 1;
        c.gridy = 1;
        panel.add(link, c);

        link.setCursor(new Cursor(Cursor.HAND_CURSOR));
        link.addMouseListener(new MouseListener() {
            @Override
            public void mouseClicked(MouseEvent e) {
                try {
                    // Opens the URL in the default browser. A failure is logged and rethrown
                    // unchecked from the event thread.
                    Desktop.getDesktop().browse(descriptorUpgradeUrl.toURI());
                } catch (IOException | URISyntaxException ex) {
                    sLogger.error("Cannot open upgrade url: {}", ex, ex);
                    throw new RuntimeException(ex);
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {

            }

            @Override
            public void mouseReleased(MouseEvent e) {

            }

            @Override
            public void mouseEntered(MouseEvent e) {
                // Hovering underlines the link; mouseExited restores the plain form.
                link.setText("<html><font color=\"#0000ee\"><u>" + descriptorUpgradeUrl + "</u></font></html>");
            }

            @Override
            public void mouseExited(MouseEvent e) {
                link.setText("<html><font color=\"#0000ee\">" + descriptorUpgradeUrl + "</font></html>");
            }
        });

        return panel;
    }

    /**
     * Installed only on the descriptor path, after the no-argument and silent-install paths have
     * exited. Any uncaught throwable is logged, shown with its stack trace and ends the process
     * with -1.
     */
    private static void setThreadDefaultUncaughtException() {
        // Set up handler for uncaught exceptions
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) ->
        {
            // Check that the logger exists before writing to it
            if (sLogger != null) {
                sLogger.error("Unhandled exception: {}", throwable, throwable);
            }

            QJLauncherToolkit.showErrorDialog("QJLauncher error", throwable.getMessage(),
                    QJLauncherToolkit.stackTraceToString(throwable));
            exit(-1);
        });
    }

    /**
     * Registers the running executable's path for .qjlauncher files. currentUserOnly chooses
     * per-user or all-users scope, and withGuiFeedback decides whether a dialog reports the
     * result. It never returns: exit 0 when registration is done or was already in place, exit 1
     * on a RuntimeException.
     */
    private static void updateFileAssociationsAndExit(boolean currentUserOnly, boolean withGuiFeedback) {
        try {
            Path exePath = QJLauncherSettings.getCurrentExePath();
            sLogger.info("Associating .qjlauncher files with: {} for {}", exePath,
                    currentUserOnly ? "current user" : "all users.");
            // A false result is treated as the association already pointing at this executable.
            boolean registryUpdated = QJLauncherRegistryAccessor.updateFileAssociation(currentUserOnly, exePath.toString());
            if (registryUpdated) {
                sLogger.info("Done associating .qjlauncher files with: {}", exePath);
                if (withGuiFeedback) {
                    if (currentUserOnly) {
                        JOptionPane.showMessageDialog(null, "The QJLauncher is now associated with *.qjlauncher files for this user", "Galravo JLauncher",
                                JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        JOptionPane.showMessageDialog(null, "The QJLauncher is now associated with *.qjlauncher files for all users", "Galravo JLauncher",
                                JOptionPane.INFORMATION_MESSAGE);
                    }
                }
            } else {
                sLogger.info("Nothing to do; .qjlauncher files were already associated with: {}", exePath);
                if (withGuiFeedback) {
                    if (currentUserOnly) {
                        JOptionPane.showMessageDialog(null, "The QJLauncher is already associated with *.qjlauncher files for this user", "Galravo JLauncher",
                                JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        JOptionPane.showMessageDialog(null, "The QJLauncher is already associated with *.qjlauncher files for all users", "Galravo JLauncher",
                                JOptionPane.INFORMATION_MESSAGE);
                    }
                }
            }

            exit(0);
        }catch (RuntimeException e){
            sLogger.error("Failed to update .qjlauncher file associations: {}", e, e);
            exit(1);
        }
    }

    /**
     * Unlike registration, removal failures are only logged and the method returns, so the /all
     * path still goes on to register.
     */
    private static void removeFileAssociations() {
        try {
            sLogger.info("Removing .qjlauncher file association from registry.");
            boolean registryUpdated = QJLauncherRegistryAccessor.removeFileAssociation();
            if (registryUpdated) {
                sLogger.info("Done removing .qjlauncher file association from registry.");
            } else {
                sLogger.info("Nothing to do; .qjlauncher files were not associated.");
            }
        }catch (RuntimeException e){
            sLogger.error("Failed to remove .qjlauncher file association: {}", e, e);
        }
    }

    /**
     * Called only on /silent.install, before registration. Deletes the cache directory and the
     * workspace path under it, then writes the digest of the bundled JRE to the file named by the
     * settings.
     */
    private static void upgradeCacheAndWorkspace() throws QJLauncherException {
        Path cachePath = QJLauncherSettings.getCacheDir();
        sLogger.info("Deleting the cache directory: {}", cachePath);
        QJLauncherToolkit.deleteFileOrDir(cachePath.toFile());

        Path workspacePath = cachePath.resolve(QJLauncherWorkspace.WORKSPACE);
        sLogger.info("Deleting the workspace directory: {}", workspacePath);
        QJLauncherToolkit.deleteFileOrDir(workspacePath.toFile());

        // Store the digest of the bundled JRE
        String bundledJreDigest = QJLauncherToolkit.computeBundledJreDigest();
        Path bundledJreHashPath = QJLauncherSettings.getBundledJreDigestFile();
        sLogger.info("Caching the bundled JRE digest: {}", bundledJreHashPath);
        QJLauncherToolkit.writeStringToFile(bundledJreDigest, bundledJreHashPath);

        sLogger.info("Cache and workspace upgrade complete");
    }

    /**
     * Single exit point, which logs the code first so it reaches the log file. 0 is logged as a
     * normal exit and any other code as an error before System.exit ends the JVM.
     */
    private static void exit(int code) {
        if (code == 0) {
            sLogger.info("Normal exit");
        } else {
            sLogger.error("Exiting with error code: {}", code);
        }
        System.exit(code);
    }
}
