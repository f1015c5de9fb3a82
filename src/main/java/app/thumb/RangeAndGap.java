/*
 * Mutable start, end and gap triple; set stores its step argument as gap.
 */
package app.thumb;

import image.util.ObjectUtils;

final class RangeAndGap {

    public long start, end, gap;

    void set(long start, long end, long step) {
        this.start = start;
        this.end = end;
        gap = step;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RangeAndGap that = (RangeAndGap) o;
        // equals and hashCode both cover all three fields, so equal instances hash alike.
        return Double.compare(that.start, start) == 0 &&
                Double.compare(that.end, end) == 0 &&
                Double.compare(that.gap, gap) == 0;
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hash(start, end, gap);
    }

    @Override
    public String toString() {
        return "RangeAndGap{" +
                "start=" + start +
                ", end=" + end +
                ", gap=" + gap +
                '}';
    }
}
