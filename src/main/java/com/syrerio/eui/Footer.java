package com.syrerio.eui;

import com.syrerio.pfdk.uil.util.UilPulsatingWicky;
import com.syrerio.ui.UIUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Category;

public class Footer extends javax.swing.JPanel {
    public static Category log = Category.getInstance(Footer.class.getName());

    final String STOP_IMAGE_FILE = "com/syrerio/eui/stoppedbar.gif";

    final String WORK_IMAGE_FILE = "com/syrerio/eui/workingbar.gif";

    UilPulsatingWicky progress;

    private MessageArea messagearea;

    private IconArea iconarea;

    int progressCount = 0;

    /**
     * Constructs and initializes a Footer object
     */
    public Footer() {
        super();
        setLayout(new java.awt.BorderLayout());

        messagearea = new MessageArea();
        add("Center", messagearea);

        iconarea = new IconArea();
        add("East", iconarea);

        // create a UilPulsatingWicky that uses gifs
        byte[] gifData = UIUtilities.getImageData(STOP_IMAGE_FILE);
        ImageIcon stoppedIcon = new ImageIcon(gifData);
        byte[] workGifData = UIUtilities.getImageData(WORK_IMAGE_FILE);
        ImageIcon workIcon = new ImageIcon(workGifData);
        progress = new UilPulsatingWicky(stoppedIcon, workIcon);

        // handle bottom buffers
        Box b = new Box(BoxLayout.Y_AXIS);
        // The struts leave 3 pixels left, right and above the progress icon and 2 below it.
        Box b2 = new Box(BoxLayout.X_AXIS);
        b2.add(Box.createHorizontalStrut(3));
        b2.add(progress);
        b2.add(Box.createHorizontalStrut(3));
        b.add(Box.createVerticalStrut(3));
        b.add(b2);
        b.add(Box.createVerticalStrut(2));

        // wrap the box in a panel
        JPanel panel = new JPanel();
        panel.setLayout(new java.awt.BorderLayout());
        panel.add("Center", b);
        // The progress icon sits West, messages fill the Center and the icon area takes East.
        add("West", panel);

        setBackground(java.awt.Color.lightGray);
        setForeground(java.awt.Color.black);
    }

    /**
     * Starts a progress icon; off the event dispatch thread the
     * start is queued on it.
     */
    public void startProgress() {
        // Calls from other threads are queued onto the event dispatch thread. The count is
        // therefore only read and changed there, and from another thread the start takes effect
        // later rather than on return.
        if (SwingUtilities.isEventDispatchThread() == false) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    startProgress();
                }
            });
        } else {
            synchronized (progress) {
                if (log.isDebugEnabled()) {
                    log.debug("enter startProgress pc=" + progressCount
                            + " called from:");
                }
                // progressCount counts starts not yet matched by a stop. Only the first start of a
                // run begins the pulse, so overlapping tasks share one animation.
                if (progressCount == 0 && progress != null) {
                    progress.startPulsating();
                }
                progressCount++;
            }
        }
    }

    /**
     * Stops a progress icon once every start has been matched; off the
     * event dispatch thread the stop is queued on it.
     */
    public void stopProgress() {
        if (SwingUtilities.isEventDispatchThread() == false) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    stopProgress();
                }
            });
        } else {
            synchronized (progress) {
                if (log.isDebugEnabled()) {
                    log.debug("enter stopProgress pc=" + progressCount
                            + " called from:");
                }
                // A stop with the count already at zero is ignored, so the count never goes
                // negative. The pulse stops only when the last outstanding start is matched: two
                // starts and one stop leave the count at 1 and the icon still pulsing.
                if (progressCount != 0) {
                    progressCount--;
                    if (progressCount == 0 && progress != null) {
                        progress.stopPulsating();
                    }
                }
            }
        }
    }

    /**
     * Displays a message in the footer message area
     * @param msg  the message to be displayed
     */
    public void displayMsg(String msg) {
        messagearea.displayMsg(msg);
    }

    /**
     * Returns the icon area
     * @return the icon area
     */
    public IconArea getIconArea() {
        return iconarea;
    }

    /**
     * The width is unbounded but the height is fixed to the preferred height, so a layout that
     * honours maximum sizes stretches the footer sideways without making it taller.
     */
    public Dimension getMaximumSize() {
        Dimension pref = super.getPreferredSize();
        return new Dimension(Integer.MAX_VALUE, pref.height);
    }

}
