/*
 * Shows a non-touchable, screen-wide popup above a screen point, with a text bubble inside it
 * centered on the point's x and kept inside side margins. showAt stores the x, positions the
 * bubble and shows the popup. A layout listener repositions the bubble whenever its horizontal
 * extent changes, such as when new text changes its width.
 */
package com.calvinia.muscle.editor.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.util.DebugAssert;
import com.calvinia.muscle.editor.util.ScreenUtils;

import app.media.util.MathUtils;

@SuppressLint("InflateParams")
public class SeekBarBubblePopup {

    private int showCount = 0;

    private final TextView messageView;
    private final ConstraintLayout containerLayout;
    private final PopupWindow popupWindow;

    private int anchorX; // 屏幕上的横坐标

    public SeekBarBubblePopup(Context context) {
        View contentView = LayoutInflater.from(context)
                .inflate(R.layout.view_seek_bar_bubble, null);
        popupWindow = new PopupWindow(contentView,
                ScreenUtils.getScreenWidth(), ScreenUtils.dpToPx(27.0f));
        popupWindow.setTouchable(false);

        messageView = contentView.findViewById(com.prilaren.album.R.id.tv_text);
        containerLayout = contentView.findViewById(R.id.cl_text_container);

        containerLayout.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Without this, the bubble would keep the position computed from its previous width,
            // which is 0 before the first layout.
            if (left != oldLeft || right != oldRight) {
                updatePosition();
            }
        });
    }

    public void dismissPopup() {
        try {
            popupWindow.dismiss();
            showCount++;
        } catch (Throwable e) {
            DebugAssert.reportInDebug(e);
        }
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void showAt(View anchor, int xOnScreen, int yOnScreen) {
        anchorX = xOnScreen;
        updatePosition();
        // Subtracting the popup height makes its bottom edge sit at the given y.
        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, 0, yOnScreen - popupWindow.getHeight());
        showCount++;
    }

    private void updatePosition() {
        float width = containerLayout.getWidth();
        float viewLeft = anchorX - 0.5f * width;
        int margin = ScreenUtils.dpToPx(10.0f);
        // E.g. anchorX 100 and width 200 give 0, which is raised to the 30 px margin; on a 1080 px
        // screen the upper limit is 850.
        viewLeft = MathUtils.clamp(viewLeft, margin,
                ScreenUtils.getScreenWidth() - margin - width);
        containerLayout.setX(viewLeft);
    }
}
