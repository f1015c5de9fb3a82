/*
 * Runs a chain of FboAdapter stages on each render, feeding each stage's output to the next and
 * releasing the previous texture. initPipeline creates the RenderPipeline, lets the subclass add
 * its adapters, then appends a PreviewOverlayFilter. The anonymous PipelineContext given to
 * adapters forwards posted tasks to the RenderHost and keeps a keyed adapter registry.
 * onSizeChanged pushes sizes to every adapter unless setSizeLocked(true) was called.
 */
package com.calvinia.muscle.editor.q.render;

import android.util.Log;
import android.util.Size;

import com.calvinia.muscle.editor.beauty.PreviewOverlayFilter;
import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.gpu.RenderPipeline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class FboPipeline {

    private static final String TAG = "d";

    private boolean sizeLocked = false;
    protected boolean initialized;
    protected int width, height;
    protected int outWidth, outHeight;
    /**
     * When true, render runs only the back and front adapters instead of the chain.
     */
    protected boolean flipY;

    protected RenderPipeline fboManager;
    private RenderHost renderHost;
    protected final List<FboAdapter> adapters = new ArrayList<>(16);
    /**
     * Filled through pipelineContext; findByClass returns its keys, not its values.
     */
    private final HashMap<Object, FboAdapter> adapterMap = new HashMap<>();
    protected PreviewOverlayFilter previewLayer;

    public void setPreviewEnabled(boolean enabled) {
        // Checked again inside the task, since release may clear previewLayer before the task
        // runs.
        if (previewLayer == null) return;
        pipelineContext.post(() -> {
            if (previewLayer == null) {
                return;
            }
            previewLayer.setActive(enabled);
        });
    }

    public abstract FboAdapter createFrontAdapter();

    public abstract FboAdapter createBackAdapter();

    public void render() {
        int width = this.width;
        int height = this.height;
        if (!initialized || width <= 0 || height <= 0) {
            return;
        }

        if (flipY) {
            GLTexture input = GLTexture.createTexture(-1, width, height);
            GLTexture backTexture = createBackAdapter().process(input, width, height);
            GLTexture outTexture = createFrontAdapter().process(backTexture, width, height);
            backTexture.release();
            outTexture.release();
            return;
        }

        // An active overlay that holds a texture replaces the whole chain; only the front adapter
        // processes it.
        if (previewLayer.isActive() && previewLayer.hasOverlay()) {
            GLTexture outputTexture = previewLayer.getOverlay();
            FboAdapter adapter = createFrontAdapter();
            GLTexture newTexture = adapter.process(outputTexture, width, height);
            newTexture.release();
            return;
        }

        GLTexture inputTexture = GLTexture.createTexture(-1, width, height);
        fboManager.clearTextureIds();
        // Each adapter must leave the input's reference count as it found it.
        for (FboAdapter adapter : adapters) {
            // A stage that returns its input must raise its count by one. A stage that returns a
            // new texture must leave the input's count unchanged. Any other result is logged with
            // the adapter's class name.
            int outRetain = inputTexture.getRefCount();
            GLTexture outputTexture = adapter.process(inputTexture, width, height);
            boolean retained = true;
            if (inputTexture.equals(outputTexture)) {
                if (outputTexture.getRefCount() < outRetain + 1) {
                    retained = false;
                    Log.e(TAG, "!!! FBOAdapter 输入输出为相同纹理时，需要retain+1，请修改#" + adapter.getClass().getName());
                }
            } else {
                if (inputTexture.getRefCount() > outRetain) {
                    Log.e(TAG, "!!! FBOAdapter 输入纹理可能存在内存泄漏，请检查#" + adapter.getClass().getName());
                } else if (inputTexture.getRefCount() < outRetain) {
                    Log.e(TAG, "!!! FBOAdapter 输入纹理在pass内被释放了，请检查#" + adapter.getClass().getName());
                }
            }
            // The chain drops its hold on each stage's input, except when a same-texture stage
            // skipped its retain. For example, an input at 1 passed through with a retain reaches
            // 2, and this release brings it back to 1 as the next input.
            if (retained) {
                inputTexture.release();
            }
            inputTexture = outputTexture;
        }

        // The last stage's output is owned by the chain, so it is released here.
        inputTexture.release();
        fboManager.trimPool();
    }

    public int getHeight() {
        return height;
    }

    public Size getSize() {
        return new Size(width, height);
    }

    public int getWidth() {
        return width;
    }

    public Size getOutSize() {
        return new Size(outWidth, outHeight);
    }

    /**
     * Does nothing until release resets initialized; subclass adapters come before the overlay in
     * the list.
     */
    public final void initPipeline() {
        if (initialized) {
            return;
        }
        fboManager = new RenderPipeline();
        onInitAdapters();
        previewLayer = new PreviewOverlayFilter(pipelineContext);
        addAdapter(previewLayer);
        initialized = true;
    }

    protected abstract void onInitAdapters();

    protected final void addAdapter(FboAdapter adapter) {
        adapters.add(adapter);
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Returns early when both sizes are unchanged. The out size is given to adapters as their view
     * size.
     */
    public void onSizeChanged(Size outSize, Size inSize) {
        if (sizeLocked) {
            Log.e(TAG, "onSizeChanged: the size are locked");
            return;
        }

        Size inPrevSize = new Size(width, height);
        Size outPrevSize = new Size(outWidth, outHeight);
        if (inPrevSize.equals(inSize) && outPrevSize.equals(outSize)) {
            return;
        }

        width = inSize.getWidth();
        height = inSize.getHeight();
        outWidth = outSize.getWidth();
        outHeight = outSize.getHeight();
        for (FboAdapter adapter : adapters) {
            adapter.onSizeChanged(width, height, outWidth, outHeight);
        }
    }

    /**
     * Without a renderHost, posted tasks are dropped and getSize returns 0x0.
     */
    protected final PipelineContext pipelineContext = new PipelineContext() {
        @Override
        public Size getSize() {
            return renderHost != null ? renderHost.getSize() : new Size(0, 0);
        }

        @Override
        public void postFirst(Runnable runnable) {
            if (renderHost != null) {
                renderHost.postFirst(runnable);
            }
        }

        @Override
        public void post(Runnable runnable) {
            if (renderHost != null) {
                renderHost.post(runnable);
            }
        }

        @Override
        public void postLast(Runnable runnable) {
            if (renderHost != null) {
                renderHost.postLast(runnable);
            }
        }

        @Override
        public void putAdapter(Object adapterKey, FboAdapter adapter) {
            // Only one key per concrete class is stored; a later key of the same class is ignored.
            for (Object key : adapterMap.keySet()) {
                if (key.getClass().equals(adapterKey.getClass())) {
                    return;
                }
            }
            adapterMap.put(adapterKey, adapter);
        }

        @Override
        public <T> T findByClass(Class<T> tClass) {
            // Matches exact classes only, so subclasses of tClass are not found.
            for (Map.Entry entry : adapterMap.entrySet()) {
                if (entry.getKey().getClass().equals(tClass)) {
                    return (T) entry.getKey();
                }
            }
            return null;
        }

        @Override
        public RenderPipeline getFboManager() {
            return fboManager;
        }

        @Override
        public FboAdapter getAdapter(Object adapterKey) {
            return adapterMap.get(adapterKey);
        }

        @Override
        public void removeAdapter(Object adapterKey) {
            adapterMap.remove(adapterKey);
        }
    };

    /**
     * Resets initialized so initPipeline can build a new chain.
     */
    public void release() {
        for (FboAdapter adapter : adapters) {
            adapter.release();
        }
        adapters.clear();

        if (previewLayer != null) {
            previewLayer.release();
            previewLayer = null;
        }

        if (fboManager != null) {
            fboManager.destroy();
            fboManager = null;
        }

        adapterMap.clear();
        initialized = false;
    }

    public void setRenderHost(RenderHost renderHost) {
        this.renderHost = renderHost;
    }

    public void setSizeLocked(boolean locked) {
        this.sizeLocked = locked;
    }

    /**
     * Defers the change through postFirst, while setFlipY applies it at once on the caller's
     * thread.
     */
    public void setFlipYAsync(boolean flipY) {
        pipelineContext.postFirst(() -> {
            this.flipY = flipY;
        });
    }

    public void setFlipY(boolean flipY) {
        this.flipY = flipY;
    }
}
