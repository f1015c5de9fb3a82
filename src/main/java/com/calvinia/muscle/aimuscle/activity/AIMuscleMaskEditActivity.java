/*
 * Lets the user paint or erase a mask over an image and submit it for AI processing. onCreate
 * reads the ProcessInput from the intent, then a background thread decodes the image named by
 * media.name and the mask at media.remark, scales the mask to a size fitted within 1024 by 1024
 * (or creates an empty one) and hands both to MaskControlView. The create button is enabled only
 * while the mask is not blank, checked after loading and after each stroke. Saving checks access,
 * writes raw and blurred masks, stores their paths back into the media, flags it and opens the
 * process screen, closing this screen and the image edit screen.
 */
package com.calvinia.muscle.aimuscle.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.calvinia.muscle.aimuscle.view.MaskControlView;
import com.calvinia.muscle.editor.activity.RedirectActivity;
import com.calvinia.muscle.editor.agreement.ActivityStack;
import com.calvinia.muscle.editor.binding.MaskEditBinding;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.dialog.LoadingDialog3;
import com.calvinia.muscle.editor.manager.EventLogger;
import com.calvinia.muscle.editor.util.BitmapUtils;
import com.calvinia.muscle.editor.util.DebugAssert;
import com.calvinia.muscle.editor.util.MathUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.util.ToastUtils;
import com.calvinia.muscle.editor.view.AdjustSeekBar3;

import app.data.AIMuscleAccess;
import app.data.PhotoUtils;
import ai.processor.ProcessInput;

public class AIMuscleMaskEditActivity extends RedirectActivity {

    private MaskEditBinding binding;

    /**
     * name is the image path and remark the existing mask path; a successful save overwrites path
     * with the blurred mask and remark with the raw mask.
     */
    private ProcessInput media;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = MaskEditBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        media = getIntent().getParcelableExtra("editMedia");

        initViews();
        switchToPaint();

        EventLogger.logValue("maskedit_enter", "1.3");
    }

    private void initViews() {
        binding.sbSize.setSeekBarListener(strokeListener);
        binding.sbSize.setProgress(50);
        // Stays disabled until a loaded mask is found not to be blank.
        binding.tvCreate.setEnabled(false);
        binding.ivPencil.setOnClickListener(v -> switchToPaint());
        binding.ivErase.setOnClickListener(v -> switchToErase());
        binding.tvCreate.setOnClickListener(v -> saveMask());
        binding.ivBtnBack.setOnClickListener(v -> finish());

        loadMaskBitmaps();
    }

    private void loadMaskBitmaps() {
        binding.maskControlView.setOnDrawListener(drawListener);
        // 异步读取原图和蒙版
        String originalPath = media.name;
        String maskPath = media.remark;
        ThreadUtils.runOnBackground(() -> {
            // 读取原图
            Bitmap originalBitmap = BitmapUtils.decodeFileWithOptions(originalPath, 1080, 1080, false, true);
            // 读取蒙版，如果蒙版不存在，则按照原始给到的尺寸生成空白蒙版
            Bitmap maskBitmap = null;
            // If the image cannot be decoded no mask is built, and the main-thread step below
            // finishes the activity.
            if (originalBitmap != null) {
                // 限制蒙版尺寸上限
                float[] target = {1024, 1024};
                MathUtils.fitSize(originalBitmap.getWidth(), originalBitmap.getHeight()
                    , target, target);
                int maskWidth = Math.round(target[0]);
                int maskHeight = Math.round(target[1]);
                // 读取蒙版
                if (!TextUtils.isEmpty(maskPath)) {
                    // The mask is scaled to the fitted size and made mutable so MaskControlView
                    // can draw into it.
                    maskBitmap = BitmapUtils.decodeFileWithOptions(maskPath, 0, 0, false, true);
                    maskBitmap = BitmapUtils.scaleBitmap(maskBitmap, maskWidth, maskHeight, true);
                    maskBitmap = BitmapUtils.ensureMutable(maskBitmap);
                }
                // 如果没有蒙版，则按照原始尺寸生成一个空白的蒙版
                if (maskBitmap == null) {
                    maskBitmap = Bitmap.createBitmap(maskWidth, maskHeight, Bitmap.Config.ARGB_8888);
                }
            }
            Bitmap finalOriginalBitmap = originalBitmap;
            Bitmap finalMaskBitmap = maskBitmap;
            ThreadUtils.runOnMain(() -> {
                // The bitmaps are dropped when the activity has gone while decoding.
                if (isDestroyed() || isFinishing()) {
                    return;
                }
                // 设置到控件
                if (finalOriginalBitmap != null && finalMaskBitmap != null) {
                    binding.maskControlView.initBitmaps(finalOriginalBitmap, finalMaskBitmap);
                    binding.maskControlView.invalidate();
                    updateSaveButton();
                } else {
                    DebugAssert.checkConditionWithMessage(false, "加载图片失败！！！");
                    finish();
                }
            });
        });
    }

    private final MaskControlView.OnDrawListener drawListener = new MaskControlView.OnDrawListener() {
        @Override
        public void onTouchUp() {
            updateSaveButton();
        }
    };

    private void updateSaveButton() {
        Bitmap maskBitmap = binding.maskControlView.getMaskBitmap();
        if (maskBitmap == null) {
            binding.tvCreate.setEnabled(false);
            return;
        }
        boolean blank = BitmapUtils.isBlankBitmap(maskBitmap, 25);
        binding.tvCreate.setEnabled(!blank);
    }

    /**
     * The loading dialog appears before the access check, and a denied check only dismisses it.
     * The mask is read on the main thread and written on a background thread. The create event is
     * logged as soon as the tap is handled.
     */
    private void saveMask() {
        final LoadingDialog3 dialog = new LoadingDialog3(this);
        dialog.show();

        AIMuscleAccess.checkAccess(this, hasAccess -> {
            if (isDestroyed() || isFinishing()) {
                return;
            }
            if (!hasAccess) {
                dialog.dismiss();
                return;
            }
            Bitmap maskBitmap = binding.maskControlView.getMaskBitmap();

            ThreadUtils.runOnBackground(() -> {
                // 保存蒙版
                String maskPath = PhotoUtils.saveOriginalMask(maskBitmap);
                String blurPath = PhotoUtils.saveBlurredMask(maskBitmap);
                ThreadUtils.runOnMain(() -> {
                    if (isDestroyed() || isFinishing()) {
                        return;
                    }
                    // Success is judged by the blurred mask path alone.
                    if (TextUtils.isEmpty(blurPath)) {
                        dialog.dismiss();
                        ToastUtils.showShortResToast(R.string.failprocess_title);
                        DebugAssert.checkCondition(false);
                    } else {
                        dialog.dismiss();
                        // 设置蒙版路径
                        media.path = blurPath;
                        media.remark = maskPath;
                        // 跳转到结果页
                        openResult(media);
                    }
                });
            });
        });

        EventLogger.logValue("maskedit_create", "1.3");
    }

    /**
     * The flag makes the image edit screen log mask-edit saves. Finishing any open
     * AIMuscleImageEditActivity keeps back navigation from returning to the old result.
     */
    private void openResult(ProcessInput media) {
        media.addFlag(2);
        AIMuscleProcessActivity.start(this, media);
        ActivityStack.finishActivity(AIMuscleImageEditActivity.class);
        finish();

        EventLogger.logValue("maskedit_result", "1.3");
    }

    private final AdjustSeekBar3.SeekBarListener strokeListener = new AdjustSeekBar3.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustSeekBar3 seekBar, int progress, boolean fromUser) {
            // Maps slider progress onto a stroke of 15 to 45, for example progress 50 of max 100
            // gives p 0.5 and a stroke of 30.
            float p = (float) progress / seekBar.getMax();
            // 设置画笔宽度
            float stroke = MathUtils.lerp(15, 45, p);
            binding.maskControlView.setStrokeWidth(stroke);
            // 展示画笔圈
            binding.maskControlView.showCircle(true);
        }

        @Override
        public void onStartTracking(AdjustSeekBar3 seekBar) {
            // 展示画笔圈
            binding.maskControlView.showCircle(true);
        }

        @Override
        public void onStopTracking(AdjustSeekBar3 seekBar) {
            // 隐藏画笔圈
            binding.maskControlView.showCircle(false);
        }
    };

    /**
     * Paint and erase are exclusive: each switch flips both selections, sets the view mode and
     * briefly shows the brush circle.
     */
    private void switchToPaint() {
        binding.ivPencil.setSelected(true);
        binding.ivErase.setSelected(false);
        binding.maskControlView.setErase(false);
        binding.maskControlView.showCircleAnimate(500L);
    }

    private void switchToErase() {
        binding.ivPencil.setSelected(false);
        binding.ivErase.setSelected(true);
        binding.maskControlView.setErase(true);
        binding.maskControlView.showCircleAnimate(500L);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the mask view's bitmaps after the base class has run its own teardown.
        binding.maskControlView.release();
    }

    public static void start(Activity activity, ProcessInput media) {
        Intent intent = new Intent(activity, AIMuscleMaskEditActivity.class);
        intent.putExtra("editMedia", media);
        activity.startActivity(intent);
    }
}
