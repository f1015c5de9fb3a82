/*
 * Classifies a path as local when it starts with the content: or file: prefix, matched
 * case-sensitively.
 */
package com.calvinia.muscle.editor.util;

import android.text.TextUtils;

public class UriUtils {
    /**
     * 判断路径是否是本地uri(content: 或 file:)
     *
     * @param uri 路径
     * @return 是否本地uri，true是
     */
    public static boolean isLocalUri(String uri) {
        // Null or empty input is never local.
        if (TextUtils.isEmpty(uri)) {
            return false;
        }

        if (uri.startsWith("content:")) {
            return true;
        }
        if (uri.startsWith("file:")) {
            return true;
        }
        return false;
    }

}
