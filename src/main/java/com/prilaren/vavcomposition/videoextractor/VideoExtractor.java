/*
 * Wraps a native media extractor created in the constructor and addressed by nativeHandle,
 * exposing metadata, duration and sample-aspect-ratio queries for a source set by path, file URI
 * or content URI. For content URIs it opens a read-only asset descriptor and gives the native side
 * the descriptor with its offset and length. Frames come back from native code as encoded image
 * bytes through onFrameGot, which decodes them into a Bitmap for the listener.
 */
package com.prilaren.vavcomposition.videoextractor;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

public class VideoExtractor {
    private long nativeHandle = 0;

    public interface FrameListener {
        void onFrame(Bitmap bitmap);
    }

    private FrameListener listener;

    public VideoExtractor() {
        nativeHandle = nativeSetup();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    //for native callback
    private void onFrameGot(byte[] data) {
        // With no listener, the bytes are dropped without decoding.
        if (listener != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDither = false;
            Bitmap bitmap;
            // Null data is delivered as a null bitmap, and decodeByteArray also returns null for
            // bytes it cannot decode.
            if (data != null) {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            } else {
                bitmap = null;
            }
            listener.onFrame(bitmap);
        }
    }

    public String getMetadata(String key) {
        return extractMetadata(nativeHandle, key);
    }

    public long getDuration2() {
        return getDuration(nativeHandle);
    }

    public int[] getSampleAspectRatio() {
        return native_getSampleAspectRatio(nativeHandle);
    }

    public void release2() {
        release(nativeHandle);
    }

    public void setDataSourceUri(Context context, Uri uri) throws IllegalArgumentException, SecurityException {
        AssetFileDescriptor afd = null;
        String scheme;
        if(uri == null){
            throw new IllegalArgumentException();
        }

        scheme = uri.getScheme();
        // No scheme, or the file scheme, means a plain filesystem path, so uri.getPath() goes
        // straight to native code without opening a descriptor.
        if(scheme == null || scheme.equals("file")) {
            setDataSource(nativeHandle, uri.getPath());
            return;
        }

        try {
            ContentResolver resolver = context.getContentResolver();

            try {
                // A missing file, a null descriptor or an invalid descriptor all surface as
                // IllegalArgumentException.
                afd = resolver.openAssetFileDescriptor(uri, "r");
            } catch (FileNotFoundException e) {
                throw new IllegalArgumentException();
            }

            if (afd == null) {
                throw new IllegalArgumentException();
            }

            FileDescriptor fd = afd.getFileDescriptor();
            if (!fd.valid()) {
                throw new IllegalArgumentException();
            }else{
                // A negative declared length means the provider does not report a size, so the
                // unknown-length path is used instead of offset and length.
                if (afd.getDeclaredLength() < 0) {
                    setDataSourceFdUnknownLength(fd);
                } else {
                    setDataSourceFd(nativeHandle, fd, afd.getStartOffset(), afd.getDeclaredLength());
                }
            }
        } catch (SecurityException e) {
            // When access is denied, the descriptor is closed and the URI string itself is handed
            // to native code as the source.
            try {
                if (afd != null) {
                    afd.close();
                }
            } catch (IOException ex) {
                //Ignore
            }
            setDataSource(nativeHandle, uri.toString());
        } finally {
            // The descriptor is closed after native setup returns, whichever branch ran.
            try {
                if (afd != null) {
                    afd.close();
                }
            } catch (IOException e) {
                //Ignore
            }
        }
    }

    public void setDataSource2(String path) {
        setDataSource(nativeHandle, path);
    }

    public void setDataSourceFdUnknownLength(FileDescriptor fd) throws IllegalArgumentException {
        // Passes offset 0 and a large fixed length in place of a known size.
        setDataSourceFd(nativeHandle, fd, 0, 0x7ffffffffffffffL);
    }

    private native void setDataSourceFd(long ptr, FileDescriptor fd, long offset, long length)
            throws IllegalArgumentException;

    private native long nativeSetup();
    private native void release(long ptr);
    private native void setDataSource(long ptr, String path) throws IllegalArgumentException;
    private native String extractMetadata(long ptr, String key);
    private native long getDuration(long ptr);
    private native int[] native_getSampleAspectRatio(long ptr);
}
