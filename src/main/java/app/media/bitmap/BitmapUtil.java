/*
 * Reads image metadata without decoding pixels: the pixel size through a bounds-only decode and
 * the EXIF rotation, and it also frees bitmaps. The type code picks the source in both
 * decodeBounds and readPictureDegree: 0 is a file path (or, for decodeBounds, a content/file URI),
 * 1 an app asset, and 2 a resource id written as a decimal string. readPictureDegree turns each
 * source into a file descriptor and hands it to readExifRotation. No state is kept; assets,
 * resources and the content resolver all come from AppContext.context.
 */
package app.media.bitmap;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import android.media.ExifInterface;

import com.prilaren.utils.AppContext;
import app.media.util.UriUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtil {
    // type: 0 = file path or content/file uri, 1 = asset, 2 = resource id
    public static int[] decodeBounds(String path, int type) throws IOException {
        // Stays {-1, -1} when the type is unknown or the decoder could not read positive
        // dimensions from the header.
        int[] bounds = {-1, -1};
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds the decoder only fills outWidth/outHeight and allocates no pixel
        // memory.
        options.inJustDecodeBounds = true;
        if (type == 1) {
            try (InputStream in = AppContext.context.getAssets().open(path)) {
                BitmapFactory.decodeStream(in, null, options);
            }
        } else if (type == 2) {
            // A path that is not a decimal number makes Integer.valueOf throw
            // NumberFormatException, which is not caught here.
            BitmapFactory.decodeResource(AppContext.context.getResources(), Integer.valueOf(path).intValue(), options);
        } else if (type == 0) {
            if (UriUtils.isContentOrFileUri(path)) {
                Uri uri = Uri.parse(path);
                try (ParcelFileDescriptor fd = AppContext.context.getContentResolver().openFileDescriptor(uri, "r")) {
                    // A null descriptor leaves outWidth at 0, so the size check below returns {-1,
                    // -1}.
                    if (fd != null) {
                        BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);
                    }
                }
            } else {
                BitmapFactory.decodeFile(path, options);
            }
        } else {
            return bounds;
        }
        // Both sides must be positive; a header giving width 0 leaves both entries at -1 rather
        // than filling only one.
        if (options.outWidth > 0 && options.outHeight > 0) {
            bounds[0] = options.outWidth;
            bounds[1] = options.outHeight;
        }
        return bounds;
    }

    public static int readExifRotation(FileDescriptor fd) {
        int degree = 0;
        // The EXIF orientation tag maps to clockwise degrees: 3 and 4 give 180, 5 and 6 give 90, 7
        // and 8 give 270, and 1, 2 or a missing tag give 0. The mirror part of 2, 4, 5 and 7 is
        // dropped. Because Error is caught as well as IOException, any failure while reading the
        // tags returns 0.
        try {
            switch (new ExifInterface(fd).getAttributeInt("Orientation", 1)) {
                case 3:
                case 4:
                    degree = 180;
                    break;
                case 5:
                case 6:
                    degree = 90;
                    break;
                case 7:
                case 8:
                    degree = 270;
                    break;
            }
        } catch (Error | IOException ex) {
            ex.printStackTrace();
        }
        return degree;
    }

    public static int readPictureDegree(String path, int type) {
        // Only plain file paths are opened here; a content: or file: URI string fails in
        // FileInputStream, and the catch returns 0.
        if (type == 0) {
            try {
                try (FileInputStream in = new FileInputStream(new File(path))) {
                    return readExifRotation(in.getFD());
                }
            } catch (Exception e) {
                Log.e("BitmapUtil", "readPictureDegree: ", e);
                return 0;
            }
        } else if (type == 1) {
            try {
                // openFd works only for assets stored uncompressed; a compressed asset throws, and
                // the catch logs it and returns 0.
                try (AssetFileDescriptor afd = AppContext.context.getAssets().openFd(path)) {
                    return readExifRotation(afd.getFileDescriptor());
                }
            } catch (Exception e2) {
                Log.e("BitmapUtil", "readPictureDegree: ", e2);
                return 0;
            }
        } else if (type == 2) {
            try {
                try (AssetFileDescriptor afd2 = AppContext.context.getResources().openRawResourceFd(Integer.valueOf(path).intValue())) {
                    return readExifRotation(afd2.getFileDescriptor());
                }
            } catch (Exception e3) {
                Log.e("BitmapUtil", "readPictureDegree: ", e3);
                return 0;
            }
        } else {
            // Unlike decodeBounds, which returns {-1, -1} for an unknown type, this throws.
            throw new RuntimeException("should not reach here.");
        }
    }

    /**
     * Returns the raw tag value, with 1 when the tag is absent or reading fails.
     */
    private static int readExifOrientation(FileDescriptor fd) {
        int orientation = 1;
        try {
            orientation = new ExifInterface(fd).getAttributeInt("Orientation", 1);
        } catch (Error | IOException ex) {
            ex.printStackTrace();
        }
        return orientation;
    }

    /**
     * Null and already-recycled bitmaps are ignored, so calling this twice on the same bitmap is
     * harmless.
     */
    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
                System.gc();
            }
        }
    }
}
