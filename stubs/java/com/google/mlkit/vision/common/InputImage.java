/*
 * Stand-in for ML Kit's on-device text recogniser's input image: an image read through the content
 * resolver and decoded by the JVM's image readers, keeping its bytes for the recogniser.
 */
package com.google.mlkit.vision.common;

import android.content.Context;
import android.net.Uri;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public final class InputImage {

    private final byte[] bytes;
    private final int width;
    private final int height;

    private InputImage(final byte[] bytes, final int width, final int height) {
        this.bytes = bytes;
        this.width = width;
        this.height = height;
    }

    /** Throws IOException where the image can't be read or decoded. */
    public static InputImage fromFilePath(final Context context, final Uri uri) throws IOException {
        final byte[] bytes;
        try(InputStream input = context.getContentResolver().openInputStream(uri)) {
            if(input == null) {
                throw new IOException("Unable to open " + uri);
            }
            bytes = input.readAllBytes();
        }
        final BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        if(image == null) {
            throw new IOException("Not an image: " + uri);
        }
        return new InputImage(bytes, image.getWidth(), image.getHeight());
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
