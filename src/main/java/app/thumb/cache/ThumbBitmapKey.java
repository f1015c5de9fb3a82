/*
 * A mutable key of path, area and timestamp that is filled in place, so instances can be pooled
 * and reused. Equality compares area and pts, and compares the path deeply, so array paths match
 * by content; hashCode hashes the same three values.
 */
package app.thumb.cache;

import image.util.ObjectUtils;

final class ThumbBitmapKey {
    Object path;
    int area;
    long pts;

    /**
     * Must not be called on a key already stored in the cache, because its hash would change and
     * it could no longer be found.
     */
    public void set(Object path, int area, long pts) {
        this.path = path;
        this.area = area;
        this.pts = pts;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || ThumbBitmapKey.class != o.getClass()) {
            return false;
        }
        ThumbBitmapKey thumbBmKey = (ThumbBitmapKey) o;
        return this.area == thumbBmKey.area
                && this.pts == thumbBmKey.pts
                && ObjectUtils.deepEquals(this.path, thumbBmKey.path);
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hash(this.path, this.area, this.pts);
    }

    @Override
    public String toString() {
        return "ThumbBmKey{path='"
                + this.path
                + "', area="
                + this.area
                + ", pts="
                + this.pts
                + "}";
    }
}
