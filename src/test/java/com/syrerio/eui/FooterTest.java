/*
 * Checks that Footer shows a message and switches its UilPulsatingWicky between a stopped icon and
 * a working icon, depending on how many startProgress calls are not yet matched by stopProgress.
 * Those calls are queued on the event thread, so each icon check is preceded by flush.
 */
package com.syrerio.eui;

import static org.junit.Assert.*;

import com.syrerio.pfdk.uil.util.UilPulsatingWicky;

import java.awt.Component;
import java.awt.Container;
import java.awt.MediaTracker;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class FooterTest {

    @Test
    public void footerShowsMessagesAndPulsesUntilEveryStartIsStopped() throws Exception {
        Footer footer = new Footer();
        UilPulsatingWicky wicky = (UilPulsatingWicky) find(footer, UilPulsatingWicky.class);
        MessageArea messages = (MessageArea) find(footer, MessageArea.class);

        footer.displayMsg("Polling 127.0.0.1");
        assertEquals("Polling 127.0.0.1", messages.getText());

        Icon stopped = wicky.getIcon();
        // A COMPLETE load status shows that the image was really found and loaded.
        assertEquals(MediaTracker.COMPLETE, ((ImageIcon) stopped).getImageLoadStatus());
        assertEquals(32, stopped.getIconWidth());

        // called off the event thread, as worker threads do: each call is queued on it
        footer.startProgress();
        footer.startProgress();
        // Two starts and one stop leave one start open, so the icon must still be the working one.
        footer.stopProgress();
        flush();
        Icon working = wicky.getIcon();
        assertNotSame(stopped, working);
        assertEquals(MediaTracker.COMPLETE, ((ImageIcon) working).getImageLoadStatus());

        footer.stopProgress();
        flush();
        assertSame(stopped, wicky.getIcon());

        // A stop with nothing open must not push the count below zero: one start afterwards brings
        // the working icon back.
        footer.stopProgress();
        footer.startProgress();
        flush();
        assertSame(working, wicky.getIcon());
    }

    /**
     * Returns only after every event queued before it has run, since the queue runs events in
     * order.
     */
    private static void flush() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
    }

    /**
     * Depth-first search that checks a child before its descendants and returns the first instance
     * of type, or null.
     */
    private static Component find(Container c, Class type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child))
                return child;
            if (child instanceof Container) {
                Component found = find((Container) child, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
