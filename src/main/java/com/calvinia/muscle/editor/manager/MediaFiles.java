/*
 * Builds file paths for saved and cached media and clears the cache folders. Finished photos and
 * videos go to a manlook folder under DCIM on external storage. Working files go to media_cache
 * and aimuscle_media under the app's internal files folder. Each path helper creates its folder if
 * needed and names new files with a millisecond timestamp or a random UUID.
 */
package com.calvinia.muscle.editor.manager;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.text.TextUtils;

import com.calvinia.muscle.editor.App;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;

public class MediaFiles {
    private static final String externalStorageRoot = Environment.getExternalStorageDirectory().getPath();
    public static final String dcimDir = externalStorageRoot + File.separator + "DCIM" + File.separator + "manlook";
    public static final String filesDir = App.appContext.getFilesDir().getPath();  //internal storage
    private static final String mediaCacheDir = filesDir + File.separator + "media_cache";
    private static final String aimuscleMediaDir = filesDir + File.separator + "aimuscle_media";

    /*** 清空文件夹中的文件 ***/
    private static void clearDirectory(String folderPath) {
        File folder = new File(folderPath);
        if (!folder.exists()) {
            return;
        }
        // list() returns null when the path is not a readable directory, so that case is treated
        // as nothing to clear.
        String[] files = folder.list();
        if (files == null) {
            return;
        }
        for (String file : files) {
            File f = new File(folder, file);
            if (f.exists()) {
                // Only direct children are removed; File.delete does not remove a non-empty
                // subfolder, so nested content stays.
                f.delete();
            }
        }
    }

    public static void clearAimuscleMedia() {
        clearDirectory(aimuscleMediaDir);
    }

    public static void clearMediaCache() {
        clearDirectory(mediaCacheDir);
    }

    public static String getAimuscleMediaPath(String name) {
        File folder = new File(aimuscleMediaDir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        // The given name is appended as it is, with no extension added.
        return aimuscleMediaDir + File.separator + name;
    }

    public static String newAimuscleMediaPath() {
        File folder = new File(aimuscleMediaDir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        // A random UUID keeps each new name distinct even across many calls within one
        // millisecond.
        return aimuscleMediaDir + File.separator + UUID.randomUUID().toString() + ".jpg";
    }

    public static String newPhotoPath() {
        File file = new File(dcimDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        return dcimDir + File.separator + timestampName() + ".jpg";
    }

    public static String newVideoPath() {
        File file = new File(dcimDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        return dcimDir + File.separator + timestampName() + ".mp4";
    }

    public static String newCachePhotoPath() {
        File file = new File(mediaCacheDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        return mediaCacheDir + File.separator + timestampName() + ".jpg";
    }

    public static String newCacheVideoPath() {
        return getCacheVideoPath(null);
    }

    public static String getCacheVideoPath(String name) {
        File file = new File(mediaCacheDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        // A non-empty name is used unchanged; a null or empty name falls back to a timestamped
        // .mp4 name.
        if (!TextUtils.isEmpty(name)) {
            return mediaCacheDir + File.separator + name;
        }
        return mediaCacheDir + File.separator + timestampName() + ".mp4";
    }

    public static String newCacheWebpPath() {
        File file = new File(mediaCacheDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        return mediaCacheDir + File.separator + timestampName() + ".webp";
    }

    @SuppressLint("SimpleDateFormat")
    private static String timestampName() {
        // The pattern gives 17 digits (year, month, day, hour, minute and second, then
        // milliseconds), so names sort by creation time; two calls in the same millisecond give
        // the same name.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(Calendar.getInstance().getTime());
    }
}
