/*
 * Full-screen guide overlay that dims everything except a rounded cutout around a target view, and
 * shows a 260dp message card just below the target, right-aligned with it. attach builds it and
 * adds it to the root at match_parent. The constructor reads the target's position, builds the
 * cutout, then inflates the card. The card's confirm button removes the overlay from its parent,
 * and the overlay swallows clicks so nothing beneath responds while it is shown.
 */
package com.prilaren.feedback.view;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import app.debug.res.LayoutIds;
import app.debug.res.ViewIds;

import com.calvinia.muscle.editor.util.ScreenUtils;

public class RefundGuideView extends FrameLayout {
    private Path clipPath;
    private View confirmView;
    private View anchor;

    public RefundGuideView(ViewGroup container, View targetView) {
        super(container.getContext(), null);
        anchor = targetView;
        setup();
    }

    private void showAt(int[] loc) {
        View dialog = LayoutInflater.from(getContext()).inflate(LayoutIds.view_refund_msg_guide, this, false);
        LayoutParams params = new LayoutParams(ScreenUtils.dp2px(260), ViewGroup.LayoutParams.WRAP_CONTENT);

        // The card's top sits 10dp below the target's bottom edge.
        params.topMargin = loc[1] + anchor.getHeight() + ScreenUtils.dp2px(10);
        // Right-aligns the card with the target. A target at x 700 that is 100px wide, with 260dp
        // = 780px, gives a left margin of 20.
        params.leftMargin = loc[0] + anchor.getWidth() - ScreenUtils.dp2px(260);
        addView(dialog, params);

        confirmView = dialog.findViewById(ViewIds.tv_sure);
        confirmView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 拦截点击事件
            }
        });
    }

    private void dismiss() {
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) parent;
            vg.removeView(this);
        }
    }

    private void setup() {
        // getX and getY are relative to the target's own parent, so cutout and card line up only
        // when that parent shares the overlay container's origin. The target must already be laid
        // out, or its size reads as zero.
        int[] loc = new int[]{(int) anchor.getX(), (int) anchor.getY()};
        buildClipPath(loc);
        showAt(loc);
    }

    private void buildClipPath(int[] loc) {
        // The cutout matches the target's bounds with 20dp corner radii.
        int radius = ScreenUtils.dp2px(20);
        clipPath = new Path();
        RectF rect = new RectF(loc[0], loc[1], loc[0] + anchor.getWidth(), loc[1] + anchor.getHeight());
        clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
    }

    public static RefundGuideView attach(ViewGroup root, View targetView) {
        RefundGuideView refundGuideView = new RefundGuideView(root, targetView);
        root.addView(refundGuideView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return refundGuideView;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        // DIFFERENCE removes the cutout from the clip, so the translucent black fill covers
        // everything except the target. Restoring before super.dispatchDraw keeps the card from
        // being clipped by that cutout.
        canvas.clipPath(clipPath, Region.Op.DIFFERENCE);
        canvas.drawColor(0xCC000000);
        canvas.restore();
        super.dispatchDraw(canvas);
    }
}
