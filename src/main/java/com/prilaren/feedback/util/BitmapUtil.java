/*
 * Decodes image files at a reduced size and writes bitmaps back as JPEG. decodeScaled first reads
 * only the dimensions through decodeBounds. It then picks a power-of-two sample size so the
 * decoder does the coarse shrink. Finally it scales the result so that its short side equals
 * minSide.
 */
package com.prilaren.feedback.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {

    public static BitmapFactory.Options decodeBounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    // decodes the image so that its short side is about minSide pixels
    public static Bitmap decodeScaled(String path, int minSide) throws IOException {
        BitmapFactory.Options bounds = decodeBounds(path);
        int shortSide = Math.min(bounds.outWidth, bounds.outHeight);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size while the halved short side still reaches minSide; e.g. short
        // side 3000 and minSide 700 give 1, 2, then 4 (3000/8 = 375 stops), so the decode is about
        // 750.
        while (shortSide / (options.inSampleSize * 2) >= minSide) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            throw new IOException("cannot decode " + path);
        }
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // Only ever shrinks: a decoded short side at or below minSide is returned unscaled.
        if (side > minSide) {
            float scale = (float) minSide / side;
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
            // createScaledBitmap can return the source object itself when the size is unchanged,
            // so only a distinct source is recycled.
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }
        return bitmap;
    }

    public static void saveBitmap(Bitmap bitmap, File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 90 of 100; the stream is closed by try-with-resources even if compress
            // fails.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
