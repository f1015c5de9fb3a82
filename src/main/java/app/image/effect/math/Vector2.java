/*
 * Mutable pair of float offsets; set copies values in place, while copy returns a new independent
 * instance.
 */
package app.image.effect.math;

public class Vector2 {
    public float offsetX = 0.0f;
    public float offsetY = 0.0f;

    public void set(Vector2 v) {
        this.offsetX = v.offsetX;
        this.offsetY = v.offsetY;
    }

    public Vector2 copy() {
        Vector2 v = new Vector2();
        v.offsetX = this.offsetX;
        v.offsetY = this.offsetY;
        return v;
    }
}
