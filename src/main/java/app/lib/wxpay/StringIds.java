/*
 * Fixed int ids for the permission agreement, privacy and terms texts.
 */
package app.lib.wxpay;

public final class StringIds {
    public static final int permission_agree = 2131689716;
    public static final int privacy_name = 2131689721;
    public static final int term_name = 2131689760;
}
