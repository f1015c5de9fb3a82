/*
 * Abstract FBO pipeline contract the preview controller drives: original and preview bitmaps,
 * matrix points and a show-original switch.
 */
package com.calvinia.muscle.editor.render.preview;

import android.graphics.Bitmap;

import com.calvinia.muscle.editor.q.render.FboPipeline;

public abstract class ImageRenderer extends FboPipeline {

    public abstract void setOriginalBitmap(Bitmap bitmap);

    public abstract void setPreviewBitmap(Bitmap bitmap);

    public abstract void setMatrix(float[] points);

    public abstract void setShowOriginal(boolean isShow);
}
