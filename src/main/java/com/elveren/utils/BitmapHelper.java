package com.elveren.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Compresses at the given quality, then re-compresses while the output exceeds maxBytes. Each pass
 * first lowers the quality by ten while it is above ten, so 85 runs 75, 65 … 15, 5. After that
 * each pass shrinks both sides to three quarters, never below one pixel: 1200, 900, 675.
 */
public class BitmapHelper {

    /**
     * The bitmap as a JPEG of at most maxBytes: the quality drops in steps of ten, down to ten,
     * then the picture is scaled down until it fits.
     */
    public static ByteArrayInputStream compressBitmap(Bitmap bitmap, int maxBytes, int jpegQuality) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        int quality = jpegQuality;

        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        while (stream.size() > maxBytes) {
            if (quality > 10)
                quality -= 10;
            else
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() * 3 / 4), Math.max(1, bitmap.getHeight() * 3 / 4), true);

            stream.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }

        return new ByteArrayInputStream(stream.toByteArray());
    }
}
