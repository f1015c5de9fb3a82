/*
 * Takes a media item from start() and lets the user pick a time span on the crop-time view and a
 * frame area on the frame-crop view, showing the picked length as they go. The time view reports
 * the span as fractions of durationUs, kept in startPole and endPole, and the frame view's
 * relative rect is kept in cropRect. Importing turns the fractions into absolute times on the same
 * media object, sets its crop rect, opens EditActivity and closes this screen.
 */
package com.calvinia.muscle.editor.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;

import com.calvinia.muscle.editor.bean.FeatureIntent;
import com.calvinia.muscle.editor.bean.VideoEditMedia;
import com.calvinia.muscle.editor.binding.CropActivityBinding;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.view.VideoCropTimeView;

import java.util.Locale;

/**
 * 视频裁剪：选择时间段与画面区域后进入视频编辑
 */
public class CropActivity extends RedirectActivity {

    private static final int MIN_CROP_DURATION_US = 1000000;

    private CropActivityBinding binding;
    private VideoEditMedia media;
    private FeatureIntent featureIntent;
    private long durationUs;
    /**
     * Start and end of the chosen span as fractions 0..1 of durationUs; the defaults select the
     * whole clip.
     */
    private float startPole = 0f;
    private float endPole = 1f;
    /**
     * Stays null until the frame view reports a change, and importVideo then falls back to the
     * full frame 0,0..1,1.
     */
    private RectF cropRect;

    public static void start(Activity activity, VideoEditMedia media, FeatureIntent featureIntent) {
        Intent intent = new Intent(activity, CropActivity.class);
        intent.putExtra("editMedia", media);
        intent.putExtra("featureIntent", featureIntent);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.x_in, R.anim.none);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = CropActivityBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        media = getIntent().getParcelableExtra("editMedia");
        featureIntent = getIntent().getParcelableExtra("featureIntent");
        // initViews reads media, so without it the screen closes before initViews can run.
        if (media == null) {
            finish();
            return;
        }
        // Falls back to the range length when durationUs is not positive: startTimeUs 2,000,000
        // and endTimeUs 7,000,000 give 5,000,000.
        durationUs = media.durationUs > 0 ? media.durationUs : media.endTimeUs - media.startTimeUs;
        initViews();
    }

    private void initViews() {
        binding.ivBack.setOnClickListener(v -> finish());
        binding.tvImport.setOnClickListener(v -> importVideo());
        binding.viewCropTime.setMinCropDuration(MIN_CROP_DURATION_US);
        binding.viewCropTime.setCropChangedListener(new VideoCropTimeView.CropChangedListener() {
            @Override
            public void onCropChanged(int touchMode, float playPole, float start, float end, boolean isTouchTrim) {
                startPole = start;
                endPole = end;
                updateDurationText();
            }

            @Override
            public void onCropTouchStart() {
            }
        });
        binding.viewCropTime.setVideoPath(media.editUri, durationUs);
        binding.viewFrameCrop.setCropRectChangedListener((crop, videoRect) ->
                cropRect = binding.viewFrameCrop.getRelativeCropRect());
        if (media.originalWidth > 0 && media.originalHeight > 0) {
            // A rotation of 90 or 270 degrees swaps the sides, so 1920x1080 at 90 gives 1080/1920
            // = 0.5625 instead of 1.78.
            float ratio = media.editDegree % 180 == 0
                    ? (float) media.originalWidth / media.originalHeight
                    : (float) media.originalHeight / media.originalWidth;
            binding.viewFrameCrop.setAspectRatio(ratio, ratio);
        }
        updateDurationText();
    }

    private void updateDurationText() {
        // Poles 0.25 and 0.75 over 8,000,000 us give "4.0s"; Locale.US keeps the decimal point a
        // dot.
        float seconds = (endPole - startPole) * durationUs / 1000000f;
        binding.tvCropDuration.setText(String.format(Locale.US, "%.1fs", seconds));
    }

    private void importVideo() {
        // The poles are measured from the current startTimeUs, so that base is read before it is
        // overwritten: base 2,000,000, duration 5,000,000 and poles 0.2..0.6 give
        // 3,000,000..5,000,000.
        long baseUs = media.startTimeUs;
        media.startTimeUs = baseUs + (long) (startPole * durationUs);
        media.endTimeUs = baseUs + (long) (endPole * durationUs);
        media.cropRect = cropRect != null ? cropRect : new RectF(0f, 0f, 1f, 1f);
        EditActivity.openEditActivity(this, media, featureIntent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (binding != null) {
            binding.viewCropTime.release();
        }
    }
}
