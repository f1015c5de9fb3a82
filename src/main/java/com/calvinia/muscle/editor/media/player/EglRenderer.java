package com.calvinia.muscle.editor.media.player;

import android.graphics.SurfaceTexture;
import android.util.Size;

import com.calvinia.muscle.editor.q.render.RenderHost;

/**
 * 视频帧渲染器：把解码到 SurfaceTexture 的帧画到当前 EGL 表面
 */
public interface EglRenderer {
    void initPipeline();

    void setRenderHost(RenderHost host);

    int getTextureId();

    void setFrameTime(long timeUs);

    void setSurfaceTexture(SurfaceTexture surfaceTexture);

    void onSizeChanged(Size surfaceSize, Size outputSize);

    void setSizeLocked(boolean locked);

    void render();

    void release();
}
