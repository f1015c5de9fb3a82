/*
 * A toggle switch built from an inflated layout: a track view, switch_parent, that holds a square
 * thumb, switch_button. Tapping the track flips on, slides the thumb with a TranslateAnimation,
 * sets the track's selected state and reports the view id and new state to the listener. setOn
 * changes the state from code without calling the listener. onLayout sizes the thumb to the view
 * height minus the margins and places it at the left margin.
 */
package com.calvinia.muscle.editor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.util.ScreenUtils;

public class SwitchButtonView extends RelativeLayout {

    private RelativeLayout switchParent;
    private ImageView switchButton;
    private boolean on = false;
    /**
     * This 3dp margin is kept around the thumb and is used both for its size and for how far it
     * travels.
     */
    private final int margin = ScreenUtils.dpToPx(3);
    private int switchDistance;

    public SwitchButtonView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initView(context);
    }

    private void setupClickListener() {
        try {
            // The state flips before animateSwitch runs, because the animation direction is read
            // from the new value.
            switchParent.setOnClickListener(view -> {
                on = !on;
                animateSwitch();
                if (switchListener != null) {
                    switchListener.onSwitch(getId(), on);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initView(Context context) {
        // Inflating with this as the root attaches the layout inside this RelativeLayout, so the
        // views can be found from the returned view.
        View view = LayoutInflater.from(context).inflate(R.layout.view_switch_button, this);
        switchParent = view.findViewById(R.id.switch_parent);
        switchButton = view.findViewById(R.id.switch_button);
        setupClickListener();
    }

    private void animateSwitch() {
        // The travel distance is computed from the widths at animation time. For example, a 60 px
        // track with a 30 px thumb and a 3 px margin gives 60 - 30 - 6 = 24 px.
        switchDistance = switchParent.getWidth() - switchButton.getWidth() - margin * 2;
        TranslateAnimation translateAnimation = on
                ? new TranslateAnimation(0, switchDistance, 0, 0)
                : new TranslateAnimation(switchDistance, 0, 0, 0);
        translateAnimation.setDuration(200);
        // fillAfter keeps the thumb drawn at the animation's end. Its laid-out x stays at the
        // margin, which is why the next animation starts from switchDistance.
        translateAnimation.setFillAfter(true);
        switchButton.startAnimation(translateAnimation);
        // The track's selected state follows on, so state-based drawables on the track can show
        // it.
        switchParent.setSelected(on);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (switchButton != null) {
            getWidth();
            int height = getHeight();
            ViewGroup.LayoutParams layoutParams = switchButton.getLayoutParams();
            // The thumb is square, with a side of height minus both margins. For example, a height
            // of 36 gives 30.
            layoutParams.width = height - margin * 2;
            layoutParams.height = height - margin * 2;
            switchButton.setLayoutParams(layoutParams);
            switchButton.setX(margin);
        }
    }

    public void setOn(boolean on) {
        // A repeated value returns early, so no animation replays from the wrong end.
        if (this.on == on) {
            return;
        }
        this.on = on;
        // The animation is posted so that it runs after pending layout, when the widths used for
        // the travel distance are known.
        post(() -> {
            animateSwitch();
        });
    }

    private OnSwitchListener switchListener;

    public void setOnSwitchListner(OnSwitchListener onSwitchListener) {
        this.switchListener = onSwitchListener;
    }

    public interface OnSwitchListener {

        /**
         * The id is a boxed getId() value.
         */
        void onSwitch(Integer id, boolean on);
    }
}
