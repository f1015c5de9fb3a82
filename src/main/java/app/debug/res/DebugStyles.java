/*
 * One fixed int id for a dialog style, inlined at compile time.
 */
package app.debug.res;

public final class DebugStyles {
    public static final int Dialog = 2131755174;
}
