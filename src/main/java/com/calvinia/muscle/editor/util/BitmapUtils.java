/*
 * Decodes images from file paths, content URIs, assets and resources into Bitmaps. Where
 * requested, it subsamples them with a bounds-only first pass and calculateInSampleSize, corrects
 * them with the EXIF orientation through rotateByOrientation, and fits them with scaleBitmapFit.
 * Other helpers save a bitmap in a format chosen by file extension, read sizes and MIME types
 * without decoding pixels, draw a watermark resource, flatten pixels to RGBA bytes, and test for
 * blank images with OpenCV. Transforming helpers usually take ownership of their input: when they
 * produce a different Bitmap they recycle the argument, so callers must keep only the returned
 * object.
 */
package com.calvinia.muscle.editor.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorSpace;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.Size;

import androidx.annotation.Nullable;

import com.calvinia.muscle.editor.App;
import com.calvinia.muscle.editor.cn.R;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import static android.graphics.BitmapFactory.decodeFile;
import static android.graphics.BitmapFactory.decodeFileDescriptor;
import static android.graphics.BitmapFactory.decodeResource;
import static android.graphics.BitmapFactory.decodeStream;
import static android.os.Build.VERSION.SDK_INT;
import static java.lang.Math.ceil;
import static java.lang.Math.max;

public class BitmapUtils {

    /**
     * True only when the bounds-only decode in getMimeType reports a MIME type containing "heif"
     * in any letter case; an undecodable file gives a null type and so false.
     */
    public static boolean isHeifFile(String str) {
        String mimeType = getMimeType(str);
        return mimeType != null && mimeType.toLowerCase().contains("heif");
    }

    public static Size getImageSize(Context context, Uri uri) {
        ParcelFileDescriptor open;
        try {
            // A failure to open, including a null descriptor from the content resolver, returns
            // null instead of a size.
            open = openUriDescriptor(context, uri);
        } catch (Exception e2) {
            e2.printStackTrace();
            closeDescriptor(null);
            return null;
        }
        Options options = new Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels, so the
        // returned bitmap is normally null and recycleBitmap ignores it.
        options.inJustDecodeBounds = true;
        recycleBitmap(decodeFileDescriptor(open.getFileDescriptor(), null, options));
        closeDescriptor(open);
        // If the data cannot be decoded, BitmapFactory leaves both dimensions at -1, so the Size
        // can hold -1 values.
        return new Size(options.outWidth, options.outHeight);
    }

    public static Size getImageSizeFromPath(String string) {
        Options options = new Options();
        options.inJustDecodeBounds = true;
        // Same bounds-only read as getImageSize, but straight from a file path, with no descriptor
        // to manage.
        recycleBitmap(BitmapFactory.decodeFile(string, options));
        return new Size(options.outWidth, options.outHeight);
    }

    public static Size getResourceSize(Resources resources, int i) {
        Options options = new Options();
        options.inJustDecodeBounds = true;
        // In bounds-only mode decodeResource returns no bitmap, so nothing needs recycling here.
        decodeResource(resources, i, options);
        return new Size(options.outWidth, options.outHeight);
    }

    public static int readRotationFromUri(Context context, Uri uri) {
        ParcelFileDescriptor open;
        try {
            // A failure to open maps to 0 degrees, the same value an unrotated image gives.
            open = openUriDescriptor(context, uri);
        } catch (Exception e2) {
            e2.printStackTrace();
            closeDescriptor(null);
            return 0;
        }
        int read = readRotationFromDescriptor(open.getFileDescriptor());
        closeDescriptor(open);
        return read;
    }

    private static int readRotationFromDescriptor(FileDescriptor fileDescriptor) {
        int i = 0;
        try {
            // Tag value 1 (normal) is the default when the tag is absent. Pairs 3/4, 5/6 and 7/8
            // map to 180, 90 and 270, so the mirror flip carried by 4, 5 and 7 is not represented
            // in the angle.
            int attributeInt = new ExifInterface(fileDescriptor).getAttributeInt("Orientation", 1);
            if (attributeInt == 3 || attributeInt == 4) {
                i = 180;
            } else if (attributeInt == 5 || attributeInt == 6) {
                i = 90;
            } else if (attributeInt == 7 || attributeInt == 8) {
                i = 270;
            }
        } catch (IOException|Error e) {
            e.printStackTrace();
        }
        return i;
    }

    public static int readRotationFromPath(String str) {
        int i = 0;
        try {
            // Uses the same mapping as readRotationFromDescriptor, but reads from a path; failures
            // are logged and give 0.
            int attributeInt = new ExifInterface(str).getAttributeInt("Orientation", 1);
            if (attributeInt == 3 || attributeInt == 4) {
                i = 180;
            } else if (attributeInt == 5 || attributeInt == 6) {
                i = 90;
            } else if (attributeInt == 7 || attributeInt == 8) {
                i = 270;
            }
        } catch (IOException|Error e) {
            Log.e(BitmapUtils.class.getSimpleName(), "readPictureDegree: " + e.getMessage());
        }
        return i;
    }

    private static int readOrientationFromDescriptor(FileDescriptor fileDescriptor) {
        try {
            // Returns the raw EXIF value (1 to 8 for valid tags) for rotateByOrientation; the
            // fallback of 1 leaves the bitmap untouched.
            return new ExifInterface(fileDescriptor).getAttributeInt("Orientation", 1);
        } catch (IOException|Error e) {
            e.printStackTrace();
            return 1;
        }
    }

    public static int readOrientationFromPath(String str) {
        try {
            // Path-based counterpart with the same fallback of 1 on any read failure.
            return new ExifInterface(str).getAttributeInt("Orientation", 1);
        } catch (IOException|Error e) {
            Log.e(BitmapUtils.class.getSimpleName(), "readPictureOrientation: " + e.getMessage());
            return 1;
        }
    }

    @Nullable
    public static Bitmap rotateByOrientation(Bitmap bitmap, int orientation) {
        // 0 (undefined) and 1 (normal) need no transform, so the input is returned as is, with no
        // allocation.
        if (orientation == 1 || orientation == 0) {
            return bitmap;
        }
        Bitmap result = null;
        Matrix matrix = new Matrix();
        // Each case builds the matrix for one EXIF value: 2 mirrors horizontally, 3 rotates 180, 6
        // rotates 90 and 8 rotates 270. Values 4, 5 and 7 rotate first and then mirror
        // horizontally. Any other value keeps the identity matrix.
        switch (orientation) {
            case 2:
                matrix.setScale(-1, 1);
                break;
            case 3:
                matrix.postRotate(180);
                break;
            case 4:
                matrix.postRotate(180);
                matrix.postScale(-1, 1);
                break;
            case 5:
                matrix.postRotate(90);
                matrix.postScale(-1, 1);
                break;
            case 6:
                matrix.postRotate(90);
                break;
            case 7:
                matrix.setRotate(270);
                matrix.postScale(-1, 1);
                break;
            case 8:
                matrix.postRotate(270);
                break;
            default:
                break;
        }
        try {
            // For the 90 and 270 cases width and height swap, so a 4000x3000 bitmap becomes
            // 3000x4000.
            result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        // On out-of-memory the original bitmap comes back unrotated rather than null.
        if (result == null) {
            result = bitmap;
        }
        // The input is recycled only when a new bitmap replaced it. Callers must therefore drop
        // the argument and use only the return value.
        if (bitmap != result) {
            bitmap.recycle();
        }
        return result;
    }

    /**
     * 返回一个可修改的Bitmap
     */
    @Nullable
    public static Bitmap ensureMutable(@Nullable Bitmap bitmap) {
        // Null or recycled input is passed straight back, and a bitmap that is already mutable is
        // returned as is.
        if (!isValidBitmap(bitmap)) {
            return bitmap;
        }
        if (bitmap.isMutable()) {
            return bitmap;
        }
        // Makes a mutable copy with the same config and recycles the immutable source, so the
        // argument must not be used afterwards.
        Bitmap newBitmap = bitmap.copy(bitmap.getConfig(), true);
        if (newBitmap != bitmap) {
            bitmap.recycle();
        }
        return newBitmap;
    }

    /**
     * 保存位图到指定的文件
     *
     * @param bitmap     目标位图
     * @param savePath   保存路径
     */
    public static boolean saveBitmap(Bitmap bitmap, String savePath) {
        // A null or recycled bitmap returns false. Otherwise parent directories and the file are
        // created first; errors while creating them are only logged, and the write is still
        // attempted.
        if (null != bitmap && !bitmap.isRecycled()) {
            File savePic = new File(savePath);
            //如果该文件夹不存在，则新建
            File saveFilePath = savePic.getParentFile();
            if (!saveFilePath.exists()) {
                saveFilePath.mkdirs();
            }
            //若文件不存在则创建文件
            if (!savePic.exists()) {
                try {
                    savePic.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(savePic);
                //根据输出格式进行保存
                switch (BitmapUtils.getFileExtension(savePath)) {
                    case "png":
                        return bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                    case "webp":
                        return bitmap.compress(Bitmap.CompressFormat.WEBP, 100, fileOutputStream);
                    default:
                        return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * 计算inSampleSize值
     */
    public static int calculateInSampleSize(Options options, int reqWidth, int reqHeight) {
        // 源图片的高度和宽度
        final int height = options.outHeight;
        final int width = options.outWidth;
        // The result is a power of two. It stays 1 when either requested side is zero or negative,
        // or when the image already fits.
        int inSampleSize = 1;
        if (reqHeight <= 0 || reqWidth <= 0) {
            return inSampleSize;
        }
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Doubles while both halved sides, divided by the current factor, still exceed the
            // request. Example: 4000x3000 toward 1000x1000 gives halves 2000 and 1500. At factor 1
            // both exceed 1000, so the factor becomes 2; 1000 is not above 1000, so 2 is returned
            // and the decode is 2000x1500.
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static void recycleBitmap(@Nullable Bitmap bitmap) {
        // Tolerates null and already recycled bitmaps, so a bounds-only decode result can be
        // passed straight in.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    private static void closeDescriptor(ParcelFileDescriptor fd) {
        // Accepts null so error paths can call it before a descriptor exists; a failure to close
        // is only logged.
        if (fd != null) {
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 从文件路径中读取位图
     */
    @Nullable
    public static Bitmap decodeFileLimited(String filePath) {
        // Caps the longest side. Images of 3600 px or more are subsampled at decode time, images
        // strictly between 1800 and 3600 are scaled so their longest side becomes 1800, and
        // smaller ones keep their size.
        final int maxSize = 3600, minSize = 1800;
        //解码图片的宽度和高度
        final Options options = new Options();
        options.inJustDecodeBounds = true;
        decodeFile(filePath, options);
        final int outHeight = options.outHeight;
        final int outWidth = options.outWidth;

        int scale = 1;
        final float outMax = max(outWidth, outHeight);
        // Example: 5000x4000 gives ceil(5000/3600)=2 and ceil(4000/3600)=2, so scale is 2 and the
        // decode is about 2500x2000. outMax still holds the original 5000, so that result is not
        // shrunk again below. A failed bounds read leaves -1 sizes and scale 1.
        if (outMax >= maxSize) {
            final int scaleWidth = (int) ceil(outWidth / (float) maxSize);
            final int scaleHeight = (int) ceil(outHeight / (float) maxSize);
            if (scaleWidth < scaleHeight && scaleWidth >= 1) {
                scale = scaleHeight;
            } else if (scaleWidth >= scaleHeight && scaleHeight >= 1) {
                scale = scaleWidth;
            }
        }

        //解码大小计算
        options.inJustDecodeBounds = false;
        options.inSampleSize = scale;
        //解码
        Bitmap newBitmap = BitmapFactory.decodeFile(filePath, options);
        if (newBitmap == null) {
            return null;
        }

        //大于1800小于3600的进行缩小
        if (outMax > minSize && outMax < maxSize) {
            Matrix matrix = new Matrix();
            // Example: 2400x1600 gives a factor of 1800/2400 = 0.75 and a 1800x1200 result.
            float wh = minSize / outMax;
            matrix.postScale(wh, wh);
            Bitmap dstBitmap = Bitmap.createBitmap(newBitmap, 0, 0, newBitmap.getWidth(), newBitmap.getHeight(), matrix, true);
            if (newBitmap != dstBitmap && !newBitmap.isRecycled()) {
                // The intermediate is recycled, and a collection is requested, before rotation may
                // allocate another bitmap.
                newBitmap.recycle();
                System.gc();
            }
            newBitmap = dstBitmap;
        }


        //方向处理
        Bitmap dstBitmap = rotateByOrientation(newBitmap, readOrientationFromPath(filePath));
        if (newBitmap != dstBitmap && !newBitmap.isRecycled()) {
            newBitmap.recycle();
            System.gc();
        }
        return dstBitmap;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height, boolean filter) {
        // Returns the input when it is invalid or already the requested size. Width and height are
        // applied exactly, so the aspect ratio is not kept. The input is recycled once a different
        // bitmap comes back.
        if (!isValidBitmap(bitmap)) {
            return bitmap;
        }
        if (bitmap.getWidth() == width && bitmap.getHeight() == height) {
            return bitmap;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, filter);
        if (bitmap != scaled) {
            bitmap.recycle();
        }
        return scaled;
    }

    @Nullable
    public static Bitmap addWatermark(Bitmap bitmap) {
        // Copies the source into a new ARGB_8888 bitmap of the same size. Up to 20 allocation
        // attempts are made, and only Exception is caught, so an OutOfMemoryError propagates.
        Bitmap newBitmap = null;
        //最多尝试20次创建位图
        for (int i = 0; i < 20; i++) {
            try {
                newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                break;
            } catch (Exception ignore) {
            }
        }

        Canvas canvas = new Canvas(newBitmap);
        canvas.drawBitmap(bitmap, 0, 0, null);
        // The source is drawn unscaled at the origin and then recycled, so callers keep only the
        // returned bitmap.
        bitmap.recycle();
        Bitmap watermarkBitmap = decodeResource(App.appContext.getResources(), R.drawable.watermark_im_manlook);
        // The whole decoded watermark drawable is stretched into the rectangle
        // WatermarkUtils.computeRect returns for the image size.
        canvas.drawBitmap(watermarkBitmap, new Rect(0, 0, watermarkBitmap.getWidth(), watermarkBitmap.getHeight()),
                WatermarkUtils.computeRect(bitmap.getWidth(), bitmap.getHeight()), null);
        return newBitmap;
    }

    /**
     * 位图等比例缩放
     */
    public static Bitmap scaleBitmapFit(Bitmap bitmap, int targetWidth, int targetHeight) {
        // Always recycles the source whenever a new bitmap is produced.
        return scaleBitmapFitRecycle(bitmap, targetWidth, targetHeight, true);
    }

    @Nullable
    public static Bitmap scaleBitmapFitRecycle(@Nullable Bitmap sourceBitmap, int targetWidth,
                                               int targetHeight, boolean recycle) {
        // A null source, or a target with a side of zero or less, returns the source unchanged.
        if (sourceBitmap == null || targetHeight <= 0 || targetWidth <= 0) {
            return sourceBitmap;
        }
        final int bitmapWidth = sourceBitmap.getWidth();
        final int bitmapHeight = sourceBitmap.getHeight();

        float reverse, scale;
        // The larger of the two source-to-target ratios decides, so the result fits inside the
        // target box with its aspect ratio kept, and small images are enlarged. Example: 2000x1000
        // into 500x500 gives ratios 4 and 2, scale 0.25 and a 500x250 result; 200x100 gives scale
        // 2.5 and also 500x250.
        if (bitmapWidth * 1f / targetWidth > bitmapHeight * 1f / targetHeight) {
            reverse = bitmapWidth * 1f / targetWidth;
            scale = 1 / reverse;
        } else {
            reverse = bitmapHeight * 1f / targetHeight;
            scale = 1 / reverse;
        }

        // 位图缩放比例
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // 缩放源位图
        Bitmap result = null;
        try {
            // A zero-sized source, or an IllegalArgumentException from createBitmap, leaves the
            // result null while the source is kept.
            if (bitmapWidth > 0 && bitmapHeight > 0) {
                result = Bitmap.createBitmap(sourceBitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
                // The source is recycled only when recycle is true and createBitmap returned a
                // different object.
                if (sourceBitmap != null && sourceBitmap != result && recycle) {
                    sourceBitmap.recycle();
                }
            }
        } catch (IllegalArgumentException ignored) {
        }
        return result;
    }

    public static Bitmap decodeFileStream(String name) {
        // Decodes an asset opened through AssetFiles.openAsset. Any failure yields null, and the
        // stream is closed when it was opened.
        InputStream is = null;
        Bitmap bitmap = null;
        try {
            is = AssetFiles.openAsset(name);
            bitmap = decodeStream(is);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    public static Bitmap decodeFileSimple(String filePath) {
        // Full-resolution decode, with no subsampling and no orientation correction.
        return BitmapFactory.decodeFile(filePath);
    }

    /**
     * 从文件路径中读取位图
     */
    public static Bitmap decodeFileDefault(String filePath) {
        // Full-size decode with the EXIF orientation applied and no resizing.
        return decodeFileScaled(filePath, 0, 0, false);
    }

    public static Bitmap decodeFileSized(String filePath, int reqWidth, int reqHeight) {
        // Subsamples toward the requested size but does not fit-scale the result.
        return decodeFileScaled(filePath, reqWidth, reqHeight, false);
    }

    public static Bitmap decodeFileScaled(String filePath, int reqWidth, int reqHeight,
                                          boolean scale) {
        return decodeFileWithOptions(filePath, reqWidth, reqHeight, scale, false);
    }

    public static Bitmap decodeFileWithOptions(String filePath, int reqWidth, int reqHeight,
                                               boolean scale, boolean sRGB) {
        Options options = null;
        // Subsampling is computed only when both requested sides are positive. Otherwise options
        // stays null and the file decodes at full size.
        if (reqWidth > 0 && reqHeight > 0) {
            options = new Options();
            options.inJustDecodeBounds = true;
            decodeFile(filePath, options);
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
        }
        // On API 26 and later an sRGB request sets the preferred color space, creating options if
        // the size branch did not.
        if (sRGB && SDK_INT >= Build.VERSION_CODES.O) {
            if (options == null) {
                options = new Options();
            }
            options.inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB);
        }
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        if (bitmap == null) {
            return null;
        }
        // The orientation comes from the file's EXIF data after decoding, and rotateByOrientation
        // recycles the decoded bitmap when it rotates it.
        int orientation = readOrientationFromPath(filePath);
        Bitmap dstBitmap = rotateByOrientation(bitmap, orientation);
        // With scale set, scaleBitmapFit fits the oriented bitmap into reqWidth x reqHeight and
        // recycles it. Without scale the result is only subsampled and can be larger than
        // requested.
        if (scale && reqWidth > 0 && reqHeight > 0) {
            return scaleBitmapFit(dstBitmap, reqWidth, reqHeight);
        } else {
            return dstBitmap;
        }
    }

    /**
     * No orientation correction. The result always goes through scaleBitmapFit, which passes a
     * null bitmap back as is and, for non-positive sizes, returns the full-size decode unchanged.
     */
    public static Bitmap decodeResourceScaled(Resources res, int resId, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final Options options = new Options();
        options.inJustDecodeBounds = true;
        decodeResource(res, resId, options);
        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        Bitmap original = decodeResource(res, resId, options);
        return scaleBitmapFit(original, reqWidth, reqHeight);
    }

    /**
     * Decodes the whole image at full size from a read-only descriptor and applies its EXIF
     * orientation. A failed open or decode returns null, and the descriptor is closed on those
     * paths.
     */
    @Nullable
    public static Bitmap decodeUriOriented(Context context, Uri imageUri) {
        ParcelFileDescriptor pfd;
        try {
            pfd = openUriDescriptor(context, imageUri);
        } catch (Exception e) {
            e.printStackTrace();
            closeDescriptor(null);
            return null;
        }
        Bitmap original = null;
        try {
            original = decodeFileDescriptor(pfd.getFileDescriptor());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (original == null) {
            closeDescriptor(pfd);
            return null;
        }
        // The orientation is read from the same descriptor before it is closed.
        Bitmap rotated = rotateByOrientation(original, readOrientationFromDescriptor(pfd.getFileDescriptor()));
        closeDescriptor(pfd);
        return rotated;
    }

    public static Bitmap decodeUriSized(Context context, Uri imageUri, int reqWidth, int reqHeight,
                                        boolean scale) {
        return decodeUriWithOptions(context, imageUri, reqWidth, reqHeight, scale, false);
    }

    /**
     * Follows the steps of decodeFileWithOptions but reads a content URI: a bounds read and
     * inSampleSize only when both sizes are positive, optional sRGB, EXIF rotation, then optional
     * fit scaling.
     */
    public static Bitmap decodeUriWithOptions(Context context, Uri imageUri, int reqWidth, int reqHeight,
                                              boolean scale, boolean sRGB) {
        ParcelFileDescriptor parcelFileDescriptor;
        try {
            parcelFileDescriptor = openUriDescriptor(context, imageUri);
        } catch (Exception e) {
            e.printStackTrace();
            closeDescriptor(null);
            return null;
        }
        // First decode with inJustDecodeBounds=true to check dimensions
        final Options options = new Options();
        if (reqWidth > 0 && reqHeight > 0) {
            options.inJustDecodeBounds = true;
            decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor(), null, options);
            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
        }

        // options is already allocated here, so the sRGB request only sets the color space, on API
        // 26 and later.
        if (sRGB && SDK_INT >= Build.VERSION_CODES.O) {
            options.inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB);
        }

        Bitmap original = decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor(), null, options);
        if (original == null) {
            closeDescriptor(parcelFileDescriptor);
            return null;
        }
        Bitmap rotated = rotateByOrientation(original, readOrientationFromDescriptor(parcelFileDescriptor.getFileDescriptor()));
        closeDescriptor(parcelFileDescriptor);

        if (scale && reqWidth > 0 && reqHeight > 0) {
            return scaleBitmapFit(rotated, reqWidth, reqHeight);
        } else {
            return rotated;
        }
    }

    /**
     * Returns the text after the last dot, so "a/b.webp" gives "webp". A null or empty path, a
     * path with no dot, or one ending in a dot comes back unchanged, and saveBitmap then writes
     * JPEG.
     */
    public static String getFileExtension(String path) {
        if (path != null && path.length() > 0) {
            int i = path.lastIndexOf('.');
            if (i > -1 && i < path.length() - 1) {
                return path.substring(i + 1);
            }
        }
        return path;
    }

    private static ParcelFileDescriptor openUriDescriptor(Context context, Uri uri) throws Exception {
        // Opens the URI read-only through the content resolver. A null descriptor becomes an
        // exception, so callers handle both failure cases in one catch.
        ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
        if (pfd == null) {
            throw new IllegalArgumentException("Uri is invalid");
        }
        return pfd;
    }

    /**
     * 将Bitmap图片获取对应像素格式的数组
     */
    public static byte[] toRgbaBytes(Bitmap bitmap) {
        // The output holds width*height*4 bytes in row order, one R, G, B and A byte per pixel, so
        // a 2x1 bitmap gives 8 bytes. getPixels returns non-premultiplied colors.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int picRgbCount = width * height;
        byte[] rgba = new byte[picRgbCount * 4];
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        int r, g, b, a;
        int seek = 0;
        for (int px : pixels) {
            r = Color.red(px);
            g = Color.green(px);
            b = Color.blue(px);
            a = Color.alpha(px);
            // Channels are reordered from the packed ARGB int into RGBA byte order. The cast keeps
            // the low 8 bits, so values above 127 read as negative Java bytes.
            rgba[seek + 0] = (byte) r;
            rgba[seek + 1] = (byte) g;
            rgba[seek + 2] = (byte) b;
            rgba[seek + 3] = (byte) a;
            seek = seek + 4;
        }
        return rgba;
    }

    public static Bitmap createWatermarkBitmap(int width, int height) {
        // Returns a transparent ARGB_8888 bitmap of the given size that holds only the watermark,
        // drawn into computeRect's rectangle; the decoded watermark resource is recycled
        // afterwards.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Bitmap watermarkBitmap = decodeResource(App.appContext.getResources(), R.drawable.watermark_im_manlook);

        canvas.drawBitmap(watermarkBitmap, new Rect(0, 0, watermarkBitmap.getWidth(), watermarkBitmap.getHeight()),
                WatermarkUtils.computeRect(width, height), null);
        if (!watermarkBitmap.isRecycled()) {
            watermarkBitmap.recycle();
        }
        return bitmap;
    }

    public static boolean isValidBitmap(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled();
    }

    /**
     * Invalid input and unsupported channel counts count as blank and are reported through
     * DebugAssert. Otherwise the bitmap is blank when no gray pixel is nonzero. THRESH_BINARY sets
     * values above threshold t to 255 and the rest to 0, so every gray value must be at most t;
     * with t at 0 or less every gray must be exactly 0. Example: t=10 on grays up to 8 gives count
     * 0, so true.
     */
    public static boolean isBlankBitmap(Bitmap bitmap, int threshold) {
        if (!isValidBitmap(bitmap)) {
            DebugAssert.checkConditionWithMessage(false, "bitmap为非法参数！！！");
            return true;
        }
        // 将bitmap转化为Mat
        Mat mat = new Mat();
        Utils.bitmapToMat(bitmap, mat);
        boolean isBlank = false;

        // 去除alpha通道
        if (mat.channels() == 4) {
            // Alpha is dropped, so transparent pixels count by their color values only.
            Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGBA2GRAY);
        } else if (mat.channels() == 3) {
            Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGB2GRAY);
        } else if (mat.channels() == 1) {
            // 表明bitmap为单通道的，不需要进行图像操作
        } else {
            DebugAssert.checkConditionWithMessage(false, "bitmap通道数不支持");
            return true;
        }

        // 如果大于threshold，就转化为二值化处理
        if (threshold > 0) {
            Imgproc.threshold(mat, mat, threshold, 255, Imgproc.THRESH_BINARY);
        }

        // 计算非0的个数
        int count = Core.countNonZero(mat);
        // 释放mat
        mat.release();
        // 如果非0个数为0，则表明全是纯色
        if (count <= 0) {
            isBlank = true;
        }
        return isBlank;
    }

    /**
     * 获取文件的format格式
     */
    public static String getMimeType(String imagePath) {
        // Bounds-only decode; outMimeType stays null when the file cannot be decoded, for example
        // a missing path.
        Options options = new Options();
        options.inJustDecodeBounds = true;
        BitmapUtils.recycleBitmap(BitmapFactory.decodeFile(imagePath, options));
        return options.outMimeType;
    }
}
