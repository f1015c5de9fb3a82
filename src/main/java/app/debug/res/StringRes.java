/*
 * A single fixed int id for a copy tip text, inlined at compile time.
 */
package app.debug.res;

public final class StringRes {
    public static final int copy_tip = 2131689549;
}
