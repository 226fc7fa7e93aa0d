/*
 * Stand-in for the on-device text recogniser's input image: the bytes of an image that Android
 * decodes, read through the content resolver.
 */
package vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DecodedImage {

    private final byte[] bytes;
    private final int width;
    private final int height;

    private DecodedImage(final byte[] bytes, final int width, final int height) {
        this.bytes = bytes;
        this.width = width;
        this.height = height;
    }

    /** Throws IOException where the image can't be read or decoded. */
    public static DecodedImage fromUri(final Context context, final Uri uri) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try(InputStream input = context.getContentResolver().openInputStream(uri)) {
            if(input == null) {
                throw new IOException("Unable to open " + uri);
            }
            input.transferTo(bytes);
        }
        final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes.toByteArray(), 0, bytes.size());
        if(bitmap == null) {
            throw new IOException("Not an image: " + uri);
        }
        return new DecodedImage(bytes.toByteArray(), bitmap.getWidth(), bitmap.getHeight());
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
