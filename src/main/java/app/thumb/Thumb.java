/*
 * One thumbnail slot: the requested start and end times, the frame time actually loaded, a scale,
 * and a reference to a bitmap cache entry. Equality, hash and ordering use only realTime, so two
 * slots loaded from the same frame compare equal whatever their requested ranges.
 */
package app.thumb;

import android.graphics.Bitmap;

import app.thumb.cache.ThumbBitmapCache;
import image.util.ObjectUtils;

public class Thumb implements Comparable<Thumb> {
    final long startTime;
    long endTime;
    long realTime;
    float scale;
    ThumbBitmapCache.Entry entryRef;

    Thumb(long startUs, long endUs) {
        this.startTime = startUs;
        this.endTime = endUs;
    }

    /**
     * Long.MIN_VALUE marks both times as unset.
     */
    Thumb() {
        this(Long.MIN_VALUE, Long.MIN_VALUE);
    }

    @Override
    public int compareTo(Thumb o) {
        return Long.compare(this.realTime, o.realTime);
    }

    public Bitmap getBitmap() {
        // Null until setEntry assigns an entry.
        return entryRef == null ? null : entryRef.getValue();
    }

    public float getScale() {
        return scale;
    }

    boolean isLoaded() {
        return entryRef != null;
    }

    void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Thumb thumb = (Thumb) o;
        return realTime == thumb.realTime;
    }

    void setEntry(ThumbBitmapCache.Entry entry, long realTime, float scale) {
        this.entryRef = entry;
        this.realTime = realTime;
        this.scale = scale;
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hash(realTime);
    }

    @Override
    public String toString() {
        return "Thumb{" +
                ", realT=" + realTime +
                '}';
    }
}
