/*
 * Keeps sticker bitmaps in a "sticker_cache" directory under the app cache directory. All
 * decoding, saving and clearing runs through ThreadUtils.runBackground, and results are reported
 * through BitmapCallback from that background thread.
 */
package com.calvinia.muscle.editor.manager;

import android.graphics.Bitmap;

import com.calvinia.muscle.editor.App;
import com.calvinia.muscle.editor.util.BitmapUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;

import java.io.File;

public class StickerImageCache {

    private static final String stickerCacheDir = App.appContext.getCacheDir()
            + File.separator + "sticker_cache";

    private static void clearDirectory(final String dirPath) {
        File dir = new File(dirPath);
        if (!dir.exists()) return;
        final String[] files = dir.list();
        if (files == null || files.length == 0) {
            return;
        }
        // Deletes direct children only; File.delete fails on a subdirectory that is not empty, so
        // such a subdirectory remains.
        for (final String child : files) {
            File file = new File(dir, child);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    public static void clearCache() {
        ThreadUtils.runBackground(() -> clearDirectory(stickerCacheDir));
    }

    public static void loadBitmap(String path, BitmapCallback callback) {
        ThreadUtils.runBackground(() -> {
            Bitmap bitmap;
            // A decode exception is reported as a null bitmap instead of being thrown, so
            // callbacks must handle null.
            try {
                bitmap = BitmapUtils.decodeFileSimple(path);
                if (callback != null) {
                    callback.onBitmapReady(path, bitmap);
                }
            } catch (Exception e) {
                if (callback != null) {
                    callback.onBitmapReady(path, null);
                }
            }
        });
    }

    public static void saveBitmap(Bitmap bitmap, BitmapCallback callback) {
        ThreadUtils.runBackground(() -> {
            // The file name is the current time in milliseconds plus ".png". The callback receives
            // the new path together with the bitmap that was passed in.
            String fileName = System.currentTimeMillis() + ".png";
            String outputPath = stickerCacheDir + File.separator + fileName;
            BitmapUtils.saveBitmap(bitmap, outputPath);
            if (callback != null) {
                callback.onBitmapReady(outputPath, bitmap);
            }
        });
    }

    /**
     * Called on the background thread with the file path and bitmap; the bitmap is null when
     * loading failed.
     */
    public interface BitmapCallback {

        void onBitmapReady(String path, Bitmap bitmap);

    }

}
