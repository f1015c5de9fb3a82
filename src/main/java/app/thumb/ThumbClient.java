/*
 * Keeps the thumbnails of one media path for a requested time range and gap, and hands them to a
 * listener as they become available. The public update methods check the client is still usable,
 * record the request in rangeAndGap, cancel the previous Future and submit a new
 * UpdateTask.UpdateRunnable to the manager's executor. The inner AlignThumbRange holds one slot
 * per aligned gap, plus a TreeMap of key-frame thumbs keyed by real time. It reshapes the slots
 * for a new range, fills them from the record and memory caches or from the first extractor that
 * initialises, and posts lists of thumbs through manager.postNotify. Extraction stops early
 * through the braked flag, which is read under lock by checkBrake and by the callbacks' isStopped.
 */
package app.thumb;

import static app.thumb.Preconditions.debugLogging;
import static image.util.ObjectUtils.deepEquals;
import static image.util.ObjectUtils.hash;
import static java.util.Collections.singletonList;

import android.util.Log;

import app.thumb.cache.ThumbBitmapCache;
import app.video.keyframe.Extractor;
import app.media.bitmap.BitmapUtil;

import androidx.core.util.Supplier;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * 一个ThumbClient负责维护一个path的缩略图<br/>
 *
 * @see ThumbManager
 */
final public class ThumbClient {
    /**
     * Source of ids: each constructor call takes the current value and then increments it, so the
     * first client gets id 0.
     */
    private static int instanceCount = 0;
    final int id;
    private final String tag;
    /**
     * Zero-length array used only as a monitor; it guards every read of braked in checkBrake and
     * AbstractCallback.isStopped.
     */
    final int[] lock = new int[0];

    final ThumbManager manager;
    /**
     * Slot storage for this client, built once in the constructor; all extraction state lives
     * here.
     */
    final AlignThumbRange range;
    final Object path;
    boolean updating;
    /**
     * When true, checkBrake throws BrakeException and every extractor callback reports isStopped,
     * so a running extraction unwinds at its next check.
     */
    boolean braked;

    /**
     * 这些{@link Extractor}会被复用
     */
    final List<Supplier<Extractor>> extractors;
    /**
     * Part of every memory-cache key (path, thumbArea, time) and passed to Extractor.init, so
     * clients with different areas never share bitmaps; it also takes part in equals and hashCode.
     */
    final int thumbArea;
    private ThumbListener listener;
    /**
     * One-way flag set by abandon(); once true, checkUsable makes every later public call throw
     * IllegalStateException.
     */
    private boolean abandoned;

    /**
     * Future of the most recently submitted update; cancelPending interrupts it before a new one
     * is submitted, so at most one is tracked at a time.
     */
    Future pendingTask;

    /**
     * Last requested start, end and gap; because equals and hashCode read it, a client's hash
     * changes after each update.
     */
    final RangeAndGap rangeAndGap = new RangeAndGap();

    /**
     * Takes the next id and builds an empty range; the extractors list is stored as given, so the
     * caller's list is the one iterated on every extraction.
     */
    ThumbClient(ThumbManager manager, Object path, List<Supplier<Extractor>> extractors, int thumbArea) {
        id = instanceCount++;
        tag = "ThumbClient " + id;

        this.manager = manager;
        this.path = path;
        this.extractors = extractors;
        this.thumbArea = thumbArea;
        range = new AlignThumbRange();
    }

    /**
     * Leaves exact multiples unchanged, otherwise rounds up to the next multiple: time 1500, gap
     * 1000 gives alignDown(2500, 1000) = 2000, while time 2000 stays 2000.
     */
    private static long alignUp(long time, long gap) {
        return time % gap == 0L ? time : alignDown(time + gap, gap);
    }

    /**
     * Integer division truncates, so 2999 with gap 1000 gives 2000.
     */
    private static long alignDown(long time, long gap) {
        return time / gap * gap;
    }

    private void checkUsable() {
        if (abandoned) {
            throw new IllegalStateException(tag + " has been abandoned.");
        }
    }

    /**
     * Number of gap-sized slots from begin (rounded down) up to end, or 0 for an empty range.
     * Example: begin 1500, end 4200, gap 1000 gives alignBegin 1000 and ceil(3200 / 1000) = 4; in
     * reallocThumbArray both ends are already aligned, so the count is exactly (end - begin) /
     * gap.
     */
    private static int calcExpectedThumbCnt(long begin, long end, long gap) {
        if (end == begin) {
            return 0;
        }
        long alignBegin = alignDown(begin, gap);
        int expect = (int) Math.ceil((end - alignBegin) * 1.0 / gap);
        if (debugLogging) Log.e("ThumbClient", "calcExpectedThumbCnt: " + begin + " " + end + " " + gap + " " + expect);
        return expect;
    }

    /**
     * Shared guard for the public mutators: it fails first on an abandoned client, then applies
     * the manager's thread check.
     */
    private void beginUpdate() {
        checkUsable();
        manager.checkThread();
    }

    /**
     * Hands this client over to the manager to be abandoned.
     */
    public void release() {
        // Runs the same guards as an update, so releasing an already abandoned client throws
        // instead of reaching the manager twice.
        beginUpdate();
        manager.abandonClient(this);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (null == obj || getClass() != obj.getClass()) return false;

        ThumbClient client = (ThumbClient) obj;
        return thumbArea == client.thumbArea
                && deepEquals(path, client.path)
                && deepEquals(rangeAndGap, client.rangeAndGap);
    }

    @Override
    public int hashCode() {
        // Hashes the same three values equals compares, so the two stay consistent.
        return hash(path, thumbArea, rangeAndGap);
    }

    void cancelPending() {
        // cancel(true) may interrupt a task that is already running; the reference is cleared so a
        // second call does nothing.
        manager.checkThread();
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
    }

    void abandon() {
        // Never reset; checkUsable reads this flag.
        abandoned = true;
    }

    public Object getPath() {
        return path;
    }

    public ThumbListener getListener() {
        return listener;
    }

    /**
     * @see #updateWithExpectGap(long, long, long, long)
     */
    public void updateWithGap(long beginTime, long endTime, long gap) {
        // Uses the display gap as the expected extraction gap too.
        updateWithExpectGap(beginTime, endTime, gap, gap);
    }

    /**
     * 更新范围和间隔
     * <p>
     * 调用会取消所有之前的异步任务{@link #cancelPending()}<br/>
     *
     * @param s 开始
     * @param e 结束
     * @param g 间隔
     * @param eg 期望使用的间隔
     */
    public void updateWithExpectGap(long s, long e, long g, long eg) {
        // Runs as updateWithPriority with priority 0.
        updateWithPriority(s, e, g, eg, 0);
    }

    /**
     * @see #updateWithExpectGap(long, long, long, long)
     */
    public void updateWithPriority(long s, long e, long g, long eg, int priority) {
        // Guards run before argument validation, so an abandoned client throws
        // IllegalStateException even for bad arguments.
        beginUpdate();
        if (debugLogging) Log.e(tag, "update() called with: s = [" + s + "], e = [" + e + "], g = [" + g + "], expectExtractGap = [" + eg + "], priority = [" + priority + "]");
        // 至少提供一个长度为0的范围
        if (e < s || g <= 0 || eg <= 0) {
            throw new IllegalArgumentException("s->" + s + " e->" + e + " g->" + g + " eg->" + eg);
        }
        // The request is recorded before the task is submitted, so equals and hashCode reflect it
        // even if the task is cancelled later.
        rangeAndGap.set(s, e, g);
        // Cancelling before submitting keeps a single pending update; the new Future replaces the
        // old one in pendingTask.
        cancelPending();
        UpdateTask.UpdateRunnable task = new UpdateTask.UpdateRunnable(this, s, e, g, eg, priority);
        pendingTask = manager.executor.submit(task);
    }

    /**
     * set a listener to handle thumb availability
     */
    public void setListener(ThumbListener l) {
        beginUpdate();
        // Posted notifications call getListener() when they run, so a listener set here also
        // receives thumbs from notifications posted earlier but not yet run.
        this.listener = l;
    }

    /**
     * 刹车之后会抛出异常
     */
    void checkBrake(String reason) {
        // Called between extraction steps; the unchecked BrakeException unwinds through the
        // extractor, and doReuseExtractAndNotify's finally still releases the extractor.
        synchronized (lock) {
            if (braked) {
                throw new BrakeException(reason);
            }
        }
    }

    /**
     * 表示已踩刹车
     * @see ThumbClient#checkBrake(String)
     */
    static final class BrakeException extends RuntimeException {
        public BrakeException(String reason) {
            super(reason);
        }
    }

    @Override
    public String toString() {
        return "ThumbClient{" +
                "path='" + path + '\'' +
                ", thumbArea=" + thumbArea +
                ", rangeAndGap=" + rangeAndGap +
                '}';
    }

    // ========================================================================

    /**
     * 表示若干缩略图的范围
     */
    class AlignThumbRange {
        /**
         * 开始时间
         * 按照{@link #alignGap}向下对齐
         */
        long alignStart = 0L;
        /**
         * 结束时间
         * 按照{@link #alignGap}向上对齐
         */
        long alignEnd = 0L;
        /**
         * 间隔
         */
        long alignGap = ceilPow2Gap(TimeUnit.SECONDS.toMicros(1));
        /**
         * 缩略图时间顺序排列
         */
        final List<Thumb> alignThumbs = new LinkedList<>();
        /**
         * 关键帧时间顺序排列
         */
        final TreeMap<Long, Thumb> extractedByKey = new TreeMap<>();
        /**
         * 已经加载的缩略图数量
         */
        int alignThumbCnt = 0;

        /**
         * 仅提取关键帧的缩略图的信息
         */
        private final KeyCallback keyExtractCallback = new KeyCallback();
        /**
         * 提取缩略图的信息
         */
        private final ExtractCallback extractExtractCallback = new ExtractCallback();

        /**
         * Set by every tryCollectAndNotify call, even one that returns early, and cleared only
         * when accurate extraction is skipped. When accurate extraction is needed without a
         * key-first pass, it decides whether to run a key-frame pass or to re-notify the current
         * slots.
         */
        boolean dirty;

        /**
         * Returns the first loaded slot at or after time, or null. time is first clamped to
         * alignStart and mapped with alignedIndex, which rounds up. With alignStart 0 and gap
         * 1000, time 1500 starts at index 2, so the slot covering 1000..1999 is skipped. The brake
         * runs once for each unloaded slot passed over.
         */
        private Thumb thumbAt(long time, Runnable brake) {
            if (time >= alignEnd) {
                return null;
            }
            int size = alignThumbs.size();
            long clamped = Math.max(time, alignStart);
            int head = alignedIndex(clamped);
            if (head >= size) {
                return null;
            }
            Thumb head0 = alignThumbs.get(head);
            // Scans forward past unloaded slots; reaching the end of the list yields null rather
            // than an earlier loaded slot.
            while (!head0.isLoaded()) {
                if (brake != null) brake.run();
                if (++head >= size) {
                    return null;
                }
                head0 = alignThumbs.get(head);
            }
            return head0;
        }

        private Thumb peekThumb(long time)
        {
            int idx = floorIndex(time);
            return alignThumbs.get(idx);
        }

        private Thumb setThumb(long time, Thumb thumb) {
            // Replaces the slot containing time and returns the previous occupant;
            // updateRangeAndGap uses it to null out slots before compacting the list.
            int idx = floorIndex(time);
            return alignThumbs.set(idx, thumb);
        }

        /**
         * 向上对齐后的下标
         * e.g. alignStart = 0, alignGap = 400us
         * time = 0 ==> 0
         * time = 1~400 ==> 1
         * time = 401~800 ==> 2
         */
        private int alignedIndex(long time) {
            long aligned = alignUp(time, alignGap);
            return (int) ((aligned - alignStart) / alignGap);
        }

        private int floorIndex(long time) {
            // Rounds to the slot boundary in absolute time, which matches slot boundaries only
            // because alignStart is a multiple of alignGap. Example: alignStart 2000, gap 1000,
            // time 3999 gives (3000 - 2000) / 1000 = index 1.
            return (int) ((alignDown(time, alignGap) - alignStart) / alignGap);
        }

        /**
         * 尝试收集并通知新加载的缩略图
         */
        private void tryCollectAndNotify(long s, long e, long g, boolean forceNotify) {
            // Marked dirty before the early return, so even a call that posts nothing changes
            // doReuseExtractAndNotify's next choice.
            this.dirty = true;
            long t = System.currentTimeMillis();

            // Nothing to send for an empty range or when no slot is loaded; this path logs
            // unconditionally.
            if (e <= s || alignThumbCnt == 0) {
                Log.e(tag, "s:" + s + " e:" + e + " alignThumbCnt->" + alignThumbCnt);
                return;
            }

            List<Thumb> notifyThumbs = collectThumbs(s, e, g);

            // Debug check that collectThumbs returned thumbs with strictly increasing start times,
            // so the listener never sees a slot twice.
            Preconditions.checkTrue(()->{
                for (int i = 1, size = notifyThumbs.size(); i < size; i++) {
                    if (notifyThumbs.get(i).startTime <= notifyThumbs.get(i - 1).startTime) {
                        Log.e(tag, "tryCollectAndNotify: " + i);
                        return false;
                    }
                }
                return true;
            });

            // Each posted thumb gets one acquire on its entry; if postNotify returns false the
            // same references are released right away, so a rejected post does not leave them
            // held.
            for (Thumb thumb : notifyThumbs) {
                thumb.entryRef.acquire();
            }
            boolean posted = manager.postNotify(() -> {
                ThumbListener l = getListener();
                if (forceNotify) {
                    l.onAvailable(notifyThumbs);
                } else {
                    l.onAvailable(notifyThumbs);
                }
            });
            if (!posted) {
                releaseThumbs(notifyThumbs);
            }
            if (debugLogging) Log.e(tag, "tryCollectAndNotify: cost: " + (System.currentTimeMillis() - t));
        }

        /**
         * 从已经收集好的关键帧中收集一些缩略图
         */
        private void collectFromExtracted(long s, long e, long g) {
            // Walks from s rounded down to g toward e, taking at each step the first key thumb at
            // or after head. head then moves by at least g and past that frame's real time.
            // Example: keys {0, 5000, 12000}, s 0, e 10000, g 2000: take 0, head 2000; take 5000,
            // head 5001; take 12000, head 12001, stop. A frame past e can be included. With an
            // empty map the empty list is still posted.
            List<Thumb> extractedThumbs = new ArrayList<>();
            long head = alignDown(s, g);
            if (!extractedByKey.isEmpty()) {
                for (; head < e; ) {
                    Map.Entry<Long, Thumb> floorEntry = extractedByKey.ceilingEntry(head);
                    // No key at or after head means every key lies below it, so the last earlier
                    // key is taken once and the walk ends.
                    if (floorEntry == null) {
                        floorEntry = extractedByKey.floorEntry(head);
                        if (floorEntry == null) {
                            if (debugLogging) Log.e(tag, "collectFromExtractedForNotify: " + head + " " + extractedByKey);
                            // A non-empty map always has a floor entry when it has no ceiling
                            // entry, so this throw only marks a broken invariant.
                            throw new IllegalStateException("should not reach here!");
                        }
                        extractedThumbs.add(floorEntry.getValue());
                        break;
                    } else {
                        Thumb thumb0 = floorEntry.getValue();
                        extractedThumbs.add(thumb0);
                        head = Math.max(head + g, thumb0.realTime + 1);
                    }
                }
            }

            // Same reference handling as tryCollectAndNotify: acquire for the notification,
            // release again if the post is rejected.
            for (Thumb thumb : extractedThumbs) {
                thumb.entryRef.acquire();
            }

            boolean posted = manager.postNotify(() -> {
                manager.checkThread();
                getListener().onAvailable(extractedThumbs);
            });

            if (!posted) {
                releaseThumbs(extractedThumbs);
            }
        }

        /**
         * 尝试复用并收集未加载的缩略图
         */
        private List<Thumb> tryReuseAndCollectNeedToExtract() {
            // For each unloaded slot, looks up the recorded real frame time for (path, slot start)
            // and then the memory-cache entry for (path, thumbArea, realTime). A hit fills the
            // slot and raises alignThumbCnt; a miss or a missing record (Long.MIN_VALUE) adds the
            // slot to the returned list, which stays in slot order. An entry's tag is used only
            // when it is a Float, otherwise 0.
            long t = System.currentTimeMillis();
            ThumbManager manager = ThumbClient.this.manager;
            RecordCache recordCache = manager.recordCache;
            ThumbBitmapCache memoryCache = manager.memoryCache;
            List<Thumb> needExtracts = new ArrayList<>();
            int reuseFromPoolCnt = 0;
            for (Thumb thumb : alignThumbs) {
                if (!thumb.isLoaded()) {
                    long realTime = recordCache.getValue(path, thumb.startTime, Long.MIN_VALUE);
                    if (realTime != Long.MIN_VALUE) {
                        ThumbBitmapCache.Entry entry = memoryCache.fetch(path, thumbArea, realTime);
                        if (entry != null) {
                            float tag = 0;
                            if (entry.getTag() instanceof Float) {
                                tag = (float) entry.getTag();
                            }
                            thumb.setEntry(entry, realTime, tag);
                            alignThumbCnt++;
                            reuseFromPoolCnt++;
                            continue;
                        }
                    }
                    needExtracts.add(thumb);
                }
                // The brake is checked after every slot except reused ones, which leave the loop
                // body through continue.
                checkBrake("brake while get thumb from pool.");
            }

            if (debugLogging) Log.e(tag, "tryReuseAndCollectNeedToExtract: reuseFromPoolCnt->" + reuseFromPoolCnt + " needToExtract->" + needExtracts.size());
            if (debugLogging) Log.e(tag, "tryReuseAndCollectNeedToExtract: cost: " + (System.currentTimeMillis() - t));
            return needExtracts;
        }

        /**
         * 释放一些缩略图
         */
        private void releaseThumbs(List<Thumb> thumbs) {
            // Releases one reference per thumb, skipping thumbs that have no entry.
            for (Thumb thumb0 : thumbs) {
                ThumbBitmapCache.Entry entry = thumb0.entryRef;
                if (entry != null) {
                    entry.release();
                }
            }
        }

        /**
         * 根据$gap$得到以1000为基准的向上2的n次方对齐间隔<br/>
         * 即大于[gap/1000]的最小2的n次方
         */
        private long ceilPow2Gap(long g) {
            // Works in units of 1000: it counts right shifts down to 1, which gives floor(log2),
            // then returns 2^(pow+1) * 1000, a value strictly above g/1000 even when g/1000 is
            // already a power of two. Example: 1,000,000 gives 1000, pow 9, result 1,024,000 (the
            // initial alignGap); 4000 gives 8000. Inputs below 1000 give 1000.
            g = g / 1000;
            if (g < 1) {
                return 1000;
            }
            int pow = 0;
            while (g != 1) {
                g >>= 1;
                pow += 1;
            }
            g <<= (pow + 1);
            return g * 1000;
        }

        /**
         * 根据$gap$得到以1000为基准的向下2的n次方对齐间隔<br/>
         * 即[gap/1000] 2的n次方
         */
        private long floorPow2Gap(long g) {
            // Largest power of two not above g/1000, times 1000: 1,500,000 gives 1,024,000, and
            // 4000 stays 4000. Values of the form 2^n * 1000 map to themselves, which the gap
            // check in checkInvariants relies on; inputs below 1000 give 1000.
            g = g / 1000;
            if (g < 1) {
                return 1000;
            }
            int pow = 0;
            while (g != 1) {
                g >>= 1;
                pow += 1;
            }
            g <<= pow;
            return g * 1000;
        }

        /**
         * 检查约束
         */
        private void checkInvariants() {
            // Rules after any reshape: slots cover [alignStart, alignEnd) with exactly one per
            // alignGap, both ends on gap boundaries, and the gap of the form 2^n * 1000.
            Preconditions.checkTrue(() -> alignEnd >= alignStart && alignStart >= 0);
            Preconditions.checkTrue(() -> floorPow2Gap(alignGap) == alignGap);
            Preconditions.checkTrue(() -> alignDown(alignStart, alignGap) == alignStart);
            Preconditions.checkTrue(() -> alignUp(alignEnd, alignGap) == alignEnd);
            Preconditions.checkTrue(() -> (alignEnd - alignStart) % alignGap == 0);
            Preconditions.checkTrue(() -> alignThumbs.size() == (alignEnd - alignStart) / alignGap);
        }

        /**
         * 关键帧的平均间隔
         * @return {@link Long#MAX_VALUE} 如果没有关键帧
         */
        private long averageGap(long eg) {
            // Span from the first key to the last key plus eg, divided by the key count. Example:
            // keys {0, 2,000,000, 4,000,000} with eg 2,000,000 give 6,000,000 / 3 = 2,000,000.
            if (extractedByKey.isEmpty()) {
                return Long.MAX_VALUE;
            }
            Long firstKey = extractedByKey.firstKey();
            Long lastKey = extractedByKey.lastKey();
            Long lastKey2 = lastKey + eg;
            return (long) ((lastKey2 - firstKey) * 1.0 / (extractedByKey.size()));
        }

        /**
         * 收集范围内已经加载的缩略图
         */
        private List<Thumb> collectThumbs(long s, long e, long g) {
            // Steps through g-aligned positions and takes the next loaded slot from thumbAt at
            // each one. It then jumps to the later of s + g and startTime + endTime, the slot end
            // as also used in doExtractAccurate. Example: gap 1000, loaded slots at 0 and 3000, s
            // 0, e 4000: take 0, next 1000; thumbAt skips to 3000, next 4000, stop.
            List<Thumb> thumbs = new ArrayList<>();
            s = alignDown(s, g);
            e = alignUp(e, g);
            while (s < e) {
                Thumb thumb0 = thumbAt(s, () -> checkBrake("brake while collecting thumb 1."));
                if (thumb0 == null) {
                    break;
                }
                thumbs.add(thumb0);
                s = Math.max(s + g, thumb0.startTime + thumb0.endTime);
            }
            return thumbs;
        }

        /**
         * 填充可以显示的thumb
         */
        private boolean doExtractAccurate(Extractor extractor, List<Thumb> toExtract) {
            // An empty list returns false without touching the extractor. Otherwise one
            // extractFrames call covers every slot from the first pending start to the last
            // pending end at alignGap steps, including loaded slots in between, which onExtractKey
            // answers with true. Slots are filled through extractExtractCallback.
            long t1 = System.currentTimeMillis();
            if (toExtract.isEmpty()) {
                checkInvariants();
                return false;
            }
            Thumb f = toExtract.get(0);
            Thumb l = toExtract.get(toExtract.size() - 1);
            final long begin = f.startTime;
            final long end = l.startTime + l.endTime;

            Preconditions.checkTrue(() -> (end - begin) % alignGap == 0);
            List<Extractor.Result> feedback = new LinkedList<>();
            // Count before extraction, so the log can report how many slots this call filled.
            final int last = alignThumbCnt;

            long t2 = System.currentTimeMillis();
            extractor.extractFrames(feedback, begin, end, alignGap, 1, extractExtractCallback);
            if (debugLogging) Log.e(tag, "doExtractAccurate:" + id + " " + path + " extractCnt -> "
                    + (alignThumbCnt - last) + "----------------cur pool count -> " + manager.memoryCache.getHolderCount() + "---------cost time:" + (System.currentTimeMillis() - t2) + "----------------------------------------------");

            checkInvariants();
            checkBrake("brake while extracting accurate thumb.");
            return true;
        }

        /**
         * 仅提取关键帧
         */
        private int doExtractKeyAndNotifyFirst(Extractor extractor, long s, long e, long g, boolean needToCallback) {
            // Key frames flow into extractedByKey through keyExtractCallback. With needToCallback
            // true the earliest key thumb is posted as soon as the first batch arrives. Returns
            // how many key results the extractor placed in feedbackKey.
            long t = System.currentTimeMillis();
            List<Extractor.KeyResult> feedbackKey = new LinkedList<>();
            long t2 = System.currentTimeMillis();
            keyExtractCallback.setKeyOnly(s, e, g, needToCallback);
            extractor.extractKeyFrames(feedbackKey, s, e, g, 1, keyExtractCallback);
            if (debugLogging) Log.e(tag, "doExtractKeyAndNotifyFirst:" + id + " " + path + "---------cost time:" + (System.currentTimeMillis() - t2) + "----------------------------------------------");
            checkBrake("brake while extracting key thumb.");

            if (debugLogging) Log.e(tag, "doExtractKeyAndNotifyFirst: cost: " + (System.currentTimeMillis() - t));
            return feedbackKey.size();
        }

        /**
         * 在提取关键帧并尝试通知更新
         * 复用{@link ExtractorRef}
         *
         * @param needToGetKeyFirst 是否需要优先获取关键帧
         */
        private void doReuseExtractAndNotify(long s, long e, long g, long eg, boolean needToGetKeyFirst) {
            // Uses the first supplier whose extractor initialises with thumbArea; if none does, it
            // logs and returns without notifying. An optional key-frame pass runs first, then
            // accurate extraction runs only when the expected gap eg is below the extractor's
            // average key-frame gap. The chosen extractor is released in finally, also when
            // BrakeException unwinds.
            long t = System.currentTimeMillis();
            Extractor extractor = null;
            try  {

                for (Supplier<Extractor> thumbExtractor0 : extractors) {
                    Extractor init = thumbExtractor0.get();
                    if (init.init(thumbArea)) {
                        extractor = init;
                        break;
                    }
                }
                if (extractor == null) {
                    Log.e(tag, "doReuseExtractAndNotify: all thumbExtractor init failed.");
                    return;
                }

                boolean gotKeyFirst = false;
                if (needToGetKeyFirst) {
                    doExtractKeyAndNotifyFirst(extractor, s, e, g, true);
                    collectFromExtracted(s, e, g);
                    gotKeyFirst = true;
                }

                long avgKeyFrameGap = extractor.getAvgKeyFrameGap();
                // Example: eg 500,000 against an average key gap of 2,000,000 needs accurate
                // frames; eg 3,000,000 is served by key frames alone.
                boolean needToExtractAccurate = eg < avgKeyFrameGap;
                if (debugLogging) Log.e(tag, "doReuseExtractAndNotify: needToExtractAccurate " + "expectGap->" + eg + " avgKeyFrameGap->" + avgKeyFrameGap);
                if (needToExtractAccurate) {
                    if (debugLogging) Log.i(tag, "doReuseExtractAndNotify: expectExtractedGap->" + eg + " avgKeyFrameGap->" + avgKeyFrameGap);

                    // 尚未优先提取关键帧
                    if (!gotKeyFirst) {
                        // With no key thumbs yet, averageGap returns Long.MAX_VALUE, so a clean
                        // range always gets a key-frame pass first.
                        long averageGap = averageGap(avgKeyFrameGap);
                        if (!dirty && averageGap > avgKeyFrameGap) {
                            // The key pass steps by the expected gap eg, while collection steps by
                            // the display gap g.
                            doExtractKeyAndNotifyFirst(extractor, s, e, eg, false);
                            collectFromExtracted(s, e, g);
                        } else if (dirty) {
                            tryCollectAndNotify(s, e, g, false);
                        }
                    }

                    // Cache reuse runs before extraction so only slots missing from both caches
                    // reach the extractor; the final notify sends every loaded slot in range.
                    List<Thumb> toExtract = tryReuseAndCollectNeedToExtract();
                    doExtractAccurate(extractor, toExtract);
                    tryCollectAndNotify(s, e, g, true);
                } else {
                    // Key frames are enough here, so the range is marked clean for the next
                    // update.
                    dirty = false;
                    if (!gotKeyFirst) {
                        doExtractKeyAndNotifyFirst(extractor, s, e, eg, false);
                        collectFromExtracted(s, e, g);
                    }
                }

                checkInvariants();
                if (debugLogging) Log.e(tag, "doReuseExtractAndNotify: cost: " + (System.currentTimeMillis() - t));
            } finally {
                if (extractor != null) {
                    extractor.release();
                }
            }
        }

        private class KeyCallback extends AbstractCallback implements Extractor.KeyCallback {

            @Override
            public boolean extractKey(boolean hasEntry, long realTime) {

                if (hasEntry) {

                    if (extractedByKey.containsKey(realTime)) {
                        return true;
                    }

                    ThumbBitmapCache.Entry entry2 = manager.memoryCache.fetch(path, thumbArea, realTime);
                    if (entry2 != null) {
                        float thumbTag = 0;
                        if (entry2.getTag() instanceof Float)
                            thumbTag = (float) entry2.getTag();
                        Thumb thumb = new Thumb();
                        thumb.setEntry(entry2, realTime, thumbTag);
                        extractedByKey.put(realTime, thumb);

                        if (debugLogging) Log.e(tag, "ignore: extractKey reuse " + realTime);
                    }

                    hasEntry = entry2 != null;
                }

                return hasEntry;
            }

            /**
             * Under the pool lock it reuses any cached entry for (path, thumbArea, time) and
             * recycles the new bitmap when it is a different object; otherwise it adds the bitmap
             * with count 1 and its tag. The returned Thumb has Long.MIN_VALUE start and end, so it
             * does not stand for a slot.
             */
            private Thumb extractKeyThumb(Extractor.KeyResult ret) {
                ThumbBitmapCache pool = manager.memoryCache;
                ThumbBitmapCache.Entry entry;

                try {
                    pool.lockPool();
                    entry = pool.fetch(path, thumbArea, ret.time);

                    if (entry != null) {
                        if (entry.getValue() != ret.bitmap) {
                            BitmapUtil.recycleBitmap(ret.bitmap);
                            if (debugLogging)
                                Log.e(tag, "onAvailable: " + id + " " + path + " redundant extract "
                                        + ret.time);
                        }
                    } else {
                        entry = pool.addBitmap(path, thumbArea, ret.time, ret.bitmap, 1);
                        entry.setTag(ret.tag);
                    }

                } finally {
                    // Unlocking in finally keeps the pool usable if fetch or addBitmap throws.
                    pool.unlockPool();
                }

                Thumb thumb = new Thumb(Long.MIN_VALUE, Long.MIN_VALUE);
                thumb.setEntry(entry, ret.time, ret.tag);
                return thumb;
            }

            @Override
            public void onAvailable3(Extractor.KeyResult ret) {

                Thumb thumb = extractKeyThumb(ret);

                // Posts this single thumb with the usual acquire, then release-if-rejected
                // handling.
                List<Thumb> notified = singletonList(thumb);

                for (Thumb thumb0 : notified) {
                    thumb0.entryRef.acquire();
                }

                boolean posted = manager.postNotify(() -> {
                    getListener().onAvailable(notified);
                });

                if (!posted) {
                    releaseThumbs(notified);
                }

                // After the notification has taken its own reference through acquire, one release
                // is applied to the entry.
                thumb.entryRef.release();
            }

            boolean keyOnly = false;

            @Override
            public void onKeyAvailable(List<Extractor.KeyResult> results, int from, int size, boolean finished) {
                // Stores every result that has a bitmap under its real time; a repeated time
                // replaces the earlier Thumb in the map.
                Preconditions.checkTrue(() -> size > 0);
                for (int i = 0; i < size; i++) {
                    Extractor.KeyResult ret = results.get(from + i);
                    Preconditions.checkTrue(() -> ret != null);
                    if (ret.bitmap != null) {
                        Thumb thumb = extractKeyThumb(ret);

                        extractedByKey.put(thumb.realTime, thumb);
                    }
                }

                // Only the first unfinished batch (from 0) with keyOnly set posts the earliest
                // stored key thumb, giving an early image before extraction finishes.
                if (!finished && from == 0) {// first key
                    if (keyOnly) {
                        List<Thumb> notified = singletonList(extractedByKey.firstEntry().getValue());

                        for (Thumb thumb0 : notified) {
                            thumb0.entryRef.acquire();
                        }

                        boolean posted = manager.postNotify(() -> {
                            getListener().onAvailable(notified);
                        });

                        if (!posted) {
                            releaseThumbs(notified);
                        }
                    }
                }
            }

            @Override
            public boolean isStopped() {
                return super.isStopped();
            }

            @Override
            public boolean isKeyOnly() {
                // Always true; the keyOnly field instead controls the early single-thumb post in
                // onKeyAvailable.
                return true;
            }

            void setKeyOnly(long s, long e, long g, boolean keyOnly) {
                // Only the flag is stored; the range arguments are not kept.
                this.keyOnly = keyOnly;
            }
        }

        private class ExtractCallback extends AbstractCallback implements Extractor.ExtractCallback {

            @Override
            public boolean onExtractKey(long key, boolean hasKey, long value) {
                long t = System.currentTimeMillis();
                Thumb thumb0 = peekThumb(key);
                Preconditions.checkTrue(() -> thumb0 != null);
                if (thumb0.isLoaded()) {
                    return true;
                }
                if (hasKey) {
                    ThumbBitmapCache.Entry entry2 = manager.memoryCache.fetch(path, thumbArea, value);
                    if (entry2 != null) {
                        Object tag = entry2.getTag();
                        thumb0.setEntry(entry2, value, tag instanceof Float ? (float) tag : 0);
                        alignThumbCnt++;
                        // 放入提取记录
                        manager.recordCache.putIfAbsent(path, thumb0.startTime, thumb0.realTime);
                        return true;
                    }
                }
                return false;
            }

            /**
             * 新的通知添加到之前的通知后面
             */
            @Override
            public void onAvailable2(List<Extractor.Result> ret, int from, int size) {
                if (debugLogging)
                    Log.d(tag, "onAvailable() called with: from = [" + from + "], cnt = [" + size + "]" + " + ret = [" + ret + "]");

                long t = System.currentTimeMillis();
                ThumbBitmapCache pool = manager.memoryCache;
                for (int i = 0; i < size; i++) {
                    Extractor.Result ret0 = ret.get(from + i);
                    Preconditions.checkTrue(() -> ret0 != null);
                    Thumb thumb0 = peekThumb(ret0.position);
                    // A result without a bitmap is expected only for a slot already loaded, for
                    // example one answered true by onExtractKey.
                    if (ret0.bitmap == null) {
                        Preconditions.checkTrue(() -> thumb0.isLoaded());
                        continue;
                    }
                    ThumbBitmapCache.Entry entry;
                    try
                    {
                        // Same dedupe as extractKeyThumb: an existing cached entry wins and a
                        // different new bitmap is recycled.
                        pool.lockPool();
                        entry = pool.fetch(path, thumbArea, ret0.time);
                        if (entry != null) {
                            if (entry.getValue() != ret0.bitmap) {
                                BitmapUtil.recycleBitmap(ret0.bitmap);
                                if (debugLogging) Log.e(tag, "onAvailable: " + id + " " + path + " redundant extract " + ret0.position + " " + ret0.time);
                            }
                        } else {
                            entry = pool.addBitmap(path, thumbArea, ret0.time, ret0.bitmap, 1);
                            entry.setTag(ret0.tag);
                        }

                    }
                    finally
                    {
                        pool.unlockPool();
                    }

                    float tag = 0;
                    if (entry.getTag() instanceof Float) {
                        tag = (float) entry.getTag();
                    }
                    thumb0.setEntry(entry, ret0.time, tag);
                    alignThumbCnt++;
                    // 放入提取记录
                    manager.recordCache.putIfAbsent(path, thumb0.startTime, thumb0.realTime);
                }

                if (debugLogging) Log.e(tag, "onAvailable: cost: " + (System.currentTimeMillis() - t));
            }
        }

        private abstract class AbstractCallback implements Extractor.Callback {

            /**
             * Inherited by both callbacks and shadowing the outer tag, so their log lines carry
             * the callback's class name rather than the client id.
             */
            protected final String tag = getClass().getSimpleName();

            @Override
            public boolean isStopped() {
                // Reads braked under the same lock as checkBrake, so the extractor's polling and
                // the client's checks see the same brake.
                synchronized (lock) {
                    return braked;
                }
            }
        }

        /**
         * 清空已经存在的缩略图
         */
        synchronized void clearThumbs() {
            // Releases every loaded slot and every key thumb, then empties the key map and resets
            // alignThumbCnt. The slot list itself is left in place for reallocThumbArray to clear.
            // It synchronizes on this range, the same monitor as updateRangeAndGap.
            for (Thumb thumb : alignThumbs) {
                if (thumb.isLoaded()) {
                    thumb.entryRef.release();
                }
            }
            alignThumbCnt = 0;
            for (Map.Entry<Long, Thumb> entry : extractedByKey.entrySet()) {
                entry.getValue().entryRef.release();
            }
            extractedByKey.clear();
        }

        AlignThumbRange() {
            Comparator<Thumb> startEndComparable = (thumb0, thumb1) -> Long.compare(thumb0.realTime, thumb1.realTime);
        }

        private void reallocThumbArray() {
            // alignStart, alignEnd and alignGap must already hold the new values. Example: start
            // 2000, end 6000, gap 1000 gives four empty slots at 2000, 3000, 4000 and 5000, each
            // of length 1000.
            final long t = System.currentTimeMillis();
            clearThumbs();
            Preconditions.checkTrue(() -> (alignEnd - alignStart) % alignGap == 0);
            alignThumbs.clear();
            extractedByKey.clear();
            int expect = calcExpectedThumbCnt(alignStart, alignEnd, alignGap);
            for (int i = 0; i < expect; i++) {
                alignThumbs.add(new Thumb(alignStart + i * alignGap, alignGap));
            }
            if (debugLogging) Log.e(tag, "reallocThumbArray: cost: " + (System.currentTimeMillis() - t));
        }

        /**
         * Reshapes the slots for a new request and then extracts. The new gap is floorPow2Gap of
         * the expected gap and the range is aligned outward to it. An unchanged, fully loaded
         * range is only re-notified. A range without overlap is rebuilt with a key-frame pass
         * first. Otherwise overlapping slots on the new grid are kept and empty slots are filled
         * in around them.
         */
        synchronized void updateRangeAndGap(long nextStart, long nextEnd, long nextGap, long nextExpectGap) {

            if (nextStart < 0 || nextEnd < nextStart || nextGap <= 0 || nextExpectGap <= 0) {
                throw new IllegalArgumentException(nextStart + " " + nextEnd + " " + nextGap + " " + nextExpectGap);
            }
            long t = System.currentTimeMillis();

            long oldStart = alignStart;
            long oldEnd = alignEnd;
            long oldGap = alignGap;

            // Example: expected gap 1,500,000 gives 1,024,000; start 3,000,000 aligns down to
            // 2,048,000 and end 5,000,000 aligns up to 5,120,000.
            final long alignGap2 = floorPow2Gap(nextExpectGap);

            final long alignEnd2 = alignUp(nextEnd, alignGap2);
            final long alignBegin2 = alignDown(nextStart, alignGap2);

            // Negative when the old start lies before the new one, meaning leading slots must go.
            int move = Long.compare(oldStart, alignBegin2);

            // The shortcut also needs every slot loaded; any gap sends the call through full
            // extraction.
            if (move == 0 && oldEnd == alignEnd2 && oldGap == alignGap2
                    && alignThumbs.size() == alignThumbCnt) {
                if (debugLogging) Log.e(tag, "updateRangeAndGap: same " + alignStart + " " + alignEnd + " " + alignGap);
                checkInvariants();
                tryCollectAndNotify(nextStart, nextEnd, nextGap, true);
                return;
            }

            if (debugLogging) Log.e(tag, "updateRangeAndGap: " + "(" + oldStart + ", " + oldEnd + ", " + oldGap + ") " + "==>" + " (" + alignBegin2 + ", " + alignEnd2 + ", " + alignGap2 + ")");

            final int size0 = alignThumbs.size();

            // Half-open overlap test: ranges that only touch at a boundary count as disjoint.
            boolean intersect = alignBegin2 < oldEnd && alignEnd2 > oldStart;

            if (!intersect) {

                alignStart = alignBegin2;
                alignEnd = alignEnd2;
                alignGap = alignGap2;

                reallocThumbArray();
                if (debugLogging) Log.e(tag, "updateRangeAndGap: before doResuseExtractAndNotify " + (System.currentTimeMillis() - t));
                doReuseExtractAndNotify(nextStart, nextEnd, nextGap, nextExpectGap, true);

                return;
            }

            // alignStart and alignEnd still hold the old bounds here, so this drops and releases
            // the key thumbs that fall outside the old range.
            Iterator<Map.Entry<Long, Thumb>> iterator = extractedByKey.entrySet().iterator();
            while (iterator.hasNext()) {
                Thumb value = iterator.next().getValue();
                if (value.realTime < alignStart || value.realTime > alignEnd) {
                    value.entryRef.release();
                    iterator.remove();
                }
            }

            int idx = 0;
            long bind = Long.MIN_VALUE;

            // 更新后的开始时间在旧的开始时间之后
            if (move < 0) {
                long finalNextStart = alignBegin2;
                long finalOldStart = oldStart;

                long div = Math.min(oldGap, alignGap2);
                Preconditions.checkTrue(() -> (finalNextStart - finalOldStart) % div == 0);

                // 丢掉重叠部分之前的数据
                for (long key = oldStart; key < alignBegin2; ) {
                    // setThumb still indexes with the old start and gap, which is why the fields
                    // are reassigned only after the merge.
                    Thumb thumb0 = setThumb(key, null);
                    if (thumb0.isLoaded()) {
                        thumb0.entryRef.release();
                        alignThumbCnt--;
                    }
                    key += oldGap;
                }
            }
            // 更新后的结束时间在旧的结束时间之前
            if (alignEnd2 < oldEnd) {
                // 丢掉重叠部分之后的数据
                long finalNextEnd = alignEnd2;
                long finalOldEnd = oldEnd;

                long div = Math.min(oldGap, alignGap2);
                Preconditions.checkTrue(() -> (finalOldEnd - finalNextEnd) % div == 0);

                // Walks backward from the last old slot to the new end, releasing trailing slots
                // that hold an entry.
                for (long key = oldEnd - oldGap; key >= alignEnd2; ) {
                    Thumb thumb0 = setThumb(key, null);
                    if (thumb0.entryRef != null) {
                        thumb0.entryRef.release();
                        alignThumbCnt--;
                    }
                    key -= oldGap;
                }
            }

            // Only slots starting on a multiple of the new gap survive. Growing from 1,024,000 to
            // 2,048,000 drops the slot at 1,024,000 and keeps the one at 2,048,000. When the gap
            // shrinks, both gaps are powers of two times 1000, so every old start stays a multiple
            // and nothing is dropped.
            if (oldGap != alignGap2) {
                int oldSize = alignThumbs.size();
                for (int i = 0; i < oldSize; i++) {
                    Thumb thumb = alignThumbs.get(i);
                    if (thumb != null) {
                        if (thumb.startTime % alignGap2 != 0) {
                            alignThumbs.set(i, null);
                            if (thumb.isLoaded()) {
                                thumb.entryRef.release();
                                alignThumbCnt--;
                            }
                        }
                    }
                }
            }

            // Compacts out the nulled slots; the survivors stay in increasing start order, which
            // the merge below needs.
            for (Iterator<Thumb> iterator1 = alignThumbs.iterator(); iterator1.hasNext(); ) {
                Thumb thumb = iterator1.next();
                if (thumb == null) {
                    iterator1.remove();
                }
            }

            // 没有重叠，需要重新计算
            if (alignThumbs.isEmpty()) {

                alignStart = alignBegin2;
                alignEnd = alignEnd2;
                alignGap = alignGap2;

                reallocThumbArray();
                if (debugLogging) Log.e(tag, "updateRangeAndGap: before doResuseExtractAndNotify " + (System.currentTimeMillis() - t));
                doReuseExtractAndNotify(nextStart, nextEnd, nextGap, nextExpectGap, true);

                return;
            }

            // Merges survivors into the new grid: empty slots are inserted before each survivor
            // until key reaches its start, and the survivor takes the new length. Example: gap
            // 1000, range [0, 5000), survivors 2000 and 3000: insert 0 and 1000, keep 2000 and
            // 3000, then bind is 4000 and the tail adds 4000.
            Thumb thumb = alignThumbs.get(idx);

            for (long key = alignBegin2; key < alignEnd2; ) {
                while (key < thumb.startTime) {
                    alignThumbs.add(idx++, new Thumb(key, alignGap2));
                    key += alignGap2;
                }

                thumb.setEndTime(alignGap2);
                key += alignGap2;

                if (++idx < alignThumbs.size()) {
                    thumb = alignThumbs.get(idx);
                } else {
                    // Survivors are used up; bind records the next start so the loop below can
                    // append the remaining empty slots.
                    bind = key;
                    break;
                }
            }

            if (bind != Long.MIN_VALUE) {
                for (long key = bind; key < alignEnd2; ) {
                    alignThumbs.add(alignThumbs.size(), new Thumb(key, alignGap2));
                    key += alignGap2;
                }
            }

            // Assigned only now, because setThumb and floorIndex above had to index the list with
            // the old values.
            alignStart = alignBegin2;
            alignEnd = alignEnd2;
            alignGap = alignGap2;

            if (debugLogging) Log.e(tag, "updateRangeAndGap: before doResuseExtractAndNotify " + (System.currentTimeMillis() - t));

            // No key-first pass here, since kept slots may already hold thumbs to show.
            doReuseExtractAndNotify(nextStart, nextEnd, nextGap, nextExpectGap, false);

        }

        @Override
        public String toString() {
            return "AlignThumbRange{" +
                    "alignStart=" + alignStart +
                    ", alignEnd=" + alignEnd +
                    ", alignGap=" + alignGap +
                    ", alignThumbs=" + alignThumbs +
                    ", alignThumbCnt=" + alignThumbCnt +
                    '}';
        }
    }

    /**
     * Receives every posted list: a single early key thumb, a set of key-frame thumbs, or loaded
     * slots in increasing start order. Each thumb's entry was acquired before the post.
     */
    public interface ThumbListener {
        void onAvailable(List<Thumb> thumbs);
    }

}
