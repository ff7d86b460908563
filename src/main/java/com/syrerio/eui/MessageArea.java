package com.syrerio.eui;

import javax.swing.JLabel;

/**
 * The footer's message line.
 */
public class MessageArea extends JLabel {
    /**
     * Shows a message, replacing the previous one
     * @param msg  the message to be displayed
     */
    public void displayMsg(String msg) {
        setText(msg);
    }
}
