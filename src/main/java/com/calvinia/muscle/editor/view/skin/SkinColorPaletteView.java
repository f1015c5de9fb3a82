/*
 * Combines a hue strip, a saturation/value layer, a swatch and close and done buttons into one
 * colour panel. The hsv array holds the current colour, and notifyColorChanged refreshes it from
 * the children, recolours the swatch and tells the listener. Hue changes are always passed to the
 * layer so its gradient follows. Only changes marked byUser trigger notifyColorChanged, so
 * setColor can update each child and then notify once.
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

/**
 * 身体颜色面板
 */
public class SkinColorPaletteView extends ConstraintLayout {
    /**
     * Hue in degrees 0 to 360, saturation and value in 0 to 1; it is written only by
     * notifyColorChanged and setColor.
     */
    private float[] hsv;

    private HSVSeekBar hsvSeekBar;
    private HSVLayer hsvLayer;

    private RingCircleView ringCircle;

    private OnColorPaletteListener listener;

    public SkinColorPaletteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        hsv = new float[3];
        initViews();
    }

    public SkinColorPaletteView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void notifyColorChanged() {
        // Progress 0.5 becomes 180 degrees.
        hsv[0] = hsvSeekBar.getProgress() * 360;
        hsv[1] = hsvLayer.getSaturation();
        hsv[2] = hsvLayer.getValue();

        // The swatch accepts only strings, so the colour is converted to hex text first.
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

        // The swatch is drawn in its selected style from the start.
        ringCircle.markSelected();

        // The layer gets every hue change, including programmatic ones, so its gradient always
        // matches the strip.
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
                listener.onClose();
            }
        });
        iv_done.setOnClickListener(v -> {
            if (listener != null) {
                // Uses hsv as last refreshed rather than re-reading the children.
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
        // Fills hsv from the colour; the setters below report byUser false, so neither listener
        // calls notifyColorChanged.
        Color.colorToHSV(color, hsv);

        // 更新视图
        hsvSeekBar.setProgress(hsv[0] / 360);
        // Saturation and value are clamped by the layer, and the single notify below re-reads
        // these clamped values into hsv.
        hsvLayer.setSaturation(hsv[1]);
        hsvLayer.setValue(hsv[2]);

        // A colour at hue 270 ends with progress 0.75 and reads back as 270 degrees.
        notifyColorChanged();
    }

    public void setColorPaletteListener(OnColorPaletteListener listener) {
        this.listener = listener;
    }

    public void setHsvSeekBarMarginBottom(int marginBottom) {
        // This cast requires the strip's parent to use ConstraintLayout params; setLayoutParams
        // applies the changed margin.
        LayoutParams layoutParams = (LayoutParams) hsvSeekBar.getLayoutParams();
        layoutParams.bottomMargin = marginBottom;
        hsvSeekBar.setLayoutParams(layoutParams);
    }

    /**
     * onColorChanged fires on every change; onConfirm receives the colour current when done is
     * tapped.
     */
    public interface OnColorPaletteListener {
        void onConfirm(int color);
        void onClose();
        void onColorChanged(int color);
    }
}
