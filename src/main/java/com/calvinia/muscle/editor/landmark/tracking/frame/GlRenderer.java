/*
 * Runs a private EGL context on its own handler thread. That thread owns an external OES texture,
 * which is wrapped as a SurfaceTexture and a Surface for a decoder to render into. prepare must
 * run first: on that thread it creates the context, texture, program and surface, then calls
 * onReady. readPixels draws the region of the external texture, scaled to the requested size, into
 * an offscreen RGBA framebuffer and copies the pixels to a heap buffer. Drawing needs the context
 * that is current on that thread, so readPixels must be called there, for example from the
 * frame-available listener, which is delivered on the same handler.
 */
package com.calvinia.muscle.editor.landmark.tracking.frame;

import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import app.gl.GlUtil;

/**
 * 离屏 GL 线程：视频帧解码到 SurfaceTexture，按区域缩放后读回 RGBA 像素
 */
public class GlRenderer {

    /**
     * The region maps the quad's 0..1 coordinates into a sub-rectangle before the y flip and the
     * matrix. For example, region (0.25, 0.5, 0.5, 0.5) maps aTexCoord (1, 1) to uv (0.75, 1.0),
     * and y then becomes 0.0.
     */
    private static final String VERTEX_SHADER = "attribute vec4 aPosition;\n"
            + "attribute vec4 aTexCoord;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "uniform vec4 uRegion;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = aPosition;\n"
            + "  vec2 uv = uRegion.xy + aTexCoord.xy * uRegion.zw;\n"
            + "  vTexCoord = (uTexMatrix * vec4(uv.x, 1.0 - uv.y, 0.0, 1.0)).xy;\n"
            + "}\n";
    /**
     * samplerExternalOES needs the extension line first; the SurfaceTexture's frames can only be
     * sampled through it.
     */
    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform samplerExternalOES uTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(uTexture, vTexCoord);\n"
            + "}\n";

    /**
     * Applied to the texture coordinates in every draw; the caller fills it, and this class only
     * reads it.
     */
    public final float[] transformMatrix = new float[16];

    /**
     * The sub-rectangle of the frame to read, in 0..1 units, is the whole frame by default.
     * setRegion copies the values, so later changes to the caller's RectF have no effect.
     */
    private final RectF region = new RectF(0, 0, 1, 1);
    private HandlerThread thread;
    private Handler handler;
    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private int textureId;
    private int program;
    /**
     * The offscreen target is cached and rebuilt only when the requested read size changes.
     */
    private final int[] frameBuffer = new int[1];
    private final int[] frameTexture = new int[1];
    private int frameWidth;
    private int frameHeight;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private final FloatBuffer vertices = GlUtil.toFloatBuffer(GlUtil.QUAD_VERTICES);
    private final FloatBuffer texCoords = GlUtil.toFloatBuffer(GlUtil.QUAD_TEXCOORDS);

    public void setRegion(RectF region) {
        this.region.set(region);
    }

    public void prepare(SurfaceTexture.OnFrameAvailableListener listener, Runnable onReady) {
        thread = new HandlerThread("GlRenderer");
        thread.start();
        handler = new Handler(thread.getLooper());
        // All setup runs on the new thread, because the context is made current there and later GL
        // calls must come from that thread.
        handler.post(() -> {
            setupEgl();
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            textureId = textures[0];
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            program = createProgram();
            surfaceTexture = new SurfaceTexture(textureId);
            // Frame-available callbacks arrive on this handler, which is the GL thread, where
            // reading pixels works.
            surfaceTexture.setOnFrameAvailableListener(listener, handler);
            surface = new Surface(surfaceTexture);
            // onReady runs on the GL thread once the surface exists; before that, getSurface
            // returns null.
            onReady.run();
        });
    }


    public Surface getSurface() {
        return surface;
    }

    /**
     * Must run on the GL thread. The pixels are read while the offscreen framebuffer is still
     * bound, and the default framebuffer is bound again afterwards.
     */
    public ByteBuffer readPixelBuffer(int width, int height) {
        draw(width, height);
        ByteBuffer buffer = GlUtil.readPixelsBuffer(0, 0, width, height);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // Copying into a heap buffer gives the result a backing array, which readPixels returns,
        // and keeps its bytes separate from the read buffer; 640x480 gives 1 228 800 bytes. The
        // rewinds are needed because put reads and advances positions.
        ByteBuffer heap = ByteBuffer.allocate(width * height * 4);
        buffer.rewind();
        heap.put(buffer);
        heap.rewind();
        return heap;
    }

    public byte[] readPixels(int width, int height) {
        return readPixelBuffer(width, height).array();
    }

    private void draw(int width, int height) {
        // Example: reading 256x256 twice reuses the target, and a 128x128 read then deletes and
        // recreates it. The first read finds frameBuffer[0] at 0, so nothing is deleted.
        if (frameWidth != width || frameHeight != height) {
            if (frameBuffer[0] != 0) {
                GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
                GLES20.glDeleteTextures(1, frameTexture, 0);
            }
            GLES20.glGenTextures(1, frameTexture, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameTexture[0]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glGenFramebuffers(1, frameBuffer, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, frameTexture[0], 0);
            frameWidth = width;
            frameHeight = height;
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(program);
        // Attribute and uniform locations are looked up on every draw rather than cached.
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        GLES20.glEnableVertexAttribArray(position);
        // Two floats per vertex; four vertices are drawn as a triangle strip covering the target.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertices);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, texCoords);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, transformMatrix, 0);
        GLES20.glUniform4f(GLES20.glGetUniformLocation(program, "uRegion"),
                region.left, region.top, region.width(), region.height());
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }

    /**
     * The 1x1 pbuffer only lets the context be made current; all real output goes to the
     * framebuffer in draw. The config asks for 8-bit RGBA and ES 2.0.
     */
    private void setupEgl() {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(display, version, 0, version, 1);
        int[] attribs = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // The first matching config is taken.
        EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, numConfigs, 0);
        context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        eglSurface = EGL14.eglCreatePbufferSurface(display, configs[0],
                new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
        EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context);
    }

    private static int createProgram() {
        int vs = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fs = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vs);
        GLES20.glAttachShader(program, fs);
        GLES20.glLinkProgram(program);
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    public void release() {
        // Teardown is posted to the GL thread so the context is current for the deletes. handler
        // is cleared at once, so a second release returns straight away.
        if (handler == null) {
            return;
        }
        handler.post(() -> {
            if (surface != null) {
                surface.release();
                surfaceTexture.release();
            }
            if (frameBuffer[0] != 0) {
                GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
                GLES20.glDeleteTextures(1, frameTexture, 0);
            }
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            GLES20.glDeleteProgram(program);
            // The context is detached before the surface and the context are destroyed, and the
            // display is terminated last.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, eglSurface);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglTerminate(display);
            // quitSafely still runs messages that are already due, such as pending frame
            // callbacks, before the looper stops.
            thread.quitSafely();
        });
        handler = null;
    }
}
