/*
 * Supplies the render size and takes tasks through three posting methods.
 */
package com.calvinia.muscle.editor.q.render;

import android.util.Size;

public interface RenderHost {

    Size getSize();

    void postFirst(Runnable r);

    void post(Runnable r);

    void postLast(Runnable r);
}
