/*
 * Serves the media content authority from one in-memory SQLite table, so album code can read real
 * files in tests. A test calls install(), which aligns external storage first and then builds and
 * registers the provider. addImage and addVideo write files under DCIM/{folder} and list each one
 * through the application's content resolver, which lands back in this provider's insert. The
 * Scanner shadow lists files written during a test the same way. Query, insert, update and delete
 * ignore the URI and all work on the one files table.
 */
package com.prilaren.album;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;

/** The "media" provider as the album reads it: one files table in SQLite, rows added by the tests for files on disk. */
public class FakeMediaStore extends ContentProvider {

    /**
     * Opened in onCreate and kept for the provider's life; each install builds a new provider, so
     * each install starts with an empty table.
     */
    private SQLiteDatabase db;

    public static FakeMediaStore install() {
        alignStorage();
        return Robolectric.buildContentProvider(FakeMediaStore.class).create(MediaStore.AUTHORITY).get();
    }

    /**
     * Public directories lie under external storage, as on a device; FileProvider forgets the roots it read
     * under an earlier test's storage (it keeps them in a static cache for the life of the process).
     */
    public static void alignStorage() {
        // Makes the external storage root the same directory that public folders such as DCIM
        // resolve against, so the files added below lie under external storage.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        try {
            // Reaches FileProvider's private static cache by reflection; clearing it makes the
            // next FileProvider lookup read its roots again under the storage set above.
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field fails the setup outright instead of leaving stale
            // roots in place.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean onCreate() {
        // A null path opens an in-memory database, so nothing written here outlives the process.
        db = SQLiteDatabase.create(null);
        // The columns match the keys that insert fills, and each AUTOINCREMENT id becomes the last
        // segment of the returned URI.
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, mime_type TEXT,"
                + " media_type INTEGER, duration INTEGER, width INTEGER, height INTEGER, orientation INTEGER,"
                + " bucket_id TEXT, bucket_display_name TEXT, date_modified INTEGER)");
        return true;
    }

    /** Writes a PNG into DCIM/{folder} and lists it as an image. */
    public File addImage(String folder, String name, int width, int height, long modified) throws IOException {
        File file = new File(dir(folder), name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Images carry duration 0, and their width and height are the requested ones, not values
        // read back from the file.
        insert(file, "image/png", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, 0, width, height, folder, modified);
        return file;
    }

    /** Writes an mp4 file into DCIM/{folder}, lists it as a video and tells the metadata reader its size and length. */
    public File addVideo(String folder, String name, int width, int height, long durationMs, long modified) throws IOException {
        File file = new File(dir(folder), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Only a short header is written and nothing in it can be decoded, so the size and
            // length come from the metadata registered below.
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        }
        // The metadata is keyed by this path, so a retriever given the same path gets these
        // values.
        DataSource source = DataSource.toDataSource(file.getPath());
        // Registers the width, the height, a zero and the duration in milliseconds, each as text,
        // under the retriever's numeric keys.
        ShadowMediaMetadataRetriever.addMetadata(source, 18, String.valueOf(width));
        ShadowMediaMetadataRetriever.addMetadata(source, 19, String.valueOf(height));
        ShadowMediaMetadataRetriever.addMetadata(source, 24, "0");
        ShadowMediaMetadataRetriever.addMetadata(source, 9, String.valueOf(durationMs));
        insert(file, "video/mp4", MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, durationMs, width, height, folder, modified);
        return file;
    }

    /** The device's media scanner: lists a file the camera wrote and reports its row. */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        /**
         * Robolectric sends MediaScannerConnection.scanFile here in tests that load this shadow;
         * mimeTypes is ignored and every path is listed as image/jpeg.
         */
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Reads only the bounds, filling outWidth and outHeight without building a bitmap.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                File file = new File(path);
                Uri uri = insert(file, "image/jpeg", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, 0,
                        options.outWidth, options.outHeight, file.getParentFile().getName(), file.lastModified());
                // A null callback is allowed; otherwise it gets each path together with the URI of
                // its new row.
                if (callback != null) {
                    callback.onScanCompleted(path, uri);
                }
            }
        }
    }

    private static File dir(String folder) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), folder);
        dir.mkdirs();
        return dir;
    }

    /**
     * Static and routed through the application's resolver, so Scanner can list files without
     * holding the provider; the row reaches whichever provider is registered for the media
     * authority.
     */
    private static Uri insert(File file, String mime, int mediaType, long duration, int width, int height,
                               String folder, long modified) {
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        values.put("mime_type", mime);
        values.put("media_type", mediaType);
        values.put("duration", duration);
        values.put("width", width);
        values.put("height", height);
        values.put("orientation", 0);
        // The same folder name gives the same bucket_id, so the Camera rows from addImage and
        // addVideo share one bucket.
        values.put("bucket_id", String.valueOf(folder.hashCode()));
        values.put("bucket_display_name", folder);
        values.put("date_modified", modified);
        return RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The URI is ignored, so file, image and video URIs all read the same rows; the selection
        // and sort order go straight to SQLite.
        return db.query("files", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 on failure, and that becomes the id appended here.
        return ContentUris.withAppendedId(uri, db.insert("files", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("files", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("files", values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
