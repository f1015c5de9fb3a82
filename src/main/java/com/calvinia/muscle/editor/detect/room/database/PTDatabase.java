/*
 * Declares the Room database that holds the face, body and human-segment tables in the file named
 * by `DB_NAME`. `build` opens it with the application context. Before each build, `tryReset`
 * compares a reset id stored in MMKV with `RESET_ID` and deletes the database file when they
 * differ, so the next open recreates empty tables.
 */
package com.calvinia.muscle.editor.detect.room.database;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.calvinia.muscle.editor.App;
import com.calvinia.muscle.editor.detect.room.dao.BodyDao;
import com.calvinia.muscle.editor.detect.room.dao.FaceDao;
import com.calvinia.muscle.editor.detect.room.dao.HumanSegmentDao;
import com.calvinia.muscle.editor.util.DebugAssert;
import com.tencent.mmkv.MMKV;

public abstract class PTDatabase extends RoomDatabase {
    static final String DB_NAME = "prettyo";
    /**
     * Starts at 0. A value different from the stored one makes the next `build` wipe the database
     * once.
     */
    static int RESET_ID;

    public static PTDatabase build() {
        tryReset();

        return Room
            .databaseBuilder(App.appContext, PTDatabase.class, DB_NAME)
            .build();
    }

    public static void delete() {
        App.appContext.deleteDatabase(DB_NAME);
    }

    // Deletes the database file once whenever the stored reset id differs from RESET_ID.
    private static void tryReset() {
        try {
            final MMKV mmkv = MMKV.mmkvWithID("PTDatabase");
            if(mmkv != null) {
                // When no id is stored yet, 0 is returned. With `RESET_ID` at 0, a first run
                // therefore deletes nothing.
                final int old_id = mmkv.decodeInt("RESET_ID", 0);
                if(old_id != RESET_ID) {
                    delete();

                    // The new id is saved only after the delete, so later builds with the same
                    // `RESET_ID` keep the data.
                    mmkv.encode("RESET_ID", RESET_ID);
                }
            }
        }
        catch(Throwable t) {
            // Any failure, including an MMKV error, is reported and swallowed, so `build` still
            // opens whatever database file exists.
            DebugAssert.reportInDebug(t);
        }
    }

    public abstract FaceDao faceDao();
    public abstract BodyDao bodyDao();
    public abstract HumanSegmentDao humanSegmentDao();
}
