/*
 * Controls a single undecorated 500x440 splash window through static state shared by every method.
 * show() must run first, because the loading methods use the frame and panel it creates. Each
 * loading update re-packs and re-shows the frame. hide() disposes the frame and clears it, so a
 * later show() builds a new one.
 */
package com.galravo.qjlauncher.launcher;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JFrame;

public final class QGalravoSplash
{

    private static JFrame sSplash;
    private static QGalravoBrandedPanel sGalravoBrandedPanel;

    private QGalravoSplash()
    {
    }

    public static void show()
    {
        // A repeated show() does nothing while the current frame is open.
        if (sSplash != null) return;

        // Create splash frame
        sSplash = new JFrame("Galravo JLauncher");
        sSplash.setPreferredSize(new Dimension(500, 440));
        sSplash.setUndecorated(true);
        sSplash.setBackground(Color.WHITE);

        // Add branded panel
        sGalravoBrandedPanel = new QGalravoBrandedPanel();
        sSplash.getContentPane().add(sGalravoBrandedPanel);

        // Show
        sSplash.pack();
        // A null argument centers the frame on the screen.
        sSplash.setLocationRelativeTo(null);
        sSplash.setVisible(true);
    }

    public static void showLoading(String step)
    {
        sGalravoBrandedPanel.setLoading(step);
        // Re-pack after changing the panel so the frame resizes to fit the new loading content.
        sSplash.pack();
        sSplash.setVisible(true);
    }
    
    public static void updateAndShowLoadingStep(String step)
    {
        sGalravoBrandedPanel.updateLoadingStep(step);
        sSplash.pack();
        sSplash.setVisible(true);
    }
    
    public static void addToAndShowLoadingHistory(String step)
    {
        sGalravoBrandedPanel.addToLoadingHistory(step);
        sSplash.pack();
        sSplash.setVisible(true);
    }

    public static void hide()
    {
        if (sSplash == null) return;

        // Close
        sSplash.setVisible(false);
        sSplash.dispose();
        // Clearing the reference lets a later show() create a fresh frame, and makes a second
        // hide() do nothing.
        sSplash = null;
    }
    
    /**
     * Opens the splash in its loading state without launching anything, for checking its look by
     * hand.
     */
    public static void main(String[] args)
    {
    	show();
    	showLoading("Downloading");
    }
    
}
