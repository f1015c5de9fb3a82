/*
 * Holds named int constants whose values rise in declaration order, which is alphabetical by name,
 * with no two equal. Some are constant variables initialized at their declaration. The rest are
 * blank finals given their values in the static block, which makes them ordinary static finals
 * rather than compile-time constants.
 */
package app.debug.res;

public final class LayoutIds {
    /**
     * A constant variable like this one is copied into any class that reads it when that class is
     * compiled, so changing a value here takes effect there only after those readers are rebuilt.
     */
    public static final int abc_action_bar_title_item = 2131427345;
    public static final int abc_action_bar_up_container = 2131427346;
    public static final int abc_action_menu_item_layout = 2131427347;
    public static final int abc_action_menu_layout = 2131427348;
    public static final int abc_action_mode_bar = 2131427349;
    public static final int abc_action_mode_close_item_material = 2131427350;

    public static final int abc_activity_chooser_view = 2131427351;

    public static final int abc_activity_chooser_view_list_item = 2131427352;

    public static final int abc_alert_dialog_button_bar_material = 2131427353;

    public static final int abc_alert_dialog_material = 2131427354;
    public static final int abc_alert_dialog_title_material = 2131427355;
    public static final int abc_cascading_menu_item_layout = 2131427356;
    public static final int abc_dialog_title_material = 2131427357;
    public static final int abc_expanded_menu_layout = 2131427358;

    public static final int abc_list_menu_item_checkbox = 2131427359;

    public static final int abc_list_menu_item_icon = 2131427360;

    public static final int abc_list_menu_item_layout = 2131427361;

    public static final int abc_list_menu_item_radio = 2131427362;

    public static final int abc_popup_menu_header_item_layout = 2131427363;

    public static final int abc_popup_menu_item_layout = 2131427364;

    public static final int abc_screen_content_include = 2131427365;
    public static final int abc_screen_simple = 2131427366;
    public static final int abc_screen_simple_overlay_action_mode = 2131427367;
    public static final int abc_screen_toolbar = 2131427368;
    public static final int abc_search_dropdown_item_icons_2line = 2131427369;
    public static final int abc_search_view = 2131427370;
    public static final int abc_select_dialog_material = 2131427371;

    public static final int abc_tooltip = 2131427372;

    /**
     * Blank final: assigned once in the static block below and read at run time after the class
     * initializes; it cannot serve as a switch case label because it is not a constant expression.
     */
    public static final int activity_crash_browse;
    public static final int activity_event_browse;
    public static final int activity_event_filter;
    public static final int activity_feedback;
    public static final int activity_refund_form;
    public static final int activity_refund_process;
    public static final int activity_user_research;

    public static final int chat_item_image_left;
    public static final int chat_item_image_right;
    public static final int chat_item_text_left;
    public static final int chat_item_text_right;
    public static final int chat_item_tip;

    /**
     * Declared inline, although its value 2131427413 directly follows chat_item_tip's 2131427412,
     * which is set in the static block.
     */
    public static final int custom_dialog = 2131427413;

    /**
     * These get 2131427448, 2131427450 and 2131427471, so values are not consecutive across the
     * class.
     */
    public static final int dialog_crash_log;
    public static final int dialog_debug_menu;
    public static final int dialog_version_filter;

    public static final int item_crash_log;
    public static final int item_event_option;
    public static final int item_event_record;
    public static final int item_message_ask;
    public static final int item_message_option;
    public static final int item_option_question;
    public static final int item_research_end;
    public static final int item_research_fill_blank;
    public static final int item_research_multi_choice;
    public static final int item_research_question;
    public static final int item_research_single_choice;
    public static final int item_research_title;
    public static final int item_version_filter;
    public static final int item_version_option;

    /**
     * Its value 2131427497 comes right after item_version_option's 2131427496.
     */
    public static final int like_popup_window = 2131427497;

    /**
     * 2131427542 follows like_popup_window after a gap of 45; from here to
     * notification_template_part_time the values run consecutively up to 2131427556.
     */
    public static final int notification_action = 2131427542;

    public static final int notification_action_tombstone = 2131427543;

    public static final int notification_media_action = 2131427544;

    public static final int notification_media_cancel_action = 2131427545;

    public static final int notification_template_big_media = 2131427546;
    public static final int notification_template_big_media_custom = 2131427547;
    public static final int notification_template_big_media_narrow = 2131427548;
    public static final int notification_template_big_media_narrow_custom = 2131427549;
    public static final int notification_template_custom_big = 2131427550;
    public static final int notification_template_icon_group = 2131427551;
    public static final int notification_template_lines_media = 2131427552;
    public static final int notification_template_media = 2131427553;
    public static final int notification_template_media_custom = 2131427554;
    public static final int notification_template_part_chronometer = 2131427555;
    public static final int notification_template_part_time = 2131427556;

    public static final int research_finish_view = 2131427578;
    /**
     * A blank final placed between two inline constants: its 2131427579 lies between 2131427578
     * above and 2131427580 below.
     */
    public static final int research_loading_view;
    public static final int research_pic_detail_view;

    /**
     * These four run consecutively from 2131427581 to 2131427584.
     */
    public static final int select_dialog_item_material = 2131427581;
    public static final int select_dialog_multichoice_material = 2131427582;
    public static final int select_dialog_singlechoice_material = 2131427583;
    public static final int support_simple_spinner_dropdown_item = 2131427584;

    /**
     * view_ask and view_ask_single get 2131427611 and 2131427612 in the static block.
     */
    public static final int view_ask;
    public static final int view_ask_single;

    public static final int view_item_refund_progress;
    public static final int view_loading;
    public static final int view_progress_bar_item;
    public static final int view_reason_item;
    public static final int view_refund_msg_guide;
    public static final int view_vx_img_example;

    static {
        // activity_crash_browse's 2131427380 comes after abc_tooltip's 2131427372, continuing the
        // ascending order across both kinds of declaration.
        activity_crash_browse = 2131427380;
        activity_event_browse = 2131427383;
        activity_event_filter = 2131427384;
        activity_feedback = 2131427385;
        activity_refund_form = 2131427390;
        activity_refund_process = 2131427391;
        activity_user_research = 2131427397;

        // The values 2131427408 to 2131427412 are consecutive and lead into custom_dialog's inline
        // 2131427413.
        chat_item_image_left = 2131427408;
        chat_item_image_right = 2131427409;
        chat_item_text_left = 2131427410;
        chat_item_text_right = 2131427411;
        chat_item_tip = 2131427412;

        dialog_crash_log = 2131427448;
        dialog_debug_menu = 2131427450;
        dialog_version_filter = 2131427471;

        // item_crash_log's 2131427473 follows dialog_version_filter's 2131427471 with one value
        // skipped.
        item_crash_log = 2131427473;
        item_event_option = 2131427476;
        item_event_record = 2131427477;
        item_message_ask = 2131427480;
        item_message_option = 2131427481;
        item_option_question = 2131427482;
        item_research_end = 2131427485;
        item_research_fill_blank = 2131427486;
        item_research_multi_choice = 2131427487;
        item_research_question = 2131427488;
        item_research_single_choice = 2131427489;
        item_research_title = 2131427490;
        item_version_filter = 2131427495;
        item_version_option = 2131427496;

        // These two fill the slots between research_finish_view's 2131427578 and
        // select_dialog_item_material's 2131427581.
        research_loading_view = 2131427579;
        research_pic_detail_view = 2131427580;

        view_ask = 2131427611;
        view_ask_single = 2131427612;

        // This range ends with view_vx_img_example's 2131427636, the largest value in the class.
        view_item_refund_progress = 2131427618;
        view_loading = 2131427619;
        view_progress_bar_item = 2131427625;
        view_reason_item = 2131427626;
        view_refund_msg_guide = 2131427627;
        view_vx_img_example = 2131427636;
    }
}
