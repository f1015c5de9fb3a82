/*
 * Builds the same kind of colour panel from the same layout: a hue strip, a saturation/value
 * layer, a swatch and close and done buttons. The hsv array holds the current colour and is
 * refreshed from the children whenever a user change or setColor calls notifyColorChanged. The
 * close button reports onCancel with the current colour rather than a bare close, so the caller
 * learns which colour was showing when the panel was dismissed.
 */
package com.calvinia.muscle.editor.view.skin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.util.HexColor;

public class SkinColorPaletteView2 extends ConstraintLayout {
    /**
     * Degrees for hue, fractions for saturation and value.
     */
    private float[] hsv;

    private HSVSeekBar hsvSeekBar;
    private HSVLayer hsvLayer;

    private RingCircleView ringCircle;

    private OnColorPalette2Listener listener;

    public SkinColorPaletteView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        hsv = new float[3];
        initViews();
    }

    public SkinColorPaletteView2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void notifyColorChanged() {
        // Reads the strip and layer directly, so both must be inflated before any notify.
        hsv[0] = hsvSeekBar.getProgress() * 360;
        hsv[1] = hsvLayer.getSaturation();
        hsv[2] = hsvLayer.getValue();

        int color = Color.HSVToColor(hsv);
        // 更新圆圈颜色
        ringCircle.setColor(HexColor.toHexString(color));

        if (listener != null) {
            listener.onColorChanged(color);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        inflate(getContext(), R.layout.view_skin_color_palette, this);
        ImageView iv_close = findViewById(R.id.iv_close);

        ringCircle = findViewById(R.id.v_circle);
        ImageView iv_done = findViewById(R.id.iv_done);
        hsvLayer = findViewById(R.id.hsv_layer);
        hsvSeekBar = findViewById(R.id.hsv_seek_bar);

        ringCircle.markSelected();

        // Programmatic hue changes still reach the layer but do not notify.
        hsvSeekBar.setOnChangeListener((seekBar, progress, byUser) -> {
            hsvLayer.setHue(progress);
            if (byUser) {
                notifyColorChanged();
            }
        });

        hsvLayer.setOnChangeListener((layerView, saturation, value, byUser) -> {
            if (byUser) {
                notifyColorChanged();
            }
        });
        hsvLayer.setTouchable(true);

        iv_close.setOnClickListener(v -> {
            if (listener != null) {
                // Passes the colour from the last refresh of hsv to the caller.
                listener.onCancel(Color.HSVToColor(hsv));
            }
        });
        iv_done.setOnClickListener(v -> {
            if (listener != null) {
                // Same colour source as the cancel callback.
                listener.onConfirm(Color.HSVToColor(hsv));
            }
        });

        // 拦截所有触摸事件，避免点击事件穿透
        setOnTouchListener((v, e) -> true);
    }

    public int getColor() {
        return Color.HSVToColor(hsv);
    }

    public void setColor(int color) {
        // Children are updated silently, then one notification is sent.
        Color.colorToHSV(color, hsv);

        // 更新视图
        hsvSeekBar.setProgress(hsv[0] / 360);
        // Clamped by the layer; the notify below reads the clamped values back.
        hsvLayer.setSaturation(hsv[1]);
        hsvLayer.setValue(hsv[2]);

        // Recolours the swatch and informs the listener exactly once per call.
        notifyColorChanged();
    }

    public void setColorPaletteListener(OnColorPalette2Listener listener) {
        this.listener = listener;
    }

    public void setHsvSeekBarMarginBottom(int marginBottom) {
        // The strip must sit directly in a ConstraintLayout for this cast to hold.
        LayoutParams layoutParams = (LayoutParams) hsvSeekBar.getLayoutParams();
        layoutParams.bottomMargin = marginBottom;
        hsvSeekBar.setLayoutParams(layoutParams);
    }

    /**
     * onCancel and onConfirm both receive a colour; onColorChanged tracks each change.
     */
    public interface OnColorPalette2Listener {
        void onConfirm(int color);
        void onCancel(int color);
        void onColorChanged(int color);
    }
}
