/*
 * Keeps a deduplicated list of crash and hang entries. The list is loaded once from a JSON file in
 * the app's files directory and rewritten in full after each report. Reports and queries are
 * queued on a one-thread executor, so they run one at a time in submission order, and the record
 * and save methods also share the instance lock. A repeat of an equal exception or ANR bumps one
 * entry's count and time and marks it unresolved again.
 */
package app.crash;

import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.prilaren.crash.bean.AnrLog;
import com.prilaren.crash.bean.CrashLog;
import com.prilaren.crash.bean.ExceptionLog;
import com.prilaren.utils.AppContext;
import com.prilaren.utils.FileUtils;
import com.prilaren.utils.JsonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CrashRecorder {

    /**
     * Entries with type 0 hold an exception and type 1 an ANR; entries are changed in place, not
     * removed.
     */
    private List<CrashLog> crashLogs;
    private ExecutorService executor = Executors.newFixedThreadPool(1);
    private static CrashRecorder instance;

    /**
     * Lazy singleton under the class lock; the first call reads the record file synchronously on
     * the calling thread.
     */
    public static synchronized CrashRecorder getInstance() {
        if (instance == null) {
            instance = new CrashRecorder();
        }
        return instance;
    }

    /**
     * Appends a new entry unless an ANR entry whose anr equalsObj the new one exists, then updates
     * that entry; two equal hangs leave one entry whose count was incremented twice.
     */
    private synchronized CrashLog recordAnr(String activity, StackTraceElement[] stackTraceElements) {

        AnrLog crashLog;
        crashLog = new AnrLog(activity, stackTraceElements);
        CrashLog exceptionHolder = null;

        // type 1 = ANR
        for (CrashLog holder : crashLogs) {
            if (holder.type == 1) {
                if (holder.anr != null && holder.anr.equalsObj(crashLog)) {
                    exceptionHolder = holder;
                    break;
                }
            }
        }
        if (exceptionHolder == null) {
            exceptionHolder = new CrashLog();
            exceptionHolder.anr = crashLog;
            crashLogs.add(exceptionHolder);
        }
        // Set even for a found entry, so a freshly created one carries type 1 and is matched by
        // this loop and by queryLogs later.
        exceptionHolder.type = 1;
        exceptionHolder.lastCrashTime = System.currentTimeMillis();
        exceptionHolder.crashCount++;
        // A recurrence reopens an entry previously marked resolved.
        exceptionHolder.resolved = false;
        return exceptionHolder;
    }

    private synchronized CrashLog recordException(Throwable exception) {

        ExceptionLog crashLog;
        StackTraceElement[] stackTraceElements = exception.getStackTrace();
        String name = exception.getClass().getCanonicalName();
        String message = exception.getMessage();
        // getCanonicalName returns null for anonymous and local classes, and messages are often
        // null; both become empty strings so ExceptionLog gets no nulls.
        if (name == null) {
            name = "";
        }
        if (message == null) {
            message = "";
        }
        crashLog = new ExceptionLog(name, message, stackTraceElements);
        CrashLog exceptionHolder = null;

        // type 0 = exception
        for (CrashLog holder : crashLogs) {
            if (holder.type == 0) {
                if (holder.exception != null && holder.exception.equalsObj(crashLog)) {
                    exceptionHolder = holder;
                    break;
                }
            }
        }
        if (exceptionHolder == null) {
            exceptionHolder = new CrashLog();
            exceptionHolder.exception = crashLog;
            crashLogs.add(exceptionHolder);
        }
        exceptionHolder.type = 0;
        exceptionHolder.lastCrashTime = System.currentTimeMillis();
        exceptionHolder.crashCount++;
        exceptionHolder.resolved = false;
        return exceptionHolder;
    }

    /**
     * A missing file, or any read or parse error, yields an empty list; after an error, the next
     * save replaces the file with that list.
     */
    private List<CrashLog> loadRecords() {
        List<CrashLog> crashLogList;
        try {
            // If AppContext.context is still null, getFilesDir throws and the catch yields the
            // empty list.
            File file = new File(AppContext.context.getFilesDir(), "debug_crash_record.json");
            if (file.exists()) {
                String jsonStr = FileUtils.readFile(file.getPath());
                crashLogList = JsonUtil.readValue(jsonStr, new TypeReference<LinkedList<CrashLog>>() {
                });
            } else {
                crashLogList = new LinkedList<>();
            }
        } catch (Exception e) {
            e.printStackTrace();
            crashLogList = new LinkedList<>();
        }
        return crashLogList;
    }

    private CrashRecorder() {
        crashLogs = loadRecords();
    }

    /**
     * Serializes the whole list each time; the shared lock keeps the record methods from changing
     * it mid-write. Returns false on any exception.
     */
    private synchronized boolean saveRecords() {
        boolean flag = false;
        try {
            if (crashLogs == null) {
                return true;
            }
            File file = new File(AppContext.context.getFilesDir(), "debug_crash_record.json");
            flag = FileUtils.writeFile(JsonUtil.writeValueAsString(crashLogs), file.getPath());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }
    /**
     * Queues a save behind any pending reports, so the write includes their results.
     */
    public void flush() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                boolean result = saveRecords();
                Log.i("CrashRecorder", "run: flush --> " + result);
            }
        });
    }

    // Newest crash first.
    private Comparator<CrashLog> crashComparator = new Comparator<CrashLog>() {
        @Override
        public int compare(CrashLog o1, CrashLog o2) {
            // Arguments are swapped for descending order: times 2000 and 1000 sort 2000 first.
            return Long.compare(o2.lastCrashTime, o1.lastCrashTime);
        }
    };

    /**
     * The lock covers only the submission; filtering runs later on the worker thread, after
     * earlier queued reports. The callback runs on that thread and gets a new list that shares the
     * live entries, which later reports may change.
     */
    public synchronized void queryLogs(final Callback<List<CrashLog>> callback, final boolean resolved, final boolean isException) {
       executor.execute(new Runnable() {
           @Override
           public void run() {
               List<CrashLog> records = null;
               if (crashLogs == null) {
                   records = new ArrayList<>(1);
               } else {
                   records = new ArrayList<>();
                   for (CrashLog holder : crashLogs) {
                       // isException true picks type 0 and false picks every other type; for
                       // example, resolved false with isException false gives unresolved ANRs.
                       if (holder.resolved == resolved && (holder.type == 0) == isException) {
                           records.add(holder);
                       }
                   }
                   Collections.sort(records, crashComparator);
               }
               if (callback != null) {
                   callback.onResult(records);
               }
           }
       });
    }

    /**
     * A null stack is dropped; a null activity is stored as an empty string, though the log line
     * still prints null.
     */
    public void reportAnr(String activity, StackTraceElement[] exception) {
        if (exception == null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                recordAnr(activity==null?"":activity, exception);

                boolean result = saveRecords();
                Log.i("CrashRecorder", "run: recordANR --> " + activity + "  write --> " + result);
            }
        });
    }

    /**
     * For a null throwable nothing is queued and the callback is not called; otherwise the
     * callback gets the save result on the worker thread.
     */
    public void reportCrash(Throwable exception, Callback<Boolean> callback) {
        if (exception == null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                recordException(exception);
                boolean result = saveRecords();
                Log.i("CrashRecorder", "run: recordCrash --> " + exception.getClass().getSimpleName() + "  write --> " + result);
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }
}
