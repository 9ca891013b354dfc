/*
 * Builds the launcher's fixed branding assets once, when the class is first initialized: colors,
 * fonts, images and icons, all exposed as static final fields for the splash and About dialog.
 * Fonts come from TrueType files bundled under RESOURCES_PATH on the classpath, with generic
 * sans-serif and monospaced fonts as fallbacks. Sized fonts are derived only after loading
 * finishes, so each field gets exactly one value whether or not loading succeeded. The private
 * constructor means the class is only read through its fields.
 */
package com.galravo.qjlauncher.launcher;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.ImageIcon;

public final class QGalravoBrandedResources
{
	// Splash screen
	public static final Color BACKGROUND_COLOR = new Color(80, 80, 126);
    public static final Color TEXT_COLOR = Color.BLACK;
    public static final Font TEXT_FONT;
    static final Color VERSION_COLOR = new Color(255, 163, 0);
    static final Color COPYRIGHT_COLOR = new Color(117, 119, 159);
    static final Font COPYRIGHT_FONT;
    static final Image DS_DELMIA_GALRAVO_LOGO;

    // About dialog
    public static final Color TEXT_BACKGROUND = new Color(125, 126, 162);
    static final Font VERSION_FONT;
    static final Font NAME_FONT;
    static final Font TEXT_FONT_BOLD;
    public static final Font ABOUT_TEXT_FONT;
    public static final String ABOUT_GALRAVO_DEFAULT_TEXT = "About Galravo";
    public static final ImageIcon ABOUT_GALRAVO_MENU_ICON;
    public static final Image ABOUT_GALRAVO_MENU_IMAGE;

    // Loading animation
    public static final ImageIcon LOADING_ICON;

    // Resources path
    public static final String RESOURCES_PATH = "/com/galravo/qjlauncher/resources/";

    /**
     * Start from 12pt logical fonts so every font variable has a value even if the try block
     * fails. Loading is sequential, so fonts loaded before a failure keep their bundled value and
     * the rest keep the default.
     */
    static
    {
    	// Set default fonts (in case loading fails)
    	Font galravoSemiboldFont = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
    	Font galravoRegularFont = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
        Font droidSansMonoFont = new Font(Font.MONOSPACED, Font.PLAIN, 12);
        // Try-with-resources closes all three streams on both the success and the failure path.
        try (InputStream semiboldStream = QGalravoBrandedResources.class.getResourceAsStream(RESOURCES_PATH + "OpenSans-Semibold.ttf");
             InputStream regularStream = QGalravoBrandedResources.class.getResourceAsStream(RESOURCES_PATH + "OpenSans-Regular.ttf");
             InputStream droidSansMonoStream = QGalravoBrandedResources.class.getResourceAsStream(RESOURCES_PATH + "DroidSansMono.ttf"))
        {
        	// Load fonts from resources dir
            galravoSemiboldFont = Font.createFont(Font.TRUETYPE_FONT, semiboldStream);
            galravoRegularFont = Font.createFont(Font.TRUETYPE_FONT, regularStream);
            droidSansMonoFont = Font.createFont(Font.TRUETYPE_FONT, droidSansMonoStream);
        }
        catch (FontFormatException | IOException ex) {}
        // deriveFont(float) keeps the family and style and changes only the size, e.g. from the
        // 12pt default to 17pt for the version text.
        VERSION_FONT = galravoSemiboldFont.deriveFont(17.0f);
        NAME_FONT = galravoSemiboldFont.deriveFont(24.0f);
        TEXT_FONT = galravoRegularFont.deriveFont(13.0f);
        TEXT_FONT_BOLD = galravoSemiboldFont.deriveFont(13.0f);
        COPYRIGHT_FONT = galravoRegularFont.deriveFont(11.0f);
        // RESOURCES_PATH begins with '/', so getResource resolves it from the classpath root and
        // not relative to this package.
        LOADING_ICON = new ImageIcon(QGalravoBrandedResources.class.getResource(RESOURCES_PATH + "loader.gif"));
        DS_DELMIA_GALRAVO_LOGO = Toolkit.getDefaultToolkit().getImage(QGalravoBrandedResources.class.getResource(RESOURCES_PATH + "3DS_Delmia_Galravo.png"));
        ABOUT_GALRAVO_MENU_IMAGE = Toolkit.getDefaultToolkit().getImage(QGalravoBrandedResources.class.getResource(RESOURCES_PATH + "quintiqsmall.png"));
        // The icon wraps the same Image object as ABOUT_GALRAVO_MENU_IMAGE, so both fields point
        // to one decoded picture.
        ABOUT_GALRAVO_MENU_ICON = new ImageIcon(ABOUT_GALRAVO_MENU_IMAGE);
        ABOUT_TEXT_FONT = droidSansMonoFont.deriveFont(11.0f);
    }

    private QGalravoBrandedResources()
    {
    }

}
