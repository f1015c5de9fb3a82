/*
 * A sliding panel for choosing export resolution and frame rate that shows an estimated output
 * file size. setData captures bitrate, duration and dimensions from a VideoPlayer. Each user
 * change on either seek bar recomputes the estimate in updateFileSizeText, logs an event and
 * reports the new pair through onParamsChanged. Tapping outside the container or the save button
 * slides the panel away through hide, and the save button also calls onClose. show and hide
 * animate the container by its own height.
 */
package com.calvinia.muscle.editor.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.calvinia.muscle.editor.manager.EventLogger;
import com.calvinia.muscle.editor.binding.ExportVideoBinding;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.video.player.VideoPlayer;
import com.calvinia.muscle.editor.util.AnimationHelper;
import com.calvinia.muscle.editor.util.BitrateEstimator;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.xw.repo.BubbleSeekBar;

import java.util.Arrays;
import java.util.List;

public class VideoExportView extends FrameLayout {
    private ExportCallback callback;
    private ExportVideoBinding binding;
    private long durationMs;
    private int videoBitrate;
    private int sourceWidth;
    private int sourceHeight;
    /**
     * Index into RESOLUTIONS, starting at 1080p; frameRate holds the actual rate, not an index,
     * and starts at 30.
     */
    private int resolutionIndex = 1;
    private int frameRate = 30;

    static final List<String> RESOLUTIONS = Arrays.asList("720p", "1080p", "2K", "4K");
    static final List<Integer> FRAME_RATES = Arrays.asList(24, 25, 30, 40, 60);

    public VideoExportView(Context context) {
        this(context, null);
    }

    private void hide() {
        // Animates the container from its resting position to minus its own height. The whole view
        // becomes INVISIBLE only once that animation ends, so the slide stays visible.
        AnimationHelper.slideInWithListener(binding.clContainer, 0, -binding.clContainer.getHeight(), new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    private void initViews() {
        binding = ExportVideoBinding.inflate(LayoutInflater.from(getContext()), this, true);

        binding.rootFrame.setOnClickListener(v -> {
            hide();
        });

        // swallow clicks so they don't reach the root frame
        binding.clContainer.setOnClickListener(v -> {

        });

        binding.tvBtnSave.setOnClickListener(v -> {
            if (callback != null) {
                callback.onClose();
            }
            hide();
        });

        // Replaces the seek bar's section labels with the resolution names, so section n shows
        // RESOLUTIONS.get(n) and progress values are used directly as indices.
        binding.seekBarHD.setCustomSectionTextArray((sectionCount, array) -> {
            array.clear();
            int size = RESOLUTIONS.size();
            for (int index = 0; index < size; index++) {
                array.put(index, RESOLUTIONS.get(index));
            }
            return array;
        });
        binding.seekBarHD.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListenerAdapter() {
            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                // Only user drags that land on a new index count; programmatic updates and repeats
                // are ignored.
                if (fromUser && resolutionIndex != progress) {
                    resolutionIndex = progress;
                    updateFileSizeText();
                    EventLogger.logEvent("manlook_android_video", "v_editpage_saveparams_res_" + RESOLUTIONS.get(resolutionIndex), "1.0");
                    if (callback != null) {
                        callback.onParamsChanged(RESOLUTIONS.get(resolutionIndex), frameRate);
                    }
                }
            }
        });

        binding.seekBarFrameRate.setCustomSectionTextArray((sectionCount, array) -> {
            array.clear();
            int size = FRAME_RATES.size();
            for (int index = 0; index < size; index++) {
                array.put(index, String.valueOf(FRAME_RATES.get(index)));
            }
            return array;
        });
        binding.seekBarFrameRate.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListenerAdapter() {
            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                // Progress is mapped through FRAME_RATES before comparing, so progress 4 means 60
                // fps.
                if (fromUser && frameRate != FRAME_RATES.get(progress)) {
                    frameRate = FRAME_RATES.get(progress);
                    updateFileSizeText();
                    EventLogger.logEvent("manlook_android_video", "v_editpage_saveparams_frame_" + frameRate, "1.0");
                    if (callback != null) {
                        callback.onParamsChanged(RESOLUTIONS.get(resolutionIndex), frameRate);
                    }
                }
            }
        });

        // Hidden until show is called.
        setVisibility(INVISIBLE);
    }


    public void show(){
        // A zero height means the container has not been laid out, so the slide would start from
        // offset 0. Delaying by 100 ms lets layout give it a height first.
        if (binding.clContainer.getHeight() == 0) {
            ThreadUtils.runOnUiThreadDelayed(() -> {
                setVisibility(VISIBLE);
                AnimationHelper.slideInDefault(binding.clContainer, -binding.clContainer.getHeight(), 0);
            }, 100L);
        } else {
            setVisibility(VISIBLE);
            AnimationHelper.slideInDefault(binding.clContainer, -binding.clContainer.getHeight(), 0);
        }
    }


    public void updateFileSizeText() {
        long availableSize = Environment.getExternalStorageDirectory().getFreeSpace();
        // Width over height of the source, used to keep its aspect when the short side is set from
        // the chosen resolution.
        float ratio = sourceWidth * 1.0f / sourceHeight;

        int shortSideRes = 720;
        if ("1080p".equals(RESOLUTIONS.get(resolutionIndex))) {
            shortSideRes = 1080;
        } else if ("2K".equals(RESOLUTIONS.get(resolutionIndex))) {
            shortSideRes = 2560;
        } else if ("4K".equals(RESOLUTIONS.get(resolutionIndex))) {
            shortSideRes = 4096;
        }

        int width;
        int height;
        // The chosen value goes on the shorter side: a 1080x1920 source at 720p gives 720x1280,
        // and a 2000x1000 source at 720p gives 1440x720. Square sources take the else branch and
        // stay square.
        if (sourceWidth < sourceHeight) {
            width = shortSideRes;
            height = (int) (shortSideRes / ratio);
        } else {
            width = (int) (shortSideRes * ratio);
            height = shortSideRes;
        }

        // Size in megabytes, estimated from the target dimensions, the chosen frame rate, the
        // duration and the source bitrate.
        double size = BitrateEstimator.estimateSizeMb(width, height, frameRate, durationMs, videoBitrate);

        String text = String.format(getContext().getString(R.string.estimated_file_size_mb), size);
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        String span = getContext().getString(R.string.estimated_file_size);
        // Colors only the part of the formatted text that matches the estimated_file_size string;
        // the rest keeps the default color.
        int start = text.indexOf(span);
        int end = start + span.length();
        builder.setSpan(new ForegroundColorSpan(Color.parseColor("#A1A1A1")), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        binding.tvFileSize.setText(builder);
    }


    public void setCallBack(ExportCallback callBack) {
        this.callback = callBack;
    }

    public void setData(VideoPlayer videoPlayer) {
        // Reads bitrate, duration and size from the player and refreshes the estimate at once. The
        // frame rate used stays the one picked in this view.
        videoBitrate = videoPlayer.getBitrate();
        videoPlayer.getFrameRate();
        durationMs = videoPlayer.getDuration();
        sourceWidth = videoPlayer.getVideoSize().getWidth();
        sourceHeight = videoPlayer.getVideoSize().getHeight();

        updateFileSizeText();
    }

    public interface ExportCallback {
        void onParamsChanged(String resolution, int frameRate);

        void onClose();
    }


    public VideoExportView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoExportView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }
}
