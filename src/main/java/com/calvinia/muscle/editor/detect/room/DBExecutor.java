/*
 * Runs all database work on one background thread. execute queues a callback that receives the
 * shared PTDatabase, building it on first use, and close queues its release. Both go through the
 * same single-thread queue. As a result, the static database field is only touched on that thread,
 * tasks run in submission order, and any work queued after close builds a fresh database.
 */
package com.calvinia.muscle.editor.detect.room;

import com.calvinia.muscle.editor.detect.room.database.PTDatabase;
import com.calvinia.muscle.editor.util.DebugAssert;

import androidx.core.util.Consumer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 处理数据库增删改查操作，所以都是异步
 */
@SuppressWarnings({"Convert2Lambda", "TryFinallyCanBeTryWithResources"})
public class DBExecutor {
    // 使用单个任务的线程池，用于保证线程安全
    private final static ExecutorService dbService = Executors.newSingleThreadExecutor();

    private static PTDatabase database;

    public static void close() {
        dbService.execute(() -> {
            try {
                if (database != null) {
                    database.close();
                    database = null;
                }
            } catch (Throwable t) {
                DebugAssert.reportInDebug(t);
            }
        });
    }

    /**
     * 在数据库线程中执行操作，必要时先创建数据库
     */
    public static void execute(Consumer<PTDatabase> callback) {
        dbService.execute(() -> {
            try {
                if (database == null) {
                    database = PTDatabase.build();
                }
                // A null callback still causes the database to be built.
                if (null != callback) {
                    callback.accept(database);
                }
            } catch (Throwable t) {
                DebugAssert.reportInDebug(t);
            }
        });
    }
}
