package com.calvinia.muscle.editor.render.preview;

/**
 * All three callbacks are called on the render thread, never the UI thread.
 */
public interface PreviewListener {

    /**
     * original image loaded
     *
     * @param success whether the loaded bitmap was valid
     */
    void onImageLoaded(boolean success);

    /**
     * view size and viewport size are both known.
     */
    void onReady();

    /**
     * preview image changed
     */
    void onPreviewUpdated();
}
