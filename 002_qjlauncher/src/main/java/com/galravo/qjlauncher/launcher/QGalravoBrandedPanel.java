package com.galravo.qjlauncher.launcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Branded panel showing the logo, a copyright line and the loading text.
 */
public class QGalravoBrandedPanel extends JPanel
{
    private JPanel mCenterPanel;
    private JLabel mLoadingLabel;
    /**
     * Finished loading lines joined by <br>, kept without the <html> wrapper so more lines can be
     * appended. Empty until the first addToLoadingHistory call.
     */
    private String mLoadingHistory = new String();

    public QGalravoBrandedPanel()
    {
        setLayout(new BorderLayout());

        setBorder(BorderFactory.createLineBorder(Color.BLACK));
        add(createCopyrightLabel(),BorderLayout.SOUTH);
        // This creates mCenterPanel, which setLoading relies on, so any setLoading call must come
        // after construction.
        add(createLogo(),BorderLayout.CENTER);
        setBackground(Color.WHITE);
    }

    private JPanel createLogo()
    {
        mCenterPanel = new JPanel();
        mCenterPanel.setLayout(new BorderLayout());
        JLabel picLabel = new JLabel(new ImageIcon(QGalravoBrandedResources.DS_DELMIA_GALRAVO_LOGO));
        mCenterPanel.add(picLabel,  BorderLayout.CENTER);
        mCenterPanel.setBackground(Color.white);
        return mCenterPanel;
    }

    private Component createCopyrightLabel()
    {
        JPanel result = new JPanel();
        JLabel label = new JLabel("Copyright \u00a9 1998-2023 Example Systems");
        label.setFont(QGalravoBrandedResources.COPYRIGHT_FONT);
        label.setForeground(QGalravoBrandedResources.COPYRIGHT_COLOR);
        label.setBackground(Color.WHITE);
        label.setBorder( new EmptyBorder(10,0,5,0));
        result.add(label);
        final Dimension size = result.getPreferredSize();
        size.width += 100;
        result.setPreferredSize(size);
        result.setBackground(Color.WHITE);

        return result;
    }

    /**
     * @param loading The new 'loading' text to display
     */
    public void setLoading(String loading)
    {
        // Drops the previous label so the center panel never holds more than one loading label.
        if (mLoadingLabel != null)
        {
            mCenterPanel.remove(mLoadingLabel);
        }
        mLoadingLabel = createLoadingLabel(loading);
        mCenterPanel.add(mLoadingLabel, BorderLayout.SOUTH);
    }

    /**
     * Shows 'loading' as the current step below the loading history, without adding it to the history.
     * @param loading The current step to display
     */
    public void updateLoadingStep(String loading)
    {
        // Adds <br> only when history exists, e.g. history "A" plus step "B" gives
        // "<html>A<br>B</html>". An empty history gives "<html>B</html>".
        final String step = mLoadingHistory.isEmpty() ? loading : "<br>" + loading;
        setLoading("<html>" + mLoadingHistory+ step + "</html>");
    }

    /**
     * Add a new last line to the loading history
     * @param loading The new last line to add to the loading history
     */
    public void addToLoadingHistory(String loading)
    {
        // The step is appended to the history, unlike in updateLoadingStep.
        final String step = mLoadingHistory.isEmpty() ? loading : "<br>" + loading;
        mLoadingHistory += step;
        setLoading(mLoadingHistory);
        setLoading("<html>" + mLoadingHistory + "</html>");
    }

    /**
     * Helper method that creates the loading label with the loading font and loading icon
     * @param loadingText The loading text
     * @return The loading label
     */
    public JLabel createLoadingLabel(String loadingText)
    {
        // Icon to the left of the text, centered horizontally.
        JLabel loadingLabel = new JLabel(loadingText, QGalravoBrandedResources.LOADING_ICON, SwingConstants.CENTER);
        loadingLabel.setFont(QGalravoBrandedResources.TEXT_FONT);
        loadingLabel.setForeground(QGalravoBrandedResources.TEXT_COLOR);
        loadingLabel.setIconTextGap(8);
        return loadingLabel;
    }

    @Override
    public void paintComponent(Graphics g)
    {
        super.paintComponent(g);
    }

}
