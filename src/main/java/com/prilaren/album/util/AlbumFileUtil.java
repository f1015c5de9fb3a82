/*
 * Names new camera photos and videos by prefix and local timestamp and creates them either as
 * MediaStore rows or as plain File objects under DCIM/Camera. Also turns files into shareable
 * Uris, looks up a content Uri's file path, deletes MediaStore rows by path and starts a media
 * scan. Failures in the content resolver, directory and FileProvider calls are printed or turned
 * into a null result rather than thrown.
 */
package com.prilaren.album.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// Files for the camera's output and their MediaStore entries.
public class AlbumFileUtil {

    private static String newName(String prefix, String ext) {
        // Second resolution, so two names made in the same second with the same prefix and
        // extension are equal.
        return prefix + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ext;
    }

    private static Uri insert(Context context, Uri table, String name, String mimeType) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // RELATIVE_PATH exists from Android Q; older versions insert the row without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Camera");
        }
        try {
            // Returns the new row's Uri, or null when the insert throws.
            return context.getContentResolver().insert(table, values);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Uri createJpgByMediaStore(Context context) {
        return insert(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, newName("IMG_", ".jpg"), "image/jpeg");
    }

    public static Uri createMp4ByMediaStore(Context context) {
        return insert(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, newName("VID_", ".mp4"), "video/mp4");
    }

    private static File createAlbumFile(String name) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        // Null when the directory is missing and cannot be made; only the File object is returned,
        // no file is created on disk.
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        return new File(dir, name);
    }

    public static File createAlbumJPG() {
        return createAlbumFile(newName("IMG_", ".jpg"));
    }

    public static File createAlbumMP4() {
        return createAlbumFile(newName("VID_", ".mp4"));
    }

    public static Uri parseUri(Context context, File file) {
        if (file == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return Uri.fromFile(file);
    }

    public static String queryUriPath(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            // Gives the DATA column of the first row, or null when there is none or the query
            // throws.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void deleteFileByMediaStore(Context context, String path) {
        try {
            ContentResolver resolver = context.getContentResolver();
            // Deletes every external Files row whose DATA column equals path exactly.
            resolver.delete(MediaStore.Files.getContentUri("external"),
                    MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void scanPath(Context context, String path, Runnable onScanned) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, (scannedPath, uri) -> {
            // onScanned runs when the scan callback arrives, whatever Uri the scan produced.
            if (onScanned != null) {
                onScanned.run();
            }
        });
    }
}
