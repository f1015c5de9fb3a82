/*
 * Singleton that loads binary data, images and shader text by delegating to AssetLoader. Images
 * are read from the file system when the path exists there, and from assets otherwise.
 */
package com.prilaren.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.calvinia.muscle.editor.util.AssetLoader;

import java.io.File;

public class EncryptShaderUtil {

    public static final EncryptShaderUtil instance = new EncryptShaderUtil();

    public byte[] getBinFromAsset(String path) {
        return AssetLoader.instance.getBytes(path);
    }

    // A file path (downloaded material) or else an asset path.
    public Bitmap getImageFromFullPath(String path) {
        if (new File(path).exists()) {
            // decodeFile returns null for an unreadable file, and in that case no asset lookup is
            // tried.
            return BitmapFactory.decodeFile(path);
        }
        return AssetLoader.instance.getBitmap(path);
    }

    public String getShaderStringFromAsset(String path) {
        return AssetLoader.instance.getString(path);
    }
}
