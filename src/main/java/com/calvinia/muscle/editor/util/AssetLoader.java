/*
 * Reads files from the app's assets through one shared instance, returning raw bytes, a decoded
 * Bitmap or UTF-8 text. init must run first: it stores the Context and turns on the encrypted
 * flag, so each public getter then passes the read bytes through ExceptionHelper.ll111l1llll
 * before returning or decoding them. Read and decode failures come back as null, or as an empty
 * string for text.
 */
package com.calvinia.muscle.editor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.prilaren.jni.exceptionhandle.ExceptionHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class AssetLoader {

    public static AssetLoader instance = new AssetLoader();

    private boolean encrypted;
    private Context context;

    private AssetLoader() {}

    /**
     * Static and synchronized, so calls from different threads run one at a time.
     */
    private static synchronized byte[] decrypt(byte[] source) {
        return ExceptionHelper.ll111l1llll(source);
    }

    private byte[] readAssetBytes(String path, boolean encrypted) {
        try {
            // Before init, context is null and this throws; the catch below turns that into a null
            // result.
            InputStream in = context.getAssets().open(path);

            ByteArrayOutputStream out = new ByteArrayOutputStream(1000);
            byte[] buffer = new byte[1000];
            int temp;
            // Copies the stream in 1000-byte chunks until read returns -1 at end of stream.
            while ((temp = in.read(buffer)) != -1) {
                out.write(buffer, 0, temp);
            }

            in.close();
            out.close();

            byte[] bytes = out.toByteArray();
            if (encrypted) {
                bytes = decrypt(bytes);
            }
            return bytes;
        } catch (Exception e) {
            return null;
        }
    }

    private Bitmap readAssetBitmap(String path, boolean encrypted) {
        try {
            InputStream in = context.getAssets().open(path);

            ByteArrayOutputStream out = new ByteArrayOutputStream(1000);
            byte[] buffer = new byte[1000];
            int temp;
            while ((temp = in.read(buffer)) != -1) {
                out.write(buffer, 0, temp);
            }

            in.close();
            out.close();

            byte[] bytes = out.toByteArray();
            if (encrypted) {
                bytes = decrypt(bytes);
            }
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            return null;
        }
    }

    private String readAssetString(String path, boolean encrypted) {
        String result = "";
        try {
            byte[] bytes = readAssetBytes(path, encrypted);
            // A null or empty byte array leaves the result as the empty string, as does a decoding
            // failure caught below.
            if (bytes != null && bytes.length != 0) {
                result = new String(bytes, "utf-8");
            }
        } catch (Exception e) {
        }
        return result;
    }

    public byte[] getBytes(String path) {
        return readAssetBytes(path, encrypted);
    }

    public Bitmap getBitmap(String path) {
        return readAssetBitmap(path, encrypted);
    }

    public String getString(String path) {
        return readAssetString(path, encrypted);
    }

    public void init(Context context) {
        this.context = context;
        this.encrypted = true;
    }
}
