/*
 * Reads an image's pixel size and rotation through BitmapUtil, turning a read failure into a
 * sentinel size instead of an exception.
 */
package com.prilaren.album.util;

import android.util.Size;

import app.media.bitmap.BitmapUtil;

import java.io.IOException;

public class AlbumMediaUtil {

    public static Size decodeImageSize(String path) {
        try {
            int[] bounds = BitmapUtil.decodeBounds(path, 0);
            return new Size(bounds[0], bounds[1]);
        } catch (IOException e) {
            e.printStackTrace();
            // Callers get -1 by -1 on an IOException, so negative sides must be treated as
            // unknown.
            return new Size(-1, -1);
        }
    }

    public static int readImageDegree(String path) {
        return BitmapUtil.readPictureDegree(path, 0);
    }
}
