/*
 * Runs one image job through a server pipeline. It builds an encoded zip of the resized source
 * image and its mask on a background thread, uploads it, submits a task, polls queue position and
 * result on a timed loop, downloads the result (from up to two hosts at once) and decodes it into
 * a new media file. Each stage is started from the previous stage's callback on the main thread,
 * and most callbacks first check that the task is still currentTask, so start() with another task
 * or reset() makes late callbacks of an older job return without effect. Every status change goes
 * through updateStatus to the single listener, and errors set status -1.
 */
package ai.processor;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.calvinia.muscle.aimuscle.server.respond.TaskResult;
import com.calvinia.muscle.editor.App;
import com.calvinia.muscle.editor.manager.MediaFiles;
import com.calvinia.muscle.editor.util.BitmapUtils;
import com.calvinia.muscle.editor.util.DebugAssert;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.utils.download.DownloadHelper;
import com.calvinia.muscle.editor.utils.download.DownloadState;

import app.server.TextArtApi;
import app.muscle.ai.core.codec.LocaleInfo;

import com.prilaren.utils.FileUtils;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class AIMuscleProcessor {
    /**
     * The job whose callbacks may still act: start sets it, reset clears it, and isNotCurrent
     * compares against it by identity.
     */
    private ProcessTask currentTask;
    private ProcessListener listener;

    /**
     * Sets status -1 before notifying, so status-driven loops (startPolling's isDone, the progress
     * timer) stop; debug builds also show a toast and log the error.
     */
    private void notifyError(ProcessTask task, int status, String message) {
        updateStatus(task, -1);
        if (listener != null) {
            listener.onError(task, status, message);
        }
        if (App.debugEnabled) {
            Toast.makeText(App.appContext, task.id + " onError: " + status + " " + message, Toast.LENGTH_LONG).show();
            Log.d("AIMuscleProcessor", task.id + " onError: " + status + " " + message);
        }
    }

    private void postTask(Runnable runnable) {
        ThreadUtils.runInBackground(runnable);
    }

    /**
     * Runs after a download succeeds, with status 5 while converting: LocaleInfo.convertFile
     * writes a decoded copy to a fresh media path off the main thread, the downloaded file is
     * deleted either way, and on success resultPath is recorded and status moves to 6.
     */
    private void handleResultFile(final ProcessTask task, final String filePath) {
        updateStatus(task, 5);
        postTask(() -> {
            String newFilePath = MediaFiles.newAimuscleMediaPath();
            boolean succeed = LocaleInfo.convertFile(filePath, newFilePath);
            FileUtils.deleteFile(filePath);
            if (!succeed) {
                // Removes any partial output so a failed conversion leaves no file behind.
                FileUtils.deleteFile(newFilePath);
                ThreadUtils.runOnMain(() -> {
                    if (isNotCurrent(task)) {
                        return;
                    }
                    notifyError(task, -2, "结果图解密失败");
                });
                return;
            }
            ThreadUtils.runOnMain(() -> {
                if (isNotCurrent(task)) {
                    return;
                }
                if (TextUtils.isEmpty(newFilePath)) {
                    notifyError(task, -1, "图像融合失败");
                    return;
                }
                task.resultPath = newFilePath;
                updateStatus(task, 6);
            });
        });
    }

    /**
     * First stage, status 1: the zip is built in the background and, back on the main thread,
     * handed to uploadImage; an empty path means one of the build steps failed.
     */
    private void prepareImage(ProcessTask task) {
        updateStatus(task, 1);
        postTask(() -> {
            String zipPath = buildUploadZip(task.srcPath, task.maskPath);
            ThreadUtils.runOnMain(() -> {
                if (isNotCurrent(task)) {
                    return;
                }
                if (TextUtils.isEmpty(zipPath)) {
                    notifyError(task, -1, "图像加载失败");
                    return;
                }
                task.uploadPath = zipPath;
                uploadImage(task);
            });
        });
    }

    /**
     * Asks the server for queue position and estimated seconds. The polling flag, shared with
     * queryTaskResult, allows at most one position or result request in flight per task; ticks of
     * the loop that find it set do nothing.
     */
    private void pollTaskPosition(ProcessTask task) {
        if (task.polling) {
            return; // a request is already in flight
        }
        task.polling = true;
        TextArtApi.getInstance().queryTaskStatus(task, vo -> ThreadUtils.runOnMain(() -> {
            task.polling = false; // set flag, can poll again
            if (vo == null) {
                Log.e("AIMuscleProcessor", "queryTaskResult: no results");
                notifyError(task, -2, "轮询队列位置失败");
                return;
            }
            // Negative server values clamp to 0; e.g. pos -1 becomes 0, so the next loop tick asks
            // for the result instead of the position.
            task.position = Math.max(vo.pos, 0);
            task.seconds = Math.max(vo.sec, 0);
            updateStatus(task, 3);
            // A zero estimate goes straight to the result query instead of waiting up to 5 seconds
            // for the next tick.
            if (task.seconds <= 0) {
                queryTaskResult(task);
            }
        }));
    }

    /**
     * Requests the result as a one-element list and dispatches on the outcome: success with a URL
     * starts the download, a missing or waiting result keeps status 3 so the loop polls again, GPU
     * rejection reports -3, and anything else reports -2 with the server message.
     */
    private void queryTaskResult(ProcessTask task) {
        if (task.polling) {
            return; // skip this if already polling
        }
        task.polling = true;
        List<ProcessTask> problems = Collections.singletonList(task);
        TextArtApi.getInstance().queryTaskResults(problems, response -> ThreadUtils.runOnMain(() -> {
            task.polling = false; // set flag, can request again
            if (response == null || response.results == null) {
                Log.e("AIMuscleProcessor", "queryTaskResult: no results");
                notifyError(task, -2, "轮询结果失败");
                return;
            }
            // The list holds only this task, so this identity check passes exactly once.
            for (ProcessTask t : problems) {
                if (t != task) {
                    continue;
                }
                TaskResult result = response.results.get(task.taskId);
                if (result == null) {
                    updateStatus(task, 3);
                    continue;
                }
                if (result.successful() && !TextUtils.isEmpty(result.data.resultUrl)) {
                    task.resultUrl = result.data.resultUrl;
                    downloadResults(task);
                    continue;
                }
                if (result.waiting()) {
                    updateStatus(task, 3);
                    continue;
                }
                if (result.gpuReject()) {
                    notifyError(task, -3, "服务器GPU REJECT");
                    continue;
                }
                notifyError(task, -2, "服务器错误：" + result.msg);
            }
        }));
    }

    /**
     * On success stores the server task id and queue data and starts the polling loop; status
     * stays 3, which is the state the loop keeps running on.
     */
    private void submitTask(ProcessTask task) {
        updateStatus(task, 3);
        TextArtApi.getInstance().submitTask(task, vo -> ThreadUtils.runOnMain(() -> {
            if (isNotCurrent(task)) {
                return;
            }
            if (vo == null) {
                notifyError(task, -2, "提交任务失败");
                return;
            }
            if (vo.gpuReject()) {
                notifyError(task, -3, "服务器GPU REJECT");
                return;
            }
            task.taskId = vo.taskId;
            task.position = Math.max(vo.pos, 0);
            task.seconds = Math.max(vo.sec, 0);
            updateStatus(task, 3);
            startPolling(task);
        }));
    }

    /**
     * Status 2 while uploading; upload progress is ignored, a null response or fileUrl counts as
     * failure, and success passes on to submitTask.
     */
    private void uploadImage(ProcessTask task) {
        updateStatus(task, 2);
        TextArtApi.getInstance().uploadTextArt(task.uploadPath, progressVO -> {
            // no-op
        }, response -> ThreadUtils.runOnMain(() -> {
            if (isNotCurrent(task)) {
                return;
            }
            boolean fail = response == null || response.fileUrl == null;
            if (fail) {
                notifyError(task, -2, "图像上传失败");
                return;
            }
            task.fileUrl = response.fileUrl;
            submitTask(task);
        }));
    }

    /**
     * Polls every 5 seconds while the task is current and in status 3. With threshold 1 the first
     * pass only waits: count 1 is not above 1, count 2 is, so the first request goes out about 5
     * seconds after submission. A position above 0 queries the position, otherwise the result.
     */
    private void startPolling(ProcessTask task) {
        WaitLoop loop = new WaitLoop(5000L, new WaitLoop.LoopCallback() {
            @Override
            public void onThreshold() {
                ThreadUtils.runOnMain(() -> {
                    if (isNotCurrent(task)) {
                        return;
                    }
                    if (task != null && task.status == 3) {
                        if (task.position > 0) {
                            pollTaskPosition(task);
                        } else {
                            queryTaskResult(task);
                        }
                    }
                });
            }

            @Override
            public boolean isDone() {
                if (isNotCurrent(task)) {
                    return true;
                }
                // Any status change, such as 4 for downloading or -1 for an error, ends the loop
                // thread.
                return task == null || task.status != 3;
            }
        });
        loop.setThreshold(1);
        loop.start();
    }

    /**
     * Runs on a background thread: decodes the source, scales it to fit 640x640, saves it as JPEG,
     * zips it with the mask, then encodes the zip into upload.zip. Each intermediate file is
     * deleted after use. Any null, false or thrown error yields null, which prepareImage reports
     * as failure. The fixed file names mean each call overwrites the previous upload.zip.
     */
    private static String buildUploadZip(String imagePath, String maskPath) {
        try {
            Bitmap source = BitmapUtils.decodeFileWithOptions(imagePath, 0, 0, false, true);
            if (source == null || source.isRecycled()) {
                return null;
            }
            Bitmap resize = BitmapUtils.scaleBitmapFitRecycle(source, 640, 640, true);
            if (resize == null || resize.isRecycled()) {
                return null;
            }
            String jpgPath = MediaFiles.getAimuscleMediaPath("src.jpg");
            boolean succeed = BitmapUtils.saveBitmap(resize, jpgPath);
            // Recycled right after saving because only the file is needed from here on.
            resize.recycle();
            if (!succeed) {
                return null;
            }
            String zipTmpPath = MediaFiles.getAimuscleMediaPath("tmp.zip");
            succeed = FileUtils.zipFiles(new String[]{jpgPath, maskPath}, zipTmpPath);
            FileUtils.deleteFile(jpgPath);
            if (!succeed) {
                return null;
            }
            String zipPath = MediaFiles.getAimuscleMediaPath("upload.zip");
            succeed = LocaleInfo.convertFile(zipTmpPath, zipPath);
            FileUtils.deleteFile(zipTmpPath);
            if (!succeed) {
                return null;
            }
            return zipPath;
        } catch (Throwable t) {
            DebugAssert.reportInDebug(t);
        }
        return null;
    }

    /**
     * Downloads the result and, when the URL contains the primary host name, also downloads the
     * same path from the second host in parallel. The first SUCCESS goes to handleResultFile; any
     * later callback of either download sees a SUCCESS in states and returns. The error is
     * reported only once both have failed.
     */
    private void downloadResults(ProcessTask task) {
        updateStatus(task, 4);

        String resultUrl = task.resultUrl;
        boolean hasFallback = !TextUtils.isEmpty(resultUrl) && resultUrl.contains("cdn-primary.example");
        // Last state of [primary, second]; the second slot starts as FAIL when there is no second
        // download, so a primary failure alone reports the error.
        final DownloadState[] states = {DownloadState.ING, hasFallback ? DownloadState.ING : DownloadState.FAIL};
        File finalResultFile = new File(MediaFiles.newAimuscleMediaPath());
        DownloadHelper.getInstance().download("", resultUrl, finalResultFile, (bindKey, progress, speed, downloadState) -> ThreadUtils.runOnMain(() -> {
            if (isNotCurrent(task)) {
                return;
            }
            states[0] = downloadState;
            if (states[1] == DownloadState.SUCCESS) {
                return; // no-op
            }
            if (downloadState == DownloadState.FAIL && states[1] == DownloadState.FAIL) {
                notifyError(task, -2, "结果图下载失败");
                return;
            }
            if (downloadState == DownloadState.ING) {
                updateStatus(task, 4);
                return;
            }
            if (downloadState == DownloadState.SUCCESS) {
                handleResultFile(task, finalResultFile.getPath());
            }
        }));

        // also download the same result from the source host; the first success wins
        if (hasFallback) {
            resultUrl = resultUrl.replace("cdn-primary.example", "cdn-origin.example");
            File fallbackResultFile = new File(MediaFiles.newAimuscleMediaPath());
            DownloadHelper.getInstance().download("", resultUrl, fallbackResultFile, (bindKey, progress, speed, downloadState) -> ThreadUtils.runOnMain(() -> {
                if (isNotCurrent(task)) {
                    return;
                }
                states[1] = downloadState;
                if (states[0] == DownloadState.SUCCESS) {
                    return; // no-op
                }
                if (downloadState == DownloadState.FAIL && states[0] == DownloadState.FAIL) {
                    notifyError(task, -2, "结果图下载失败");
                    return;
                }
                if (downloadState == DownloadState.ING) {
                    updateStatus(task, 4);
                    return;
                }
                if (downloadState == DownloadState.SUCCESS) {
                    handleResultFile(task, fallbackResultFile.getPath());
                }
            }));
        }
    }

    /**
     * onError always follows an onStatusChanged with -1 for the same task, since notifyError calls
     * updateStatus first.
     */
    public interface ProcessListener {
        void onStatusChanged(ProcessTask task, int status);

        void onError(ProcessTask task, int status, String message);
    }

    private AIMuscleProcessor() {
    }

    public static AIMuscleProcessor getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The holder class is initialised on the first getInstance call, which creates the single
     * instance.
     */
    private static class InstanceHolder {
        private static final AIMuscleProcessor instance = new AIMuscleProcessor();
    }

    /**
     * With no current task, every task counts as stale.
     */
    private boolean isNotCurrent(ProcessTask task) {
        return currentTask == null || currentTask != task;
    }

    public void setListener(ProcessListener listener) {
        this.listener = listener;
    }

    /**
     * Replacing currentTask makes callbacks of a previous job return without effect; the new job
     * begins at image preparation.
     */
    public void start(ProcessTask task) {
        currentTask = task;
        prepareImage(task);
    }

    /**
     * The debug check only flags an update after the task reached 6 or -1; the status is still
     * overwritten and the listener still called.
     */
    public void updateStatus(ProcessTask task, int status) {
        // 6: done, -1: failed
        if (task.status == 6 || task.status == -1) {
            DebugAssert.checkConditionWithMessage(false, "已结束的任务，不应再刷新状态");
        }
        task.status = status;
        if (listener != null) {
            listener.onStatusChanged(task, status);
        }
    }

    /**
     * Pending callbacks of the detached job that check isNotCurrent return without effect, and its
     * polling loop ends at the next isDone.
     */
    public void reset() {
        currentTask = null;
    }
}
