package com.syrerio.pfdk.uil.util;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * A progress indicator: shows the stopped icon until startPulsating(), then the working icon
 * (an animated GIF plays by itself) until stopPulsating().
 */
public class UilPulsatingWicky extends JLabel {
    private final ImageIcon stoppedIcon;

    private final ImageIcon workingIcon;

    public UilPulsatingWicky(ImageIcon stoppedIcon, ImageIcon workingIcon) {
        super(stoppedIcon);
        this.stoppedIcon = stoppedIcon;
        this.workingIcon = workingIcon;
    }

    public void startPulsating() {
        setIcon(workingIcon);
    }

    public void stopPulsating() {
        setIcon(stoppedIcon);
    }
}
