/*
 * Gives adapters the host's size, three ways to post tasks, the shared RenderPipeline and a keyed
 * adapter registry.
 */
package com.calvinia.muscle.editor.q.render;

import android.util.Size;

import com.calvinia.muscle.editor.gpu.RenderPipeline;

public interface PipelineContext {

    Size getSize();

    void postFirst(Runnable r);

    void post(Runnable r);

    void postLast(Runnable r);

    void putAdapter(Object adapterKey, FboAdapter adapter);

    <T> T findByClass(Class<T> tClass);

    RenderPipeline getFboManager();

    FboAdapter getAdapter(Object adapterKey);

    void removeAdapter(Object adapterKey);
}
