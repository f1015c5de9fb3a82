/*
 * Static hooks that receive a TouchGestureHandler.OnGestureListener along with either a pointer
 * count or a touch position.
 */
package com.calvinia.muscle.editor.view.manualadjust;

// Both hooks are intentionally no-ops.
public final class GestureHelper {

    public static void dispatchPointerCount(final TouchGestureHandler.OnGestureListener l, int pointerCount) {
    }

    public static void dispatchTouch(final TouchGestureHandler.OnGestureListener l, final float touchX, final float touchY) {
    }

}
