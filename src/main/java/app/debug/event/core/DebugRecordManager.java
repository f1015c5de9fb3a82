/*
 * Keeps an on-device debug log of analytics events, grouped by app version, and saves it as two
 * JSON files in the app's files directory. start() loads both lists and creates a one-thread
 * executor. From then on, recording, querying, activating and flushing all queue tasks on that
 * executor, so the shared lists are changed from one worker thread in the order the tasks were
 * submitted. recordEvent adds an event to its version's record and, while recording is on, to a
 * time-stamped event log. It also broadcasts the event name to a floating display and auto-saves
 * once ten seconds have passed since the last auto-save. Query methods deliver their results
 * through a Callback, which runs on the worker thread.
 */
package app.debug.event.core;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.prilaren.googleanalysis.debug.bean.EventRecord;
import com.prilaren.googleanalysis.debug.bean.VersionEvent;
import com.prilaren.googleanalysis.debug.bean.VersionRecord;
import com.prilaren.utils.AppContext;
import com.prilaren.utils.FileUtils;
import com.prilaren.utils.JsonUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DebugRecordManager {

    private static final String TAG = "b";

    /**
     * This flag gates only appendEventRecord, so version records keep growing while it is false.
     */
    private volatile boolean recording = false;

    /**
     * Set at the end of start(). The record and version-event methods return early while it is
     * false, because the lists and the executor are still null then.
     */
    private volatile boolean started = false;

    /**
     * When false, sendFloatDisplay drops every broadcast.
     */
    private volatile boolean floatEnabled = false;

    /**
     * Holds the event names already logged since start(). markSeen uses it so that an event
     * without an active version/event pair is logged once. Only the keys matter; every stored
     * value is true.
     */
    private Map<String, Boolean> seenKeys;

    /**
     * A time-ordered log with the oldest entry first. Entries are appended on the worker thread
     * and saved to debug_event_record.json.
     */
    private List<EventRecord> eventRecords;

    /**
     * Holds one record per version string, each with its events, and is saved to
     * debug_version_record.json. It stays in load and insert order until getVersionRecords sorts
     * it in place.
     */
    private List<VersionRecord> versionRecords;

    /**
     * Holds the active version/event pairs. A matching event is logged on every occurrence rather
     * than once. This list is not saved, and start() creates it empty.
     */
    private List<VersionEvent> versionEvents;

    /**
     * The time of the last auto-save in milliseconds. It starts at 0, so the first shouldFlush
     * call returns true.
     */
    private long lastFlushTime;

    /**
     * A single-thread pool, so tasks run one at a time in submission order. This ordering is what
     * lets flush() queued inside a task run after that task finishes.
     */
    private ExecutorService executor;

    // compares the digits of the version strings, higher first; unparsable versions sort last
    private Comparator<VersionRecord> versionComparator = new Comparator<VersionRecord>() {

        // Keeps only the digits, so "v1.2.3" gives 123 and "1.02" gives 102. A null version, a
        // string with no digits, or more digits than an int can hold all end in the caught
        // exception and leave -1.
        private int parseVersion(String version) {
            int value = -1;
            try {
                value = Integer.parseInt(version.replaceAll("[^\\d]", ""));
            } catch (Exception ignore) {
            }
            return value;
        }

        @Override
        public int compare(VersionRecord o1, VersionRecord o2) {
            int i1 = parseVersion(o1.version);
            int i2 = parseVersion(o2.version);
            // A negative o1 always places o1 after o2, whatever o2 holds.
            if (i1 < 0) {
                return 1;
            }
            if (i2 < 0) {
                return -1;
            }
            // The decimal digits are compared left to right, not as numbers. For example, 1.10.0
            // (1100) against 1.9.2 (192) first differs at the second digit, where '9' beats '1',
            // so 1.9.2 sorts first. When one digit string is a prefix of the other, the longer one
            // sorts first, so "2.0" (20) comes before "2" (2).
            char[] v1Chars = String.valueOf(i1).toCharArray();
            char[] v2Chars = String.valueOf(i2).toCharArray();
            int min = v1Chars.length;
            if (v2Chars.length < min) {
                min = v2Chars.length;
            }
            for (int i = 0; i < min; i++) {
                if (v2Chars[i] - v1Chars[i] == 0) {
                    continue;
                }
                return v2Chars[i] - v1Chars[i];
            }
            return v2Chars.length - v1Chars.length;
        }
    };

    private DebugRecordManager() {
    }

    /**
     * The holder class is initialised on the first getInstance call, and JVM class initialisation
     * guarantees that exactly one instance is built.
     */
    private static final class InstanceHolder {
        public static DebugRecordManager INSTANCE = new DebugRecordManager();
    }

    public static DebugRecordManager getInstance() {
        return DebugRecordManager.InstanceHolder.INSTANCE;
    }

    /**
     * Calling this again returns at once. Both files are read synchronously on the calling thread,
     * before the executor exists.
     */
    public synchronized void start() {
        if (started) {
            return;
        }
        versionRecords = loadVersionRecords();
        eventRecords = loadEventRecords();
        seenKeys = new LinkedHashMap<>();
        versionEvents = new LinkedList<>();
        executor = Executors.newFixedThreadPool(1);
        started = true;
    }

    /**
     * A missing file or any read or parse error yields an empty list. A corrupt file's contents
     * are therefore lost and overwritten at the next save.
     */
    private List<EventRecord> loadEventRecords() {
        try {
            File file = new File(AppContext.context.getFilesDir(), "debug_event_record.json");
            if (!file.exists()) {
                return new LinkedList<>();
            }
            String json = FileUtils.readFile(file.getPath());
            return JsonUtil.fromJson(json, new TypeReference<LinkedList<EventRecord>>() {
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new LinkedList<>();
    }

    private List<VersionRecord> loadVersionRecords() {
        try {
            File file = new File(AppContext.context.getFilesDir(), "debug_version_record.json");
            if (!file.exists()) {
                return new LinkedList<>();
            }
            String json = FileUtils.readFile(file.getPath());
            return JsonUtil.fromJson(json, new TypeReference<LinkedList<VersionRecord>>() {
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new LinkedList<>();
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean isFloatEnabled() {
        return floatEnabled;
    }

    public void setRecording(boolean enable) {
        this.recording = enable;
    }

    /**
     * Files the event under the fixed label "old_version", which then becomes a VersionRecord like
     * any other version.
     */
    public void recordOldVersionEvent(String event) {
        appendVersionRecord(event, "old_version");
        appendEventRecord(event, "old_version");
    }

    /**
     * The version record is updated even while recording is off, but the event log is updated only
     * while it is on. Each call queues its own task, with the version task queued first.
     */
    public void recordEvent(String event, String version) {
        appendVersionRecord(event, version);
        appendEventRecord(event, version);
    }

    /**
     * The empty display is sent before the flag drops, because sendFloatDisplay ignores every call
     * once floatEnabled is false.
     */
    public void setFloatEnabled(boolean enabled) {
        if (!enabled) {
            sendFloatDisplay("");
        }
        this.floatEnabled = enabled;
    }

    /**
     * The equalsObj duplicate check runs inside the task, so it sees the effect of every add or
     * remove queued earlier.
     */
    public synchronized void addVersionEvent(VersionEvent event) {
        if (event == null) {
            return;
        }
        if (!started) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                boolean shouldAdd = true;
                for (VersionEvent e : versionEvents) {
                    if (e.equalsObj(event)) {
                        shouldAdd = false;
                        break;
                    }
                }
                if (shouldAdd) {
                    versionEvents.add(event);
                }
            }
        });
    }

    /**
     * Each element goes through addVersionEvent, which queues its own task. Those adds therefore
     * run after this task and after anything else queued in the meantime.
     */
    public synchronized void addVersionEvents(final List<VersionEvent> events) {
        if (events == null) {
            return;
        }
        if (!started) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (VersionEvent event : events) {
                    addVersionEvent(event);
                }
            }
        });
    }

    /**
     * Stops after removing the first event that matches by equalsObj.
     */
    public synchronized void removeVersionEvent(VersionEvent event) {
        if (event == null) {
            return;
        }
        if (!started) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Iterator<VersionEvent> iterator = versionEvents.iterator();
                while (iterator.hasNext()) {
                    VersionEvent e = iterator.next();
                    if (event.equalsObj(e)) {
                        iterator.remove();
                        break;
                    }
                }
            }
        });
    }

    /**
     * Unlike removeVersionEvent, this removes every event whose version equals the argument; an
     * event with a null version never matches.
     */
    public synchronized void removeVersionEventsByVersion(final String version) {
        if (version == null) {
            return;
        }
        if (!started) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Iterator<VersionEvent> iterator = versionEvents.iterator();
                while (iterator.hasNext()) {
                    VersionEvent e = iterator.next();
                    if (version.equals(e.version)) {
                        iterator.remove();
                    }
                }
            }
        });

    }

    /**
     * eventRecords stays null until start(), so this check also guarantees that the executor
     * exists. The task clears memory, then queues a flush that writes the empty list and clears
     * the floating display.
     */
    public void clearEventRecords() {
        if (eventRecords == null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                eventRecords.clear();
                flush();
                sendFloatDisplay("");
            }
        });
    }

    /**
     * Writes the versions file first, then the events file, and logs each result. When called from
     * inside a worker task, the save runs only after that task returns.
     */
    public void flush() {
        if (executor == null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                boolean success = saveVersionRecords();
                Log.e(TAG, "run: flush version record --> " + success);

                success = saveEventRecords();
                Log.e(TAG, "run: flush event record --> " + success);
            }
        });
    }

    /**
     * The callback receives a reversed copy, newest entry first, so later appends do not change
     * the list it holds. Before start() the callback is never called.
     */
    public void getEventRecords(Callback<List<EventRecord>> callback) {
        if (executor == null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                List<EventRecord> list;
                if (eventRecords != null) {
                    list = new ArrayList<>(eventRecords);
                    Collections.reverse(list);
                } else {
                    list = new ArrayList<>(1);
                }
                if (callback != null) {
                    callback.onResult(list);
                }
            }
        });
    }

    /**
     * Sorts the shared list in place and passes that same list to the callback. The new order
     * therefore persists into the next save and decides which record activateFirstVersion picks.
     */
    public void getVersionRecords(Callback<List<VersionRecord>> callback) {
        if (executor == null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (versionRecords != null) {
                    Collections.sort(versionRecords, versionComparator);
                }
                if (callback != null) {
                    callback.onResult(versionRecords);
                }
            }
        });
    }

    /**
     * Matching is a case-sensitive substring test. For example, keyword "pay" matches
     * "payment_done" but not "Pay". Each version with at least one match gets a fresh
     * VersionRecord holding just the matching events. A null or empty keyword passes back the
     * whole stored list unsorted.
     */
    public void searchEvents(String keyword, Callback<List<VersionRecord>> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (versionRecords == null || TextUtils.isEmpty(keyword)) {
                    if (callback != null) {
                        callback.onResult(versionRecords);
                    }
                    return;
                }
                List<VersionRecord> results = new ArrayList<>();
                for (VersionRecord versionRecord : versionRecords) {
                    if (versionRecord.eventList == null) {
                        continue;
                    }
                    VersionRecord matchedVersion = null;
                    for (VersionEvent versionEvent : versionRecord.eventList) {
                        if (TextUtils.isEmpty(versionEvent.event)) {
                            continue;
                        }
                        if (versionEvent.event.contains(keyword)) {
                            if (matchedVersion == null) {
                                matchedVersion = new VersionRecord();
                                matchedVersion.version = versionRecord.version;
                                results.add(matchedVersion);
                            }
                            matchedVersion.addEvent(versionEvent);
                        }
                    }
                }
                Collections.sort(results, versionComparator);
                if (callback != null) {
                    callback.onResult(results);
                }
            }
        });
    }

    /**
     * Records appear once for each time their version is listed, so a duplicated version string
     * yields duplicate records. Empty version strings match nothing. A null or empty versions list
     * returns the stored list unsorted.
     */
    public void getVersionRecordsByVersions(List<String> versions, Callback<List<VersionRecord>> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (versionRecords == null || versions == null || versions.size() == 0) {
                    if (callback != null) {
                        callback.onResult(versionRecords);
                    }
                    return;
                }
                List<VersionRecord> results = new ArrayList<>();
                for (String version : versions) {
                    for (VersionRecord versionRecord : versionRecords) {
                        if (!TextUtils.isEmpty(version) && version.equals(versionRecord.version)) {
                            results.add(versionRecord);
                        }
                    }
                }
                Collections.sort(results, versionComparator);
                if (callback != null) {
                    callback.onResult(results);
                }
            }
        });
    }

    /**
     * "First" means index 0 in the list's current order, which is the highest version only after
     * getVersionRecords has sorted it. The callback is held weakly, so the queued task does not
     * keep it alive. When it is still reachable, it receives true on both branches.
     */
    public void activateFirstVersion(Callback callback) {
        if (executor == null) {
            return;
        }
        WeakReference<Callback> callbackWeakReference = new WeakReference<>(callback);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (versionRecords == null || versionRecords.size() <= 0 || versionRecords.get(0).eventList == null) {
                    if (callbackWeakReference != null && callbackWeakReference.get() != null) {
                        callbackWeakReference.get().onResult(true);
                    }
                } else {
                    versionRecords.get(0).activeEvents(true);
                    // getInstance() returns this same object, and the call queues a further task
                    // that adds each of the record's events to the active list.
                    DebugRecordManager.getInstance().addVersionEvents(versionRecords.get(0).eventList);
                    if (callbackWeakReference != null && callbackWeakReference.get() != null) {
                        callbackWeakReference.get().onResult(true);
                    }
                }
            }
        });
    }

    /**
     * Marks the events inactive in every stored record. The versionEvents list is not changed
     * here.
     */
    public void deactivateAllEvents(Callback callback) {
        if (executor == null) {
            return;
        }
        WeakReference<Callback> callbackWeakReference = new WeakReference<>(callback);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (versionRecords != null) {
                    for (VersionRecord versionRecord : versionRecords) {
                        versionRecord.activeEvents(false);
                    }
                }
                if (callbackWeakReference != null && callbackWeakReference.get() != null) {
                    callbackWeakReference.get().onResult(true);
                }
            }
        });
    }

    /**
     * Both arguments must be non-null, which appendEventRecord checks before queueing its task.
     */
    private synchronized boolean hasVersionEvent(String version, String event) {
        for (VersionEvent e : versionEvents) {
            if (version.equals(e.version) && event.equals(e.event)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called on the worker thread by both append methods. For example, with the last save at 1000
     * ms, a call at 11000 returns false because the difference is exactly 10000, while a call at
     * 11001 returns true.
     */
    private boolean shouldFlush() {
        long current = System.currentTimeMillis();
        if (current - lastFlushTime > 10 * 1000) {
            lastFlushTime = current;
            return true;
        }
        return false;
    }

    // returns true if the event was seen before, otherwise marks it as seen
    private synchronized boolean markSeen(String eventName) {
        // Before start() the map is null, so every name counts as unseen.
        if (seenKeys == null) {
            return false;
        }
        Boolean result = seenKeys.get(eventName);
        if (result != null) {
            return true;
        }
        seenKeys.put(eventName, true);
        return false;
    }

    /**
     * Sends an implicit broadcast with the action string and a "display" extra; an empty string is
     * used to clear the display.
     */
    private void sendFloatDisplay(String display) {
        if (!floatEnabled) {
            return;
        }
        if (AppContext.context == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction("action_float_service_op");
        intent.putExtra("display", display);
        AppContext.context.sendBroadcast(intent);
    }

    /**
     * A null list counts as success because there is nothing to write. Exceptions are printed and
     * reported as false, and flush only logs that result.
     */
    private boolean saveEventRecords() {
        try {
            if (eventRecords == null) {
                return true;
            }
            File file = new File(AppContext.context.getFilesDir(), "debug_event_record.json");
            FileUtils.writeFile(JsonUtil.toJson(eventRecords), file.getPath());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean saveVersionRecords() {
        try {
            if (versionRecords == null) {
                return true;
            }
            File file = new File(AppContext.context.getFilesDir(), "debug_version_record.json");
            FileUtils.writeFile(JsonUtil.toJson(versionRecords), file.getPath());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The checks run on the calling thread and the logging runs on the worker thread.
     */
    private void appendEventRecord(final String event, final String version) {
        if (!started) {
            return;
        }
        if (!recording) {
            return;
        }
        if (TextUtils.isEmpty(version) || TextUtils.isEmpty(event)) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                boolean shouldAdd = true;
                // An active version/event pair is logged every time. Otherwise only the first
                // occurrence of the name is kept. For example, an inactive "login" under "2.1" is
                // logged and marked on its first call. A second "login" under any version is then
                // dropped unless its pair is active.
                if (hasVersionEvent(version, event)) {
                    shouldAdd = false;
                }
                if (shouldAdd) {
                    // markSeen keys on the event name alone, so the same name under a different
                    // version still counts as seen.
                    if (markSeen(event)) {
                        return;
                    }
                }
                EventRecord eventRecord = new EventRecord();
                eventRecord.event = event;
                eventRecord.version = version;
                eventRecord.recordTime = System.currentTimeMillis();
                eventRecords.add(eventRecord);
                sendFloatDisplay(event);
                // flush() queues the save behind this task instead of writing inline.
                if (shouldFlush()) {
                    flush();
                }
                Log.e(TAG, "run: event record --> " + event + " " + version);
            }
        });
    }

    private void appendVersionRecord(final String event, final String version) {
        if (!started) {
            return;
        }
        if (TextUtils.isEmpty(version) || TextUtils.isEmpty(event)) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker, so the lookup and the possible append cannot interleave with
                // other tasks that change the list.
                findOrCreateVersion(version).addEvent(event);
                if (shouldFlush()) {
                    flush();
                }
                Log.e(TAG, "run: version record --> " + event + " " + version);
            }
        });
    }

    /**
     * A linear scan. New versions are appended at the end, and records with an empty version never
     * match.
     */
    private VersionRecord findOrCreateVersion(String version) {
        for (VersionRecord record : versionRecords) {
            if (!TextUtils.isEmpty(record.version) && record.version.equals(version)) {
                return record;
            }
        }
        VersionRecord versionRecord = new VersionRecord();
        versionRecord.version = version;
        versionRecords.add(versionRecord);
        return versionRecord;
    }

}
