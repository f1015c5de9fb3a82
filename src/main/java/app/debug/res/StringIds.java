/*
 * Fixed int ids for the texts of confirm dialogs, refund and submit results, and network, upload
 * and permission errors. Each is a static final primitive, so callers copy the value in when they
 * are compiled, and a change here takes effect only after those callers are recompiled.
 */
package app.debug.res;

/**
 * Holds only constants and is final, but its implicit public constructor still allows instances.
 */
public final class StringIds {
    public static final int ask_2_sure = 2131689525;
    public static final int ask_2_title = 2131689526;
    public static final int ask_cancel = 2131689527;
    public static final int ask_delete_img = 2131689528;
    public static final int ask_sure = 2131689529;
    public static final int content_refund_suc = 2131689547;
    public static final int img_dvi_num = 2131689582;
    public static final int network_error = 2131689703;
    public static final int submit_failed = 2131689749;
    public static final int text_details_num = 2131689762;
    public static final int text_no_permission_for_album = 2131689763;
    public static final int text_refund_failed = 2131689764;
    public static final int text_refund_success = 2131689766;
    public static final int text_refuse_refund = 2131689767;
    public static final int text_remind = 2131689768;
    public static final int text_remind_2 = 2131689769;
    public static final int text_submit_failed_for_network = 2131689770;
    public static final int text_submit_failed_try_again = 2131689771;
    public static final int text_submit_suc = 2131689772;
    public static final int text_upload_image_failed_for_big_image = 2131689773;
}
