/*
 * Opens a content Uri read-only as a file descriptor, and finds the first video track of a
 * MediaExtractor.
 */
package com.calvinia.muscle.editor.util;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;

public class MediaUtils {

    public static ParcelFileDescriptor openFileDescriptor(Context context, Uri uri) throws FileNotFoundException {
        return context.getContentResolver().openFileDescriptor(uri, "r");
    }

    public static int findVideoTrackIndex(MediaExtractor extractor) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("video/")) {
                return i;
            }
        }
        // Returns -1 when no track has a video/ MIME type, so callers must check before selecting
        // a track.
        return -1;
    }
}
