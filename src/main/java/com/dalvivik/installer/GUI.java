/*
 * Stacks a bold header, a status line and a progress bar in a single-column panel. Its setters let
 * installer code update each part, and non-empty header and status text is also written to the
 * log.
 */
package com.dalvivik.installer;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

/**
 * VirtualOfficeInstaller applet progress bar and JPanel
 */
public class GUI extends JPanel {
    private JLabel header = new JLabel("DalviVik Installer");
    private JLabel statusMessage = new JLabel();
    private JProgressBar bar = new JProgressBar();
    private Logger logger = Logger.getLogger(GUI.class.getName());

    private static final long serialVersionUID = 4L;

    public GUI(InstallerApplet applet, String bgColor) {
        super();

        bar.setMinimum(0);
        // The bar runs from 0 to 100 until setProgressMax replaces the upper bound.
        bar.setMaximum(100);

        Font h = header.getFont();
        // Enlarges the default font by a fifth: a 12-point font becomes 14.4 points.
        header.setFont(h.deriveFont(
                Font.BOLD,
                (float) (h.getSize() * 1.2)
                ));

        // Color.decode accepts forms such as "#FFFFFF" and throws NumberFormatException on
        // unparsable text. A missing colour falls back to white.
        if(bgColor != null)
            setBackground(Color.decode(bgColor));
        else
            setBackground(Color.white);
        setBorder(new EmptyBorder(20, 20 ,20 ,20));
        // Three rows, filled in the order header, status, bar.
        setLayout(new GridLayout(3, 1));

        add(header);
        add(statusMessage);
        add(bar);
    }

    public void setHeader(String header) {
        this.header.setText(header);
        // Clearing the header with an empty string is not logged.
        if(!"".equals(header)) logger.info(header);
    }

    public void setStatusMessage(String message) {
        statusMessage.setText(message);
        if(!"".equals(message)) logger.info(message);
    }

    public void setProgressVisible(boolean flag) {
        bar.setVisible(flag);
    }

    public void setProgress(int progress) {
        bar.setValue(progress);
    }

    public void setProgressIndeterminate(boolean flag) {
        bar.setIndeterminate(flag);
    }

    public void setProgressMax(int max) {
        bar.setMaximum(max);
    }
}
