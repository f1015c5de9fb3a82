/*
 * A mutable width and height pair that orders by pixel area and is equal only on the exact same
 * dimensions.
 */
package image.model;

import image.util.ObjectUtils;

public class Size2 implements Comparable<Size2>{
    public int width;

    public int height;

    public int area() {
        return width * height;
    }

    @Override
    public int compareTo(Size2 o) {
        // This orders by area alone, so 2x3 and 3x2 compare as 0 even though equals returns false
        // for them.
        return Integer.compare(area(), o.area());
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        // Requiring the exact class means a subclass instance never equals a Size2.
        if (object == null || Size2.class != object.getClass()) return false;

        Size2 that = (Size2) object;

        if (width != that.width) return false;
        return height == that.height;
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hash(width, height);
    }

    @Override
    public String toString() {
        return "Size{" +
                "width=" + width +
                ", height=" + height +
                '}';
    }
}
