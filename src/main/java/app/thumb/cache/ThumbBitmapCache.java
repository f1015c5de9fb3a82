/*
 * Reference-counted LRU cache of thumbnail bitmaps, built on LruRefResPoolBase and keyed by source
 * path, a size value and a presentation timestamp. Lookups and inserts fill a ThumbBitmapKey taken
 * from a SimpleObjPool sized 200, and each public method that does so holds the base class's pool
 * lock. Each entry is weighed by its bitmap's byte count. Entry.recycle frees the bitmap.
 */
package app.thumb.cache;

import android.graphics.Bitmap;
import android.util.Log;

import app.media.bitmap.BitmapUtil;
import app.thumb.Preconditions;
import image.pool.ref.LruRefResPoolBase;
import image.pool.simple.SimpleObjPool;

public final class ThumbBitmapCache extends LruRefResPoolBase<ThumbBitmapKey, Bitmap> {
    private final SimpleObjPool<ThumbBitmapKey> pool =
            new SimpleObjPool<ThumbBitmapKey>(200, ThumbBitmapKey::new);

    /**
     * The width argument is stored in the key's area field, so a hit needs the same number that
     * was passed as area to addBitmap.
     */
    public Entry fetch(Object path, int width, long pts) {
        try {
            lockPool();
            ThumbBitmapKey key = this.pool.acquire();
            key.set(path, width, pts);
            Entry entry = getEntry(key);
            // The key goes back to the pool right after the lookup and will be reused by later
            // calls, so it must not be kept past this point.
            this.pool.recycle(key);
            return entry;
        } finally {
            unlockPool();
        }
    }

    @Override
    public int sizeOfRes(ThumbBitmapKey key, Bitmap value) {
        if (value != null) {
            // Weighs each entry by the bitmap's pixel byte count; a null bitmap counts as 0.
            return value.getByteCount();
        }
        return 0;
    }

    @Override
    public void release(boolean force) {
        if (Preconditions.debugLogging) {
            Log.d(tag, "release() called with: force = [" + force + "]");
        }
        try {
            lockPool();
            super.release(force);
            // The key pool is emptied after the base release, while the lock is still held.
            this.pool.clear();
        } finally {
            unlockPool();
        }
    }

    /**
     * Unlike addBitmap, this takes no lock itself.
     */
    public Entry putEntry(ThumbBitmapKey key, Bitmap value, int refCount) {
        return (Entry) super.acquire(key, value, refCount);
    }

    public Entry addBitmap(Object path, int area, long pts, Bitmap bmp, int refCount) {
        try {
            lockPool();
            // Unlike fetch, this pooled key is not recycled: it becomes the stored entry's key.
            ThumbBitmapKey bmKey = this.pool.acquire();
            bmKey.set(path, area, pts);
            if (Preconditions.debugLogging) {
                Log.e(tag, "addRes: " + bmKey);
            }
            return putEntry(bmKey, bmp, refCount);
        } finally {
            unlockPool();
        }
    }

    @Override
    public Entry createHolder(ThumbBitmapKey key, Bitmap value) {
        return new Entry(key, value);
    }

    public Entry getEntry(ThumbBitmapKey key) {
        return (Entry) super.getCached(key);
    }

    public final class Entry extends LruRefResPoolBase<ThumbBitmapKey, Bitmap>.AbsRefHolder {
        /**
         * An object the caller may attach to the entry; the cache itself never reads it.
         */
        private Object tag;

        Entry(ThumbBitmapKey key, Bitmap value) {
            super(key, value);
        }

        @Override
        public void recycle() {
            // recycleBitmap skips null or already-recycled bitmaps.
            BitmapUtil.recycleBitmap((Bitmap) this.value);
        }

        @Override
        public void acquire() {
            super.acquire();
        }

        @Override
        public void addRef(int refCount) {
            super.addRef(refCount);
        }

        @Override
        public void release() {
            super.release();
        }

        public Object getTag() {
            return this.tag;
        }

        public void setTag(Object tag) {
            this.tag = tag;
        }
    }
}
