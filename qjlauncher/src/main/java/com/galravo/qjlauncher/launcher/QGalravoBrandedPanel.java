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
 * The QGalravoBrandedPanel handles the creation of a branded splash screen or panel.
 *
 */
public class QGalravoBrandedPanel extends JPanel {

	private JPanel mCenterPanel;
	private JLabel mLoadingLabel;
	/**
	 * Starts empty; emptiness decides whether a separator is added.
	 */
	private String mLoadingHistory = "";

	public QGalravoBrandedPanel() {
		super();
		setLayout(new BorderLayout());

		setBorder(BorderFactory.createLineBorder(Color.BLACK));

		add(createCopyrightLabel(), BorderLayout.SOUTH);
		add(createLogo(), BorderLayout.CENTER);
		setBackground(Color.WHITE);
	}

	private JPanel createLogo() {
		// Set here, and the constructor always calls this, so setLoading never finds it null.
		mCenterPanel = new JPanel();
		mCenterPanel.setLayout(new BorderLayout());
		JLabel picLabel = new JLabel(new ImageIcon(QGalravoBrandedResources.DS_DELMIA_GALRAVO_LOGO));
		mCenterPanel.add(picLabel, BorderLayout.CENTER);
		mCenterPanel.setBackground(Color.white);
		return mCenterPanel;
	}

	/**
	 * @return the panel holding the copyright notice
	 */
	private Component createCopyrightLabel() {
	    String COPYRIGHT_TEXT = "Copyright \u00A9 1998-2025 Example Software"; //$NON-NLS-1$

		JPanel result = new JPanel();

		JLabel label = new JLabel(COPYRIGHT_TEXT);
		label.setFont(QGalravoBrandedResources.COPYRIGHT_FONT);
		label.setForeground(QGalravoBrandedResources.COPYRIGHT_COLOR);
		label.setBackground(Color.WHITE);
		label.setBorder(new EmptyBorder(10, 0, 5, 0));

		result.add(label);

		// Make bigger than necessary
		Dimension size = result.getPreferredSize();
		size.width = size.width + 100;
		result.setPreferredSize(size);
		result.setBackground(Color.WHITE);

		return result;
	}

	/**
	 * Replaces the loading label below the logo with one showing the given text.
	 */
	public void setLoading(final String loading) {
		// Removing the old label keeps a single loading label in the center panel; null means none
		// was shown yet.
		if (mLoadingLabel != null) {
			mCenterPanel.remove(mLoadingLabel);
		}
		mLoadingLabel = createLoadingLabel(loading);
		mCenterPanel.add(mLoadingLabel, BorderLayout.SOUTH);
	}

	/**
	 * Shows the loading history followed by the given step, without storing the step.
	 */
	public void updateLoadingStep(final String loading) {
		
		// "<br>" goes only between entries, so an empty history shows the step alone; the step
		// isn't stored, so the next call replaces it.
		String step = mLoadingHistory.isEmpty() ? loading : "<br>" + loading;
		// The html wrapper makes JLabel render each "<br>" as a line break.
		setLoading("<html>" + mLoadingHistory + step + "</html>");
	}

	/**
	 * Appends the given step to the loading history and shows the history.
	 */
	public void addToLoadingHistory(final String loading) {
		
		String step = mLoadingHistory.isEmpty() ? loading : "<br>" + loading;
		mLoadingHistory += step;
		setLoading(mLoadingHistory);
		setLoading("<html>" + mLoadingHistory + "</html>");
	}

	/**
	 * @return a label with the loading icon and the given text
	 */
	public JLabel createLoadingLabel(final String loadingText) {

		JLabel loadingLabel = new JLabel(loadingText, QGalravoBrandedResources.LOADING_ICON, SwingConstants.CENTER);
		loadingLabel.setFont(QGalravoBrandedResources.TEXT_FONT);
		loadingLabel.setForeground(QGalravoBrandedResources.TEXT_COLOR);
		loadingLabel.setIconTextGap(8);
		return loadingLabel;
	}

	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
	}
}
