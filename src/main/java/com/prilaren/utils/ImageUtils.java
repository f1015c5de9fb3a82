/*
 * Streams bytes from a uri opened by the content resolver into a local file, using an 8 KB buffer
 * like FileUtils.copy.
 */
package com.prilaren.utils;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtils {

    // Copies the image behind a content/file uri to dstPath.
    public static boolean saveImage(Context context, String uri, String dstPath) {
        // A null stream, a missing source or any I/O error is caught and reported as false.
        try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(uri))) {
            // Folders are created only after the source has opened.
            FileUtils.prepareFile(new File(dstPath));
            try (OutputStream out = new FileOutputStream(dstPath)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
