package com.syrerio.ui;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public class UIUtilities {
    /**
     * Reads a class-path resource.
     * @param resourcePath  path of the resource, e.g. "com/syrerio/eui/stoppedbar.gif"
     * @return the resource's bytes, or null when there is no such resource
     */
    public static byte[] getImageData(String resourcePath) {
        try (InputStream in = UIUtilities.class.getClassLoader().getResourceAsStream(resourcePath)) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
