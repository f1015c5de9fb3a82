/*
 * Tells content: and file: URI strings from plain paths by prefix, with null or empty giving
 * false.
 */
package app.media.util;

import android.text.TextUtils;

public  class UriUtils {
    public static boolean isContentOrFileUri(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        return path.startsWith("content:") || path.startsWith("file:");
    }
}
