/*
 * Drives the processing screen's progress bar and text from a ProcessTask, once per second on the
 * main thread. Before the server returns a task id the bar creeps up to 20%; afterwards a
 * countdown estimated from the queue position is mapped onto 20% to 100%. Each status then clamps
 * the result to its own range, so the bar never leaves the band for the current stage.
 */
package ai.processor;

import android.app.Activity;
import android.text.TextUtils;

import com.calvinia.muscle.aimuscle.activity.AIMuscleProcessActivity;
import com.calvinia.muscle.editor.binding.ActivityAimuscleProcessBinding;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.util.ThreadUtils;

import java.util.Timer;
import java.util.TimerTask;

public class ProgressUpdater {

    private final Activity activity;
    private final ActivityAimuscleProcessBinding binding;

    /**
     * -1 means no update has run yet, so the first call measures zero elapsed seconds.
     */
    private long lastTime = -1;
    /**
     * Starting at the largest float makes the first countdown clamp it down to the current upper
     * bound.
     */
    private float progress = Float.MAX_VALUE;
    private int totalSteps = 0;

    public ProgressUpdater(AIMuscleProcessActivity activity, ActivityAimuscleProcessBinding binding) {
        this.activity = activity;
        this.binding = binding;
        binding.progressText.setText("");
        binding.progressBar.setProgress(0.0f);
    }

    private String getStringRes(int strId) {
        return activity.getString(strId);
    }

    public void startTimer(ProcessTask task) {
        // Fires immediately, then every 1000 ms; the task cancels itself when the activity is
        // going away or the job has ended with 6 or -1.
        new Timer().scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                ThreadUtils.runOnMain(() -> {
                    if (activity.isDestroyed() || activity.isFinishing()) {
                        cancel();
                        return;
                    }
                    updateProgress(task);
                    if (task.status == 6 || task.status == -1) {
                        cancel();
                    }
                });
            }
        }, 0, 1000);
    }

    public void updateProgress(ProcessTask task) {
        long now = System.currentTimeMillis();
        if (lastTime <= 0) {
            lastTime = now;
        }
        float seconds = ((now - lastTime) * 1.0f / 1000);
        lastTime = now;

        String statusText;
        float percent;
        float percentMin = 0.95f;
        float percentMax = 0.0f;

        // progress range allowed for each status
        switch (task.status) {
            case 1:
            case 2:
                percentMin = 0.0f;
                percentMax = 0.2f;
                break;
            case 3:
                percentMin = 0.2f;
                percentMax = 0.95f;
                break;
            case 4:
                percentMin = 0.8f;
                percentMax = 0.95f;
                break;
            // Status 6 pins the bar at 100%; status 5 allows 95% to 100%.
            case 6:
                percentMin = 1.0f;
                // fall through
            case 5:
                percentMax = 1.0f;
                break;
            // Other statuses, including -1, keep percentMax at 0, so the bar is clamped to 0.
            default:
                percentMin = 0.0f;
                break;
        }

        if (TextUtils.isEmpty(task.taskId)) {
            statusText = getStringRes(R.string.aipage_processing);
            // Adds 0.2 per 3 seconds and stops at 0.2.
            percent = Math.min(binding.progressBar.getProgress() + seconds / 3 * 0.2f, 0.2f);
        } else {
            // At position 2 the range is 15 to 20, so the countdown drops from 20 to 15 in 5
            // seconds and holds until the position falls; at position 0 the range is 1 to 10.
            int steps = task.position * 5 + 10;
            int stepsMin = task.position > 0 ? steps - 5 : 1;
            progress -= seconds; // 每秒钟减一
            progress = Math.min(Math.max(progress, stepsMin), steps);
            statusText = String.format(getStringRes(R.string.processpage_loadingtext), task.position, (int) progress);

            // Fixed at the first countdown, so later percentages compare with the starting
            // estimate; e.g. total 20 with progress 10 gives 0.8*0.5+0.2 = 0.6.
            if (totalSteps == 0) {
                totalSteps = steps;
            }
            percent = 0.8f * (1.0f - progress / totalSteps) + 0.2f;
        }

        binding.progressText.setText(statusText);

        percent = Math.min(Math.max(percent, percentMin), percentMax);
        binding.progressBar.setProgress(percent);
    }

}
