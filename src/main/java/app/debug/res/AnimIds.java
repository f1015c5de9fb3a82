/*
 * Fixed int ids for two animations, inlined into callers at compile time.
 */
package app.debug.res;

public final class AnimIds {
    public static final int anim_rotate = 2130837516;
    public static final int loading_animation = 2130837529;
}
