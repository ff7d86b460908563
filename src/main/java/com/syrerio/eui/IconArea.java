package com.syrerio.eui;

import java.awt.FlowLayout;

import javax.swing.JPanel;

/**
 * The footer's panel for status icons, laid out right-aligned in a row.
 */
public class IconArea extends JPanel {
    public IconArea() {
        super(new FlowLayout(FlowLayout.RIGHT, 2, 0));
    }
}
