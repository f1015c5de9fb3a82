/*
 * Runs a HandlerThread with its own EGL context and sends all GL work onto it. start must come
 * first: it creates the handler and, on the thread, the context made current without a surface,
 * before onStart. post and postSync do nothing until the handler exists, so earlier calls are
 * dropped. attachSurface makes a window surface current and resumes; each draw runs
 * onFrameAvailable and then swaps, and is skipped while paused or without a surface. detachSurface
 * and release block the caller until the GL thread has finished them.
 */
package com.calvinia.muscle.editor.render.thread;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;

import com.calvinia.muscle.editor.media.egl.EglCore;

import java.util.concurrent.CountDownLatch;

/** The GL thread of the photo preview: owns an EGL context, runs posted GL work and draws into the view's surface. */
public class RenderThread {

    /**
     * Every callback runs on the GL thread; onDestroy comes after the EGL context is released, so
     * it must not issue GL calls.
     */
    public interface RenderThreadListener {
        void onStart();

        void onPause();

        void onResume();

        void onFrameAvailable(SurfaceTexture surfaceTexture);

        void onStop();

        void onDestroy();
    }

    private final HandlerThread thread = new HandlerThread("RenderThread");
    private Handler handler;
    private RenderThreadListener listener;
    private EglCore eglCore;
    private EGLSurface windowSurface = EGL14.EGL_NO_SURFACE;
    /**
     * volatile because pause sets it on the caller's thread while draw reads it on the GL thread;
     * attachSurface clears it.
     */
    private volatile boolean paused;
    /**
     * Read and written only on the GL thread, so it needs no locking; see requestDraw.
     */
    private boolean drawPending;

    public void setListener(RenderThreadListener listener) {
        this.listener = listener;
    }

    public void start() {
        thread.start();
        handler = new Handler(thread.getLooper());
        handler.post(() -> {
            eglCore = new EglCore(null, 0);
            eglCore.makeCurrent(EGL14.EGL_NO_SURFACE);
            if (listener != null) {
                listener.onStart();
            }
        });
    }

    public void post(Runnable runnable) {
        if (handler != null) {
            handler.post(runnable);
        }
    }

    /** Runs runnable on the GL thread and waits for it. */
    public void postSync(Runnable runnable) {
        if (handler == null) {
            return;
        }
        // Running inline on the GL thread avoids waiting on a latch that only this same thread
        // could count down, which would deadlock.
        if (Looper.myLooper() == handler.getLooper()) {
            runnable.run();
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        handler.post(() -> {
            try {
                runnable.run();
            } finally {
                done.countDown();
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void attachSurface(Surface surface) {
        post(() -> {
            releaseWindowSurface();
            windowSurface = eglCore.createWindowSurface(surface);
            eglCore.makeCurrent(windowSurface);
            paused = false;
            if (listener != null) {
                listener.onResume();
            }
        });
    }

    public void detachSurface() {
        postSync(() -> {
            releaseWindowSurface();
            if (eglCore != null) {
                eglCore.makeCurrent(EGL14.EGL_NO_SURFACE);
            }
        });
    }

    public void pause() {
        // Set at once, before the posted callback runs, so draws already queued behind it are
        // skipped.
        paused = true;
        post(() -> {
            if (listener != null) {
                listener.onPause();
            }
        });
    }

    /** Draws a frame now (on the GL thread). */
    public void drawNow(SurfaceTexture surfaceTexture) {
        post(() -> draw(surfaceTexture));
    }

    /** Asks for a frame; requests made before it is drawn are merged into one. */
    public void requestDraw(SurfaceTexture surfaceTexture) {
        post(() -> {
            // The first request posts one draw to the back of the queue; later requests find
            // drawPending set and return, so three requests in a row give one draw.
            if (drawPending) {
                return;
            }
            drawPending = true;
            handler.post(() -> {
                drawPending = false;
                draw(surfaceTexture);
            });
        });
    }

    private void draw(SurfaceTexture surfaceTexture) {
        if (paused || windowSurface == EGL14.EGL_NO_SURFACE) {
            return;
        }
        if (listener != null) {
            listener.onFrameAvailable(surfaceTexture);
        }
        eglCore.swapBuffers(windowSurface);
    }

    private void releaseWindowSurface() {
        if (eglCore != null && windowSurface != EGL14.EGL_NO_SURFACE) {
            // Unbinds the surface before releasing it, which leaves the context current with no
            // surface.
            eglCore.makeCurrent(EGL14.EGL_NO_SURFACE);
            eglCore.releaseSurface(windowSurface);
        }
        windowSurface = EGL14.EGL_NO_SURFACE;
    }

    public void release() {
        postSync(() -> {
            if (listener != null) {
                listener.onStop();
            }
            releaseWindowSurface();
            if (eglCore != null) {
                eglCore.release();
                eglCore = null;
            }
            if (listener != null) {
                listener.onDestroy();
            }
        });
        // quitSafely stops the looper after the messages that are already due have run.
        thread.quitSafely();
    }
}
