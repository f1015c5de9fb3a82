/*
 * Wraps a context in the theme overlay named by the materialThemeOverlay attribute. It then
 * re-applies any theme set directly on the view, so that theme wins over the overlay. c is the
 * entry point: b reads the overlay id from the attributes and default style, and a reads the
 * view's own theme attribute.
 */
package com.google.android.material.theme.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.calvinia.muscle.editor.cn.R;

public class a {

    private static final int[] a = {android.R.attr.theme, R.attr.theme};
    private static final int[] b_3 = {R.attr.materialThemeOverlay};

    private static int a(Context context, AttributeSet attributeSet) {
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, a);
        int themeId = typedArray.getResourceId(0, 0);
        int appThemeId = typedArray.getResourceId(1, 0);
        typedArray.recycle();
        // Prefers the platform theme attribute, falls back to the app theme attribute, and returns
        // 0 when neither is set.
        return themeId != 0 ? themeId : appThemeId;
    }

    private static int b(
            Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(
                attributeSet, b_3, defStyleAttr, defStyleRes);
        int resourceId = obtainStyledAttributes.getResourceId(0, 0);
        obtainStyledAttributes.recycle();
        return resourceId;
    }

    public static Context c(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        int materialThemeOverlayId = b(context, attributeSet, defStyleAttr, defStyleRes);
        boolean isWrapper = context instanceof ContextThemeWrapper;
        boolean alreadyApplied = true;
        // The overlay counts as applied only when the context is a ContextThemeWrapper whose theme
        // is exactly this overlay. This avoids wrapping the same context twice.
        if (!isWrapper || ((ContextThemeWrapper) context).getThemeResId() != materialThemeOverlayId) {
            alreadyApplied = false;
        }
        if (materialThemeOverlayId == 0 || alreadyApplied) {
            return context;
        }
        ContextThemeWrapper themedContext = new ContextThemeWrapper(context, materialThemeOverlayId);
        int themeResId = a(context, attributeSet);
        if (themeResId != 0) {
            // Passing true forces the view's own theme values to override matching values from the
            // overlay.
            themedContext.getTheme().applyStyle(themeResId, true);
        }
        return themedContext;
    }
}
