/*
 * Adds a first-use guide layer and delayed view hiding to BasePanel. showGuideOn marks the
 * activity as guiding, highlights the face or body switch button in a HighlightOverlay, then on
 * the next message loop pass adds the face frame rectangles and the panel container as further
 * highlight areas; dismissing the overlay resets guideActive and the activity flag and calls
 * onGuideClosed. hideViewThen uses the isGuiding flag as a one-shot latch that clearGuiding
 * reopens. reportGuide logs a single or multiple face or body event from the detection points at
 * the current frame.
 */
package com.calvinia.muscle.editor.activity.tone;

import android.graphics.RectF;
import android.view.View;

import com.calvinia.muscle.editor.activity.EditActivity;
import com.calvinia.muscle.editor.manager.EventLogger;
import com.calvinia.muscle.editor.detectdata.DetectPointUtils;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.view.HighlightOverlay;

import java.util.List;

public abstract class GuidedPanel extends BasePanel {
    /**
     * Latch for hideViewThen: set by its first call, cleared only by clearGuiding.
     */
    private boolean isGuiding;
    protected boolean guideActive = false;
    public GuidedPanel(EditActivity act) { super(act);}

    @Override
    protected void onShow() {
        super.onShow();
        setGuideHold(true);
    }

    protected void clearGuiding() {
        isGuiding = false;
    }

    public void resetEditor() {
        if (editor != null) {
            editor.reset();
        }
    }

    protected void hideView(View v) {
        hideViewThen(v, null);
    }

    protected void hideViewThen(View v, Runnable after) {
        // Later calls are dropped until clearGuiding runs, so only one hide is pending at a time.
        if (isGuiding) {
            return;
        }
        isGuiding = true;
        ThreadUtils.runDelayed(() -> {
            if (isHidden()) {
                return;
            }
            // isGuiding is read again so a clearGuiding call within the 300 ms cancels the hide;
            // if the panel was hidden meanwhile nothing runs and the latch stays set.
            if (isGuiding && v != null) {
                v.setVisibility(View.INVISIBLE);
                if (after != null) {
                    after.run();
                }
            }
        }, 300L);
    }

    protected void showGuide(int mode, String tip) {
        showGuideOn(mode, tip, true);
    }

    protected void showGuideOn(int mode, String tip, boolean flag) {
        activity.setGuideShowing(true, tip);
        guideActive = true;
        // 根据模式挑一个按钮高亮
        View target = null;
        // Mode 0 picks the face button; 1 and any other value pick the body button.
        switch (mode) {
            case 0:
                target = activity.getMultiFaceButton();
                break;
            case 1:
            default:
                target = activity.getMultiBodyButton();
                break;
        }

        // 搭个高亮遮罩
        HighlightOverlay overlay = new HighlightOverlay(activity);

        // 添加按钮高亮区域
        HighlightOverlay.HighlightBuilder builder = new HighlightOverlay.HighlightBuilder();
        builder.view(target, HighlightOverlay.ShapeType.Circle);
        builder.setScale(0.76f);
        overlay.addTarget(builder.build());

        // 手势只在指定区域触发
        overlay.setTouchFilter((x, y) -> activity.getFaceFrameView().containsScreenPoint(x, y));
        overlay.show();
        overlay.setDismissListener(() -> {
            guideActive = false;
            activity.setGuideShowing(false, null);
            onGuideClosed();
        });

        // 排到下一轮消息再加上矩形框高亮
        activity.getFaceFrameView().postDelayed(() -> {
            // Skips the extra targets if the panel was hidden or the overlay dismissed before this
            // deferred task ran.
            if (isHidden() || !overlay.isShowing()) {
                return;
            }
            // 汇总矩形框
            List<RectF> rectList = activity.getFaceFrameView().getFormatRects();
            HighlightOverlay.RectListBuilder rectBuilder = new HighlightOverlay.RectListBuilder();
            rectBuilder.addRects(rectList);
            overlay.addTargets(rectBuilder.getTargets());

            // 高亮编辑区域并允许穿透触摸
            HighlightOverlay.HighlightBuilder frameBuilder =
                    new HighlightOverlay.HighlightBuilder();
            frameBuilder.view(activity.getPanelContainer(), HighlightOverlay.ShapeType.Rectangle);
            frameBuilder.setCornerRadius(ScreenUtils.dpToPx(10.0f));
            frameBuilder.setDismissOnTap(false);
            // Not dismissing on tap and ignoring touch let the user keep working in the panel
            // container while the guide is up.
            frameBuilder.setIgnoreTouch(true);
            overlay.addTarget(frameBuilder.build());
            overlay.invalidate();
        }, 0L);
    }

    protected void reportGuide(boolean body) {
        if (body) {
            // editor must be bound here. A null array counts as single, a first value of exactly 0
            // logs nothing, and a value above 1 selects the multiple event; for example 2.0 logs
            // the multiple-body event.
            float[] pts = DetectPointUtils.getBodyPoints(editor.getCurrentFrameTime());
            boolean multi = pts != null && pts[0] > 1.0f;
            boolean empty = pts != null && pts[0] == 0.0f;
            if (!empty) {
                if (multi) {
                    EventLogger.log("manlook_android_video", "v_subpage_multiplebody", "1.0");
                } else {
                    EventLogger.log("manlook_android_video", "v_subpage_singlebody", "1.0");
                }
            }
        } else {
            float[] pts = DetectPointUtils.getFacePoints(editor.getCurrentFrameTime());
            boolean multi = pts != null && pts[0] > 1.0f;
            boolean empty = pts != null && pts[0] == 0.0f;
            if (!empty) {
                if (multi) {
                    EventLogger.log("manlook_android_video", "v_subpage_multipleface", "1.0");
                } else {
                    EventLogger.log("manlook_android_video", "v_subpage_singleface", "1.0");
                }
            }
        }
    }

    protected void onGuideRect(RectF rect) {
    }

    protected void onGuideTime(long timeMs) {
    }

    protected void onGuideClosed() {
    }

    @Override
    public boolean isBlocking() {
        if (isGuideBlocked()) {
            return true;
        }
        return super.isBlocking();
    }

    private boolean isGuideBlocked() {
        return false;
    }

    private void setGuideHold(boolean v) {
    }

    private void onGuideChanged() {
    }

    @Override
    protected void onBeforeHide() {
        setGuideHold(false);
        super.onBeforeHide();
    }

    @Override
    public void onPanelHide() {
        super.onPanelHide();
        onGuideChanged();
    }

    @Override
    protected void onPanelHidden() {
        super.onPanelHidden();
        // Clears the activity's guide flag whenever the panel is hidden, even if the overlay's
        // dismiss listener has not run.
        activity.setGuideShowing(false, null);
    }
}
