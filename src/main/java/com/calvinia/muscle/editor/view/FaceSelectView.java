/*
 * A three-option picker for whole, left or right face that inflates a layout with three clickable
 * areas and keeps one of them highlighted. Clicking an area sets its mode (1 whole, 2 left, 3
 * right) through setSelectedMode, which updates the selected flags, and then reports that mode to
 * the registered callback. Calling setSelectedMode directly changes the highlight without
 * notifying anyone.
 */
package com.calvinia.muscle.editor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.calvinia.muscle.editor.cn.R;

public class FaceSelectView extends FrameLayout {
    private RelativeLayout wholeView;
    private RelativeLayout rightView;
    private RelativeLayout leftView;
    /**
     * Starts at 0, which matches no area, so the initial setSelectedMode(1) in initView is not
     * skipped by the equality check.
     */
    private int selectedMode;

    private FaceSelectCallback callback;

    public FaceSelectView(Context context) {
        this(context, null);
    }

    public FaceSelectView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FaceSelectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_half_face_select, this);
        wholeView = findViewById(R.id.rl_whole);
        leftView = findViewById(R.id.rl_left);
        rightView = findViewById(R.id.rl_right);

        // The callback fires on every click, even when that mode was already selected and
        // setSelectedMode returned early.
        wholeView.setOnClickListener(v -> {
            setSelectedMode(1);
            if (callback != null) {
                callback.onFaceSelected(1);
            }
        });

        leftView.setOnClickListener(v -> {
            setSelectedMode(2);
            if (callback != null) {
                callback.onFaceSelected(2);
            }
        });

        rightView.setOnClickListener(v -> {
            setSelectedMode(3);
            if (callback != null) {
                callback.onFaceSelected(3);
            }
        });

        setSelectedMode(1);
    }


    public void setSelectedMode(int mode) {
        if (selectedMode == mode) {
            return;
        }
        selectedMode = mode;
        wholeView.setSelected(mode == 1);
        leftView.setSelected(mode == 2);
        rightView.setSelected(mode == 3);
    }

    public void setCallback(FaceSelectCallback callback) {
        this.callback = callback;
    }

    public interface FaceSelectCallback {
        void onFaceSelected(int mode);
    }
}
