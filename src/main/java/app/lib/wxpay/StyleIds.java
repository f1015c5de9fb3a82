/*
 * Fixed int ids for two dialog styles, inlined into callers when compiled.
 */
package app.lib.wxpay;

public final class StyleIds {
    public static final int DialogWindowStyle = 2131755176;
    public static final int dialog = 2131755366;
}
