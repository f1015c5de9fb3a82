/*
 * Plays a video through a decoder onto a SurfaceTexture and passes PCM audio from an AudioMixer to
 * a listener. It supports looping within a range, frame-by-frame decoding and seeking. The init
 * methods build the source, the surface and the mixer, then start a render thread and, when there
 * is audio, an audio thread; both park on locks until a start method sets decoding and wakes them.
 * Seeks run one at a time on a HandlerThread fed by showFrame. All of these threads share
 * currentTime, params and the status code 0–5, and pair each decoded pts with its playback time
 * through frameTimeMap, which the frame callbacks drain. release stops the loops and frees
 * everything, after which init may run again.
 */
package com.calvinia.muscle.editor.decode;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import com.prilaren.vavcomposition.audio.AudioMixer;
import com.prilaren.vavcomposition.audio.SoundInfo;

import com.calvinia.muscle.editor.render.filter.base.util.MathUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class VideoDecoder {

    private static final String TAG = "f";

    private final Object renderLock = new Object();   // 用作播放时间同步的锁
    private final Object decodeLock = new Object();   // 用作进入或停止解码状态时的等待与通知
    private final Object audioLock = new Object();    // 用作开始或停止播放音频时的等待与通知
    private final Object audioMixerLock = new Object();// 用作操作音频解码器时的等待与通知
    private final Object audioDoneLock = new Object();// 用作等待音频播放完成时的等待与通知
    private final Object seekLock = new Object();     // 用作请求跳转之后等待跳转回调的等待与通知
    private final Object frameWaitLock = new Object();// 用作等待frame输出

    private boolean decoding = false;       // 是否处于播放状态
    private boolean renderRunning = false;  // 是否正在运行 render thread
    private boolean audioRunning = false;   // 是否正在运行 audio thread
    private boolean audioBusy = false;      // 是否正在播放音频
    private boolean cancelled = false;      // 取消正在进行的跳转
    private int status = 0;// 0:未初始化 1:准备中 2:可播放/已停止 3:正在播放 4:正在跳转 5:释放中或已释放
    private long duration;  // 视频的时长. 微秒
    private long currentTime; // 当前已经播放（跳转）到的位置. 微秒

    private VideoDecoder2 source; // 视频解码器
    private AudioMixer audioMixer;// 音频解码器. 可以为null
    private Handler seekHandler;  // 跳转线程的handler
    private Listener listener;    // 解码信息监听
    private SurfaceTexture surfaceTexture; // 视频输出目标
    private Surface surface;
    /**
     * Null until attachTexture succeeds; postFrameUpdate posts its synthetic frame callbacks here,
     * and does nothing while this is null.
     */
    private Handler frameHandler;
    /**
     * Sized 2 with an audio thread and 1 without; each thread counts it down when it becomes idle,
     * so startThreads can wait for both.
     */
    private CountDownLatch startLatch;

    // frameTime<pts, absTime>
    private final HashMap<Long, Long> frameTimeMap = new LinkedHashMap<>();
    // 播放和跳转线程共用的播放参数
    private final DecodeParams params = new DecodeParams();

    /**
     * Runs on the handler given to attachTexture when a decoded frame reaches the SurfaceTexture.
     * It latches the frame into the GL texture, then looks up the playback time recorded for the
     * decoder's current pts, so onFrame receives both values. An updateTexImage failure is only
     * logged, so the listener is still called.
     */
    private final SurfaceTexture.OnFrameAvailableListener frameListener = st -> {
        try {
            st.updateTexImage();
        } catch (Exception e) {
            Log.e(TAG, "updateTexImage: " + e.getMessage());
        }
        // Stays 0 once the source has been released.
        long pts = 0;
        if (source != null) {
            pts = source.getCurrentTimeUs();
        }
        // frame time of frame rendered by SurfaceTexture
        long time = takeFrameTime(pts);
        if (listener != null) {
            listener.onFrame(st, time, pts);
        }
    };

    /**
     * Cuts short the audio thread's 5 ms pause in waitFrameLock; release uses it so the audio
     * thread can see audioRunning turn false.
     */
    private void wakeFrameWaiters() {
        synchronized (frameWaitLock) {
            frameWaitLock.notifyAll();
        }
    }

    /**
     * Clears audioBusy and wakes waitAudioDone under the same lock, so the render thread's wait at
     * the end of a pass cannot miss the signal.
     */
    private void signalAudioDone() {
        synchronized (audioDoneLock) {
            audioBusy = false;
            audioDoneLock.notifyAll();
        }
    }

    /**
     * The render thread calls this every time it returns to idle, so the count check keeps later
     * calls from going below zero.
     */
    private void countDownStartLatch() {
        try {
            if (startLatch.getCount() > 0) startLatch.countDown();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wakes decodeLoop's pacing wait and renderLoop's 40 ms pause between loops, so a stop does
     * not have to wait out the delay.
     */
    private void notifyDecodeWaiters() {
        synchronized (decodeLock) {
            decodeLock.notifyAll();
        }
    }

    /**
     * Maps the decoder's current pts to currentTime, so takeFrameTime can later give the playback
     * position of the frame that arrives with that pts. notifyAll wakes a takeFrameTime call
     * waiting on an empty map. Requires a non-null source.
     */
    private void recordFrameTime() {
        synchronized (frameTimeMap) {
            frameTimeMap.put(source.getCurrentTimeUs(), currentTime);
            frameTimeMap.notifyAll();
        }
    }

    private void releaseAudio() {
        if (audioMixer != null) {
            audioMixer.destroy();
            audioMixer = null;
        }
    }

    /**
     * Pending seek tasks are dropped before the looper quits, so none of the queued showFrame work
     * runs after release.
     */
    private void releaseSeekHandler() {
        if (seekHandler != null) {
            // 移除所有消息
            seekHandler.removeCallbacksAndMessages(null);
            seekHandler.getLooper().quit();
            seekHandler = null;
        }
    }

    /**
     * The Surface wraps the SurfaceTexture, so it is released first.
     */
    private void releaseSurfaces() {
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }

    private void releaseSource() {
        if (source != null) {
            source.release();
            source = null;
        }
    }

    /**
     * Synchronized together with getStatus, so the render, seek and caller threads read the latest
     * status.
     */
    private synchronized void setStatus(int status) {
        this.status = status;
    }

    /**
     * Set by release and by showFrame(clearAll) on caller threads, reset at each seekInternal
     * start, and read in its decode loop to abandon a seek.
     */
    private void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * decodeLoop calls this at the start of each pass, so the audio thread starts reading from the
     * currentTime that was set just before.
     */
    private void notifyAudioLoop() {
        synchronized (audioLock) {
            audioLock.notifyAll();
        }
    }

    /**
     * Used by the start methods after decoding is set, and by release after renderRunning is
     * cleared.
     */
    private void notifyRenderLoop() {
        synchronized (renderLock) {
            renderLock.notifyAll();
        }
    }

    /**
     * The audio thread starts only when the mixer holds at least one sound. The latch wait is
     * capped at 500 ms, so init can return while status is still 1 if a thread starts slowly.
     */
    private void startThreads() {
        if (hasAudioTrack()) {
            startLatch = new CountDownLatch(2);
            new Thread(renderRunnable).start();
            new Thread(audioRunnable).start();
        } else {
            startLatch = new CountDownLatch(1);
            new Thread(renderRunnable).start();
        }
        awaitStartLatch();
    }

    /**
     * Used when the decoder already holds a frame close enough to the target. No new frame reaches
     * the SurfaceTexture in that case, so frameListener would not fire; this posts an equivalent
     * onFrame call on frameHandler, skipped once status is 5.
     */
    private void postFrameUpdate() {
        if (frameHandler == null) {
            return;
        }
        frameHandler.post(() -> {
            long pts = 0;
            if (source != null) {
                pts = source.getCurrentTimeUs();
            }
            long time = takeFrameTime(pts);
            if (getStatus() != 5 && surfaceTexture != null && listener != null) {
                listener.onFrame(surfaceTexture, time, pts);
            }
        });
    }

    // 发生一些异常时调用，如解码过程中调用出错
    private void reportError() {
        // Forwards to onReady only when a source exists and isDecoded() is false; otherwise the
        // caller only prints the exception.
        if (source != null && !source.isDecoded()) {
            if (listener != null) listener.onReady();
        }
    }

    /**
     * Pauses the audio thread for at most 5 ms, or until wakeFrameWaiters; used to back off while
     * the listener refuses audio in fps mode.
     */
    private void waitFrameLock() {
        synchronized (frameWaitLock) {
            try {
                frameWaitLock.wait(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    // 等待音频线程结束本轮播放
    private void waitAudioDone() {
        if (!hasAudioTrack()) return;
        // The wait has no timeout and happens only while audioBusy is set; it ends when
        // signalAudioDone clears the flag.
        synchronized (audioDoneLock) {
            if (audioBusy) {
                try {
                    audioDoneLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void awaitStartLatch() {
        try {
            // Bounded wait; a timeout or interruption is only printed and init continues.
            startLatch.await(500, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Discards pts entries that no frame callback took; notifyAll releases waitFrameTimes and
     * takeFrameTime, which then see an empty map.
     */
    private void clearFrameTimes() {
        synchronized (frameTimeMap) {
            frameTimeMap.clear();
            frameTimeMap.notifyAll();
        }
    }

    /**
     * Frame-by-frame mode. The time is recorded while seekLock is held, so a notifySeekWaiters
     * call prompted by this frame cannot run before the wait begins and be lost. The wait ends on
     * that notification or after params.timeoutMs.
     */
    private void waitSeekAck() {
        synchronized (seekLock) {
            try {
                recordFrameTime();
                seekLock.wait(params.timeoutMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Drops queued showFrame tasks that have not started; a task already running continues until
     * it sees cancelled.
     */
    private void removeSeekCallbacks() {
        if (seekHandler != null) {
            seekHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Gives the frame callback up to timeoutMs to consume recorded times and returns at once when
     * none are pending. Any notifyAll on the map ends the wait, so the map may still hold entries
     * afterwards.
     */
    private void waitFrameTimes(long timeoutMs) {
        synchronized (frameTimeMap) {
            if (frameTimeMap.isEmpty()) return;
            try {
                frameTimeMap.wait(timeoutMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Created lazily; the method is synchronized so concurrent showFrame calls share one seek
     * thread. getLooper blocks until the new thread's looper exists.
     */
    private synchronized void ensureSeekThread() {
        if (seekHandler == null) {
            HandlerThread handlerThread = new HandlerThread("SeekThread");
            handlerThread.start();
            Looper looper = handlerThread.getLooper();
            seekHandler = new Handler(looper);
        }
    }

    private void seekInternal(long ts, boolean clearQueue) {
        if (source == null) return;
        ts = MathUtil.clampLong(ts, 0, duration);  // [0, duration]

        setCancelled(false);
        // The target is capped one frame before the end; with duration 10,000,000 and interval
        // 33,333, a request for 10,000,000 becomes 9,966,667.
        final long interval = source.getFrameIntervalUs();
        long target = Math.min(ts, duration - interval);
        // Example: current frame at 1,000,000, target 1,020,000, interval 33,333; the gap of
        // 20,000 is under one interval, so the seek returns here.
        if (Math.abs(target - source.getCurrentTimeUs()) < interval && !clearQueue) {
            // 当前帧足够接近并且不用清空帧列表则忽略此次跳转
            return;
        }

        // Time budget in ms: 600 normally. With clearQueue it is 1000, or 1200 when samples are at
        // least 2 s apart. A non-positive interval counts as 1 s, giving 1000.
        long minSampleInterval = source.getMinSampleIntervalUs();
        if (minSampleInterval <= 0) minSampleInterval = 1000000;
        long timeout = 600;
        if (clearQueue) {
            timeout = (minSampleInterval >= 2000000) ? 1200 : 1000;
        }
        // Lets a pending frame callback take earlier recorded times for up to 200 ms, then gives
        // up if the decoder was released meanwhile.
        waitFrameTimes(200);
        if (getStatus() == 0 || getStatus() == 5) {
            return;
        }
        try {
            long start = System.currentTimeMillis();
            while (System.currentTimeMillis() - start < timeout) {
                // Result 1 repositions the decoder and retries. Result 3 means the target frame
                // was produced, and its time is recorded. Result 2 or cancellation ends the
                // attempt; any other result keeps decoding until the budget runs out.
                int what = source.decodeFrame(target);
                if (what == 1) {
                    source.seekToTime(target);
                    continue;
                } else if (what == 3) {
                    currentTime = target;
                    recordFrameTime();
                }
                if (what == 3 || what == 2 || cancelled) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reportError();
        }

        // Reports only a seek that completed: currentTime equals target after result 3 and the
        // seek was not cancelled. The clamped request ts is passed, which can differ from the
        // capped target.
        if (listener != null && !cancelled && currentTime == target) {
            // 跳转完成时回调
            long time = source.getCurrentTimeUs();
            listener.onProgress(ts, time, currentTime, duration, params.rangeStart, params.rangeEnd);
        }
    }

    /**
     * Audio thread. Each pass waits on audioLock until decodeLoop starts a pass, prepares the
     * mixer at currentTime, then pushes PCM to the listener until rangeEnd, a stop or a release.
     */
    private final Runnable audioRunnable = () -> {
        audioRunning = true;
        countDownStartLatch();
        while (audioRunning) {
            synchronized (audioLock) {
                try {
                    audioLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Exits the thread after release, or when the mixer has no sounds.
            if (!audioRunning || !hasAudioTrack()) return;
            try {
                // Marks a pass in progress, so waitAudioDone at the end of decodeLoop waits for
                // it.
                audioBusy = true;
                long targetTime = currentTime;
                long endTime = params.rangeEnd;
                // 已读出的采样数
                long totalSampleCount = 0;
                // Mixer calls are serialized under audioMixerLock, and a mixer already cleared
                // ends the loop.
                synchronized (audioMixerLock) {
                    if (audioMixer == null) break;
                    audioMixer.prepare(targetTime);
                }
                while (audioRunning && decoding && audioMixer != null) {
                    // 根据累积采样数目采样的时间戳
                    long sampleTime = 1000000L * totalSampleCount / 44100L + targetTime;
                    if (sampleTime >= endTime) break;
                    byte[] bytes;
                    synchronized (audioMixerLock) {
                        if (audioMixer == null) break;
                        bytes = audioMixer.readNextFrame(sampleTime);
                    }
                    if (bytes != null && bytes.length > 0) {
                        // 最多尝试50次
                        int i = 50;
                        // Retries delivery while the listener returns false, up to 50 tries. In
                        // fps mode, once fewer than 20 tries remain, each retry first pauses up to
                        // 5 ms.
                        while (listener != null && !listener.onAudioFrame(bytes, sampleTime)) {
                            if (params.fpsMode && i < 20) waitFrameLock();
                            i--;
                            if (i <= 0 || !audioRunning || !decoding) {
                                break;
                            }
                        }
                        // 16-bit stereo uses 4 bytes per sample frame; 4096 bytes add 1024
                        // samples, about 23,219 µs.
                        totalSampleCount += bytes.length / (2 * 2); // 每个采样帧4字节
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                signalAudioDone();
            }
        }
        // Clears audioBusy once the loop exits, so a render thread in waitAudioDone is released.
        signalAudioDone();
    };

    /**
     * Render thread. Each time it goes idle it sets status 2, counts down the start latch and
     * waits on renderLock; a start method or release wakes it.
     */
    private final Runnable renderRunnable = () -> {
        if (renderRunning) {
            return;
        }
        renderRunning = true;
        while (renderRunning) {
            synchronized (renderLock) {
                try {
                    if (renderRunning) {
                        setStatus(2);
                        countDownStartLatch();
                        renderLock.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (!renderRunning) {
                break;
            }
            // Only the render thread runs the playback loop, so playback passes never overlap.
            renderLoop();
        }
    };

    private void renderLoop() {
        // A wake-up without decoding set leaves the status and listener untouched.
        if (!decoding) return;
        setStatus(3);
        if (listener != null) {
            listener.onPlay();
        }
        do {
            // A position outside the range restarts at its start; with range [2,000,000,
            // 5,000,000) and currentTime 5,000,000, playback begins at 2,000,000.
            if (currentTime < params.rangeStart || currentTime >= params.rangeEnd) {
                currentTime = params.rangeStart;
            }
            try {
                decodeLoop();
            } catch (Exception e) {
                e.printStackTrace();
                reportError();
                break;
            }
            // Between loops the thread pauses 40 ms, which stopDecode can cut short, then rewinds
            // to rangeStart and calls onRestart.
            if (params.loop && decoding) {
                synchronized (decodeLock) {
                    try {
                        decodeLock.wait(40);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                currentTime = params.rangeStart; // 从头开始下一轮解码
                if (listener != null) {
                    listener.onRestart();
                }
            }
        } while (params.loop && decoding);
        setStatus(2);
        // wasDecoding is true when playback ended by reaching the end, and false when stopDecode
        // cleared decoding first.
        boolean isPlaying = decoding;
        decoding = false;
        if (listener != null) {
            long pts = 0;
            if (source != null) {
                pts = source.getCurrentTimeUs();
            }
            listener.onStop(pts, currentTime, isPlaying);
        }
    }

    /**
     * One pass from currentTime to rangeEnd, paced against wall-clock time at params.frameRate
     * unless speed is negative.
     */
    private void decodeLoop() throws Exception {
        // With frameRate 30 the step is 33,333 µs.
        long interval = (long) (1000000 / params.frameRate);// us
        long startTs = System.currentTimeMillis();
        long targetTime = currentTime;
        long beginTime = targetTime;
        long busyUntil = -1;
        long endTime = params.rangeEnd;
        long startTime = params.rangeStart;
        // Stale pts entries are cleared before the audio thread is woken, and both happen after
        // currentTime is final for this pass.
        clearFrameTimes();
        notifyAudioLoop();
        while (decoding) {
            int result = -1;
            // busyUntil is -1 while on schedule. When playback lags, busyUntil moves ahead; while
            // it is more than one interval past targetTime, this tick decodes nothing, so frames
            // are dropped to catch up.
            while (busyUntil - targetTime <= interval) {
                long gap = Math.abs(targetTime - source.getCurrentTimeUs());
                // At target 0 this shortcut is skipped, so the first frame is decoded.
                if (targetTime > 0 && gap < source.getFrameIntervalUs()) {
                    // 当前帧已足够接近目标时间，直接回调当前帧
                    postFrameUpdate();
                    result = 3;
                    break;
                }
                result = source.decodeFrame(targetTime);
                if (result == 1) {
                    source.seekToTime(targetTime);
                }
                if (result == 3 || result == 2 || !decoding) {
                    break;
                }
            }
            currentTime = targetTime;
            // Only a produced frame records a time; the 100 ms wait lets the frame callback take
            // it before the next frame is recorded.
            if (result == 3) {
                // 等待frame发送到surface
                if (params.fpsMode) {
                    waitSeekAck();
                } else {
                    recordFrameTime();
                }
                waitFrameTimes(100);
            }
            if (listener != null) {
                listener.onTick(currentTime, source.getCurrentTimeUs(), duration, startTime, endTime);
            }
            if (source.isEndOfStream() || currentTime >= endTime) {
                break;
            }

            // Capped at endTime, so the last tick lands exactly on the range end.
            targetTime = Math.min(endTime, targetTime + interval);
            // Negative speed, as in fps mode, decodes as fast as the loop allows, with no
            // wall-clock wait.
            if (params.speed < 0.0f) continue;
            long costTime = System.currentTimeMillis() - startTs;
            // Delay in ms from the media time played against the real time spent; 10 frames in,
            // 333,330 µs gives 333 ms, and with 300 ms spent it waits 33 ms.
            long delay = (targetTime - beginTime) / 1000 - costTime;
            if (delay > 0) {
                synchronized (decodeLock) {
                    decodeLock.wait(delay);
                }
                busyUntil = -1;
            } else {
                // 落后于播放时间时不等待，在下一帧时间的基础上再加上落后的帧数（最多10帧）
                int delta = MathUtil.clampInt(Math.round((float) Math.abs(delay * 1000) / (float) interval), 0, 10);
                busyUntil = targetTime + delta * interval;
            }
        }
        // Waits for the audio pass to finish, which happens when decoding stops or its sample time
        // reaches rangeEnd.
        waitAudioDone();
        // frame times may be not taken out
        clearFrameTimes();
    }

    // 取出pts对应的播放时间，没有则用当前播放位置
    private long takeFrameTime(long pts) {
        long ts = currentTime;
        synchronized (frameTimeMap) {
            // Waits up to 1 s when nothing has been recorded yet. Each entry is removed once it is
            // used, so it matches only one frame. An unmatched pts falls back to the currentTime
            // read on entry.
            if (frameTimeMap.isEmpty()) {
                try {
                    frameTimeMap.wait(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Long time = frameTimeMap.remove(pts);
            if (time != null) {
                ts = time;
            }
            frameTimeMap.notifyAll();
        }
        return ts;
    }

    private boolean hasAudioTrack() {
        // True only when a mixer exists and holds at least one sound.
        return audioMixer != null && audioMixer.getAudioCount() > 0;
    }

    /**
     * 初始化解码器并启动解码线程
     *
     * @param descriptor          文件描述
     * @param beforeConfigureSync 在配置视频输出之前执行的同步操作
     */
    public boolean initFromDescriptor(ParcelFileDescriptor descriptor, Runnable beforeConfigureSync) {
        // Returns true without doing anything unless status is 0.
        if (getStatus() != 0) { // only once
            Log.e(TAG, "init: initialized");
            return true;
        }
        // Texture 0 is a placeholder; attachTexture later detaches it and attaches the caller's GL
        // texture.
        surfaceTexture = new SurfaceTexture(0);
        surface = new Surface(surfaceTexture);

        source = new VideoDecoder2();
        boolean init = source.initFromFd(descriptor.getFileDescriptor());
        if (!init) {
            releaseSource();
            releaseSurfaces();
            return false;
        }
        // A zero duration is treated as a failed open, and everything is released.
        if (source.getDurationUs() == 0) {
            releaseSource();
            releaseSurfaces();
            return false;
        }
        if (source.hasAudioTrack()) {
            if (audioMixer == null) {
                audioMixer = new AudioMixer();
            }
            // The mixer opens the same descriptor through the process's /proc fd path.
            String path = "/proc/" + android.os.Process.myPid() + "/fd/" + descriptor.getFd();
            SoundInfo soundInfo = new SoundInfo(0, path,
                    0, 0, 1.0f, 1.0f,
                    0, 0,
                    source.getDurationUs(), false);
            audioMixer.addSound(soundInfo);
        }
        // Runs on the calling thread before the decoder is bound to the surface.
        if (beforeConfigureSync != null) {
            beforeConfigureSync.run();
        }

        boolean success = source.configureDecoder(surface);
        if (!success) {
            releaseSource();
            releaseSurfaces();
            return false;
        }
        // The range defaults to the whole video. Status stays 1 until the render thread goes idle
        // and sets 2.
        source.computeFrameInterval();
        duration = source.getDurationUs();
        params.rangeStart = 0;
        params.rangeEnd = duration;
        setStatus(1);
        startThreads();
        return true;
    }

    /**
     * 初始化解码器并启动解码线程
     *
     * @param path                视频的全路径名
     * @param beforeConfigureSync 在配置视频输出之前执行的同步操作
     */
    public boolean initFromPath(String path, Runnable beforeConfigureSync) {
        // Same sequence as initFromDescriptor, except the mixer reads the same path.
        if (getStatus() != 0) { // only once
            Log.e(TAG, "init: initialized");
            return true;
        }
        surfaceTexture = new SurfaceTexture(0);
        surface = new Surface(surfaceTexture);

        source = new VideoDecoder2();
        boolean init = source.initFromPath(path);
        if (!init) {
            releaseSource();
            releaseSurfaces();
            return false;
        }
        if (source.getDurationUs() == 0) {
            releaseSource();
            releaseSurfaces();
            return false;
        }
        if (source.hasAudioTrack()) {
            if (audioMixer == null) {
                audioMixer = new AudioMixer();
            }
            SoundInfo soundInfo = new SoundInfo(0, path,
                    0, 0, 1.0f, 1.0f,
                    0, 0,
                    source.getDurationUs(), false);
            audioMixer.addSound(soundInfo);
        }
        if (beforeConfigureSync != null) {
            beforeConfigureSync.run();
        }

        boolean success = source.configureDecoder(surface);
        if (!success) {
            releaseSource();
            releaseSurfaces();
            return false;
        }
        source.computeFrameInterval();
        duration = source.getDurationUs();
        params.rangeStart = 0;
        params.rangeEnd = duration;
        setStatus(1);
        startThreads();
        return true;
    }

    /**
     * @return 是否在播放视频
     */
    public boolean isPlaying() {
        return getStatus() == 3;
    }

    /**
     * 是否正在跳转或有待执行的跳转
     *
     * @return 是否正在跳转
     */
    public boolean isSeekPending() {
        // Posted Runnables carry what 0, so a queued showFrame task counts as a pending seek.
        return getStatus() == 4
                || (seekHandler != null && seekHandler.hasMessages(0));
    }

    /**
     * 唤醒逐帧解码时等待帧回调的解码线程
     */
    public void notifySeekWaiters() {
        // In fps mode the client calls this after handling a frame, releasing waitSeekAck before
        // its timeout.
        synchronized (seekLock) {
            seekLock.notifyAll();
        }
    }

    /**
     * 释放资源，需要在release之后才能init
     */
    public void release() {
        // 1.先停止播放线程和音频线程循环
        setCancelled(true);
        // stopDecode takes effect only while playing. Status 5 then makes queued seeks and posted
        // frame updates skip their work.
        this.stopDecode();
        setStatus(5);

        clearFrameTimes();
        // Each loop flag is cleared before its thread is woken, so the woken thread leaves its
        // loop.
        audioRunning = false;
        wakeFrameWaiters();
        notifyAudioLoop();

        renderRunning = false;
        notifyRenderLoop();

        releaseSource();
        releaseSurfaces();
        releaseAudio();
        releaseSeekHandler();

        // Back to 0 so an init method can run again.
        setStatus(0);
        decoding = false;
    }

    /**
     * 设置当前video播放到的位置
     *
     * @param ts 目标时间，微秒为单位
     */
    public void seekSilently(long ts) {
        // Changes only the position that the next playback or seek starts from, and nothing is
        // decoded; it is accepted only when idle (status 2).
        int status = getStatus();
        if (status != 2) {
            Log.e(TAG, "seekSilently: illegal status: " + status);
            return;
        }
        currentTime = MathUtil.clampLong(ts, params.rangeStart, params.rangeEnd);
    }

    /**
     * 监听解码相关信息
     *
     * @param listener 监听事件接口
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * 设置播放范围
     *
     * @param start 范围开始时间，微秒为单位
     * @param end   范围结束时间，微秒为单位
     */
    public void setDecodeRange(long start, long end) {
        // Rejected before init and while playing. Bounds are clamped to [0, duration]; (-5,
        // 20,000,000) on a 10 s video gives [0, 10,000,000].
        if (start >= end) {
            Log.e(TAG, "setDecodeRangeTime: invalid argument");
            return;
        }
        int status = getStatus();
        if (status == 0 || status == 3) {
            Log.e(TAG, "setDecodeRangeTime: illegal state: " + getStatus());
            return;
        }
        params.rangeStart = Math.max(0, start);
        params.rangeEnd = Math.min(end, duration);
    }

    /**
     * 定位到某一帧，用于跳转某一时间点或某一帧动画
     *
     * @param ts          目标时间，微秒为单位
     * @param clearAll    是否取消之前未执行的跳转并强制跳转
     * @param onFrameDone 跳转结束后执行
     */
    public void showFrame(long ts, boolean clearAll, Runnable onFrameDone) {
        // clearAll drops queued seeks and cancels a running one; seekInternal resets the flag, so
        // the new seek itself proceeds.
        ensureSeekThread();
        if (clearAll) {
            removeSeekCallbacks();
            setCancelled(true);
        }
        seekHandler.post(() -> {
            int status = getStatus();
            // A task finding the decoder playing or released is dropped, and onFrameDone does not
            // run.
            if (status != 2 && status != 4) {
                Log.e(TAG, "showFrame: illegal status, status=" + status);
                return;
            }

            // Status stays 4 for the duration of the seek; isSeekPending and later tasks see it.
            setStatus(4);
            seekInternal(ts, clearAll);
            setStatus(2);
            if (onFrameDone != null) {
                onFrameDone.run();
            }
        });
    }

    /**
     * 由客户端提供OpenGL环境的SurfaceTexture，此下帧解码通知将回调在handler所属线程
     *
     * @param textureId 绘制纹理id
     * @param handler   回调时所在线程的handler
     */
    public void attachTexture(int textureId, Handler handler) {
        // Allowed only before or between playback (status 1 or 2). Failures are only printed.
        int status = getStatus();
        if (status == 1 || status == 2) {
            try {
                if (surfaceTexture != null) {
                    // Moves the SurfaceTexture from its placeholder texture to the caller's GL
                    // texture, whose context must be current on this thread.
                    surfaceTexture.detachFromGLContext();
                    surfaceTexture.attachToGLContext(textureId);
                    surfaceTexture.setOnFrameAvailableListener(frameListener, handler);
                    frameHandler = handler;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 从当前位置开始播放
     *
     * @param loop  是否循环播放
     * @param speed 小于0时不按时间等待，尽快解码
     * @return 是否正常开始了播放
     */
    public boolean startDecodeLoop(boolean loop, float speed) {
        // Params are written before decoding is set and the render thread is woken, so the pass
        // reads the new values; frameRate keeps its last value.
        if (getStatus() != 2) {
            Log.e(TAG, "startDecode: illegal status: " + status);
            return false;
        }
        params.fpsMode = false;
        params.loop = loop;
        params.speed = speed;
        decoding = true;
        notifyRenderLoop();
        return true;
    }

    /**
     * 从当前位置开始逐帧解码，每帧等待回调后继续
     *
     * @param frameRate 视频帧率
     * @param timeoutMs 等待帧回调的超时时间，毫秒
     * @return 是否正常开始了解码
     */
    public boolean startDecodeFps(int frameRate, long timeoutMs) {
        if (getStatus() != 2) {
            Log.e(TAG, "startDecode: illegal status: " + status);
            return false;
        }
        // No looping, and a negative speed removes pacing, so each frame waits only for
        // notifySeekWaiters or timeoutMs.
        params.fpsMode = true;
        params.loop = false;
        params.speed = -1.0f;
        params.timeoutMs = timeoutMs;
        params.frameRate = frameRate;
        decoding = true;
        notifyRenderLoop();
        return true;
    }

    /**
     * 停止播放
     */
    public void stopDecode() {
        int status = getStatus();
        // When playing, clearing decoding ends decodeLoop and the audio pass; renderLoop then
        // reports onStop.
        if (status == 3) {
            decoding = false;
            notifyDecodeWaiters();
        } else if (status != 2) {
            Log.e(TAG, "stopDecode: illegal status: " + status);
        }
    }

    /**
     * 当前播放进度
     *
     * @return 播放进度，微秒为单位
     */
    public long getCurrentTime() {
        return currentTime;
    }

    /**
     * 解码范围开始时间
     *
     * @return 开始时间，微秒为单位
     */
    public long getDecodeStart() {
        return params.rangeStart;
    }

    /**
     * 视频解码器状态
     *
     * @return 视频的状态
     */
    public synchronized int getStatus() {
        return status;
    }

    /**
     * 视频时长，微秒为单位
     *
     * @return 时长
     */
    public long getDuration() {
        // Reads the live source and returns 0 after release, while getPresentationTime returns the
        // duration cached at init.
        return source != null ? source.getDurationUs() : 0;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    /**
     * 数据源的宽度
     */
    public int getVideoWidth() {
        // -1 when no source is loaded.
        return source != null ? source.getWidth() : -1;
    }

    /**
     * 数据源的高度
     */
    public int getVideoHeight() {
        return source != null ? source.getHeight() : -1;
    }

    public long getPresentationTime() {
        return duration;
    }

    public int getFrameRate() {
        return source != null ? source.getFrameRate() : -1;
    }

    public int getBitrate() {
        return source != null ? source.getBitrate() : -1;
    }

    public int getSourceRotation() {
        return source != null ? source.getRotation() : 0;
    }

    public Size getVideoSize() {
        // 0x0 when no source is loaded.
        if (source != null) {
            return new Size(source.getWidth(), source.getHeight());
        }
        return new Size(0, 0);
    }

    public boolean hasAudio() {
        return hasAudioTrack();
    }

    /**
     * Callbacks arrive on the render, audio and seek threads and on the attachTexture handler.
     */
    public interface Listener {
        void onReady();

        /**
         * Returning false makes the audio thread retry the same buffer.
         */
        boolean onAudioFrame(byte[] bytes, long timeUs);

        void onFrame(SurfaceTexture surfaceTexture, long timeUs, long ptsUs);
        /**
         * @param updatedTs  seek target time
         * @param actualTs   decoder's current frame time
         * @param standardTs current position
         * @param start      decode range start
         * @param end        decode range end
         */
        void onProgress(long updatedTs, long actualTs, long standardTs, long duration, long start, long end);

        void onTick(long targetTime, long correctTime, long duration, long decodeStart, long decodeEnd);

        void onPlay();

        void onRestart();

        void onStop(long seekTo, long decodeTo, boolean wasDecoding);
    }

    /**
     * Written on caller threads by the start methods and setDecodeRange, and read by the render,
     * audio and seek threads.
     */
    private static class DecodeParams {
        public boolean fpsMode;
        public boolean loop; // 标志是否是循环解码，循环解码的意思是在解码到末尾后会重新至start开始解码
        public float speed; // 小于0时不按时间等待，尽快解码
        /**
         * Used only for pacing in decodeLoop; only startDecodeFps changes it.
         */
        public float frameRate = 30;
        public long timeoutMs = 1000; // 逐帧解码时等待帧回调的超时时间
        public long rangeStart = 0;
        public long rangeEnd = 0;
    }
}
