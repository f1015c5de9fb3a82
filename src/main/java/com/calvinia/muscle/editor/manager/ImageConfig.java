package com.calvinia.muscle.editor.manager;

import com.calvinia.muscle.editor.gl.GlUtils;

public class ImageConfig {

    public static int getMaxTextureSize() {
        return GlUtils.maxTextureSize();
    }

    // Long side at most MAX_EDIT_SIZE, aspect kept (import of photos).
    public static android.util.Size limitSize(int width, int height) {
        int max = Math.max(width, height);
        if (max <= MAX_EDIT_SIZE) {
            return new android.util.Size(width, height);
        }
        float scale = (float) MAX_EDIT_SIZE / max;
        return new android.util.Size(Math.round(width * scale), Math.round(height * scale));
    }

    // Video export size: limited like limitSize, even numbers for the encoder.
    public static android.util.Size calculateSize(int width, int height) {
        android.util.Size size = limitSize(width, height);
        return new android.util.Size(size.getWidth() / 2 * 2, size.getHeight() / 2 * 2);
    }

    private static final int MAX_EDIT_SIZE = 4096;
}
