/*
 * Shows the chosen photo next to a strongly blurred copy and lets the user move on to manual mask
 * editing. The photo path comes from the ProcessInput passed by start. The image is decoded and
 * blurred on a background thread, then both bitmaps are set on the views on the main thread and
 * kept in bitmapList. onDestroy clears the views and recycles those bitmaps.
 */
package com.calvinia.muscle.aimuscle.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.calvinia.muscle.editor.activity.RedirectActivity;
import com.calvinia.muscle.editor.binding.ActivityAimuscleNobodyBinding;
import com.calvinia.muscle.editor.manager.EventLogger;
import com.calvinia.muscle.editor.util.BitmapUtils;
import com.calvinia.muscle.editor.util.DebugAssert;
import com.calvinia.muscle.editor.util.ThreadUtils;

import ai.processor.ProcessInput;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class AIMuscleNoBodyActivity extends RedirectActivity {

    private ActivityAimuscleNobodyBinding binding;
    private ProcessInput editMedia;
    /**
     * Holds the original and the blurred bitmap only after both are shown, so onDestroy knows what
     * to recycle. It stays null if loading failed or never finished.
     */
    private List<Bitmap> bitmapList;

    /**
     * The image path is taken from editMedia.name. An empty path trips the debug assertion, and
     * nothing is loaded.
     */
    private void loadBlurredImage() {
        String imagePath = editMedia.name;
        if (TextUtils.isEmpty(imagePath)) {
            DebugAssert.checkCondition(false);
            return;
        }
        ThreadUtils.runInBackground(() -> {
            int maxLongSide = 0;
            Bitmap srcBitmap = BitmapUtils.decodeFileWithOptions(imagePath, maxLongSide, 0, false, true);
            if (srcBitmap == null || srcBitmap.isRecycled()) {
                return;
            }

            int blurSize = 60;
            Mat srcMat = new Mat();
            Utils.bitmapToMat(srcBitmap, srcMat);
            // The height keeps the aspect ratio at a fixed width of 60 px. A 3000x4000 photo
            // becomes 60x80. A very wide 6000x50 photo gives 0.5, which the next line raises to 1
            // so the resize target is never empty.
            float height = srcBitmap.getHeight() * (float) blurSize / srcBitmap.getWidth();
            height = Math.max(height, 1);
            Imgproc.resize(srcMat, srcMat, new Size(blurSize, height));
            // Blurring the 60-pixel-wide copy instead of the full-size image keeps the Gaussian
            // pass cheap.
            Imgproc.GaussianBlur(srcMat, srcMat, new Size(5, 5), 5);
            Bitmap bitmap = Bitmap.createBitmap(srcMat.width(), srcMat.height(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(srcMat, bitmap);
            // Releases the native OpenCV memory, which the Java garbage collector does not track.
            srcMat.release();

            ThreadUtils.runOnMainThread(() -> {
                // When the activity is already gone, the blurred bitmap is recycled here, because
                // onDestroy has already run and will not see it.
                if (isDestroyed() || isFinishing()) {
                    BitmapUtils.recycleBitmap(bitmap);
                    return;
                }
                bitmapList = new ArrayList<>();
                // The source bitmap is kept, not recycled, because bottomImage2 displays it.
                bitmapList.add(srcBitmap);
                bitmapList.add(bitmap);
                binding.bottomImage2.setImageBitmap(srcBitmap);
                binding.bottomImage.setImageBitmap(bitmap);
                binding.topImage.setImageBitmap(bitmap);
            });
        });
    }

    /**
     * ProcessInput travels as a Parcelable extra under "editMedia", which onCreate reads back with
     * getParcelableExtra.
     */
    public static void start(Activity activity, ProcessInput editMedia) {
        Intent intent = new Intent(activity, AIMuscleNoBodyActivity.class);
        intent.putExtra("editMedia", editMedia);
        activity.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        finish();
        EventLogger.logValue("nobodypage_back", "1.2");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityAimuscleNobodyBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        editMedia = getIntent().getParcelableExtra("editMedia");
        binding.backButton.setOnClickListener(v -> {
            finish();
            EventLogger.logValue("nobodypage_back", "1.2");
        });
        binding.manualLayout.setOnClickListener(v -> {
            // Finishing right after starting the mask editor keeps this page out of the back
            // stack.
            AIMuscleMaskEditActivity.start(this, editMedia);
            finish();
            EventLogger.logValue("nobodypage_manual", "1.3");
        });
        loadBlurredImage();
        EventLogger.logValue("nobodypage_enter", "1.2");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The image views are cleared before recycling, so they never try to draw a recycled
        // bitmap.
        binding.topImage.setImageBitmap(null);
        binding.bottomImage.setImageBitmap(null);
        binding.bottomImage2.setImageBitmap(null);
        if (bitmapList != null) {
            for (Bitmap bitmap : bitmapList) {
                BitmapUtils.recycleBitmap(bitmap);
            }
            bitmapList.clear();
        }
    }
}
