/*
 * Holds integer id values for drawable resources as public static final int fields, grouped in one
 * non-instantiable-by-design holder that other code reads by field name. Nearly every field is set
 * from an int literal in its declaration, which makes it a compile-time constant. The three fields
 * declared without a value are filled in by the static initializer at the end of the class. Values
 * rise strictly in declaration order, including the three assigned later, so no two fields share a
 * value. The class is final, so it cannot be subclassed. It declares no constructor, so Java
 * supplies a public no-argument one even though the class has no instance state.
 */
package app.res;

/**
 * drawable 资源 id 常量
 */
public final class DrawableRes {

    /**
     * Each field initialized with a literal like this one is a constant expression, so the
     * compiler copies its value into every class that references it rather than reading the field
     * at run time. After changing any such value, recompile every class that uses it, or the old
     * number stays in their bytecode. Constant fields like this one may also appear as switch case
     * labels and annotation values.
     */
    public final static int abc_ab_share_pack_mtrl_alpha = 2131165190;

    public final static int abc_action_bar_item_background_material = 2131165191;

    public final static int abc_btn_borderless_material = 2131165192;

    public final static int abc_btn_check_material = 2131165193;

    public final static int abc_btn_check_material_anim = 2131165194;

    public final static int abc_btn_check_to_on_mtrl_000 = 2131165195;

    public final static int abc_btn_check_to_on_mtrl_015 = 2131165196;

    public final static int abc_btn_colored_material = 2131165197;

    public final static int abc_btn_default_mtrl_shape = 2131165198;

    public final static int abc_btn_radio_material = 2131165199;

    public final static int abc_btn_radio_material_anim = 2131165200;

    public final static int abc_btn_radio_to_on_mtrl_000 = 2131165201;

    public final static int abc_btn_radio_to_on_mtrl_015 = 2131165202;

    public final static int abc_btn_switch_to_on_mtrl_00001 = 2131165203;

    public final static int abc_btn_switch_to_on_mtrl_00012 = 2131165204;

    public final static int abc_cab_background_internal_bg = 2131165205;

    public final static int abc_cab_background_top_material = 2131165206;

    public final static int abc_cab_background_top_mtrl_alpha = 2131165207;

    public final static int abc_control_background_material = 2131165208;

    public final static int abc_dialog_material_background = 2131165209;

    public final static int abc_edit_text_material = 2131165210;

    public final static int abc_ic_ab_back_material = 2131165211;

    public final static int abc_ic_arrow_drop_right_black_24dp = 2131165212;

    public final static int abc_ic_clear_material = 2131165213;

    public final static int abc_ic_commit_search_api_mtrl_alpha = 2131165214;

    public final static int abc_ic_go_search_api_material = 2131165215;

    public final static int abc_ic_menu_copy_mtrl_am_alpha = 2131165216;

    public final static int abc_ic_menu_cut_mtrl_alpha = 2131165217;

    public final static int abc_ic_menu_overflow_material = 2131165218;

    public final static int abc_ic_menu_paste_mtrl_am_alpha = 2131165219;

    public final static int abc_ic_menu_selectall_mtrl_alpha = 2131165220;

    public final static int abc_ic_menu_share_mtrl_alpha = 2131165221;

    public final static int abc_ic_search_api_material = 2131165222;

    public final static int abc_ic_voice_search_api_material = 2131165223;

    public final static int abc_item_background_holo_dark = 2131165224;

    public final static int abc_item_background_holo_light = 2131165225;

    public final static int abc_list_divider_material = 2131165226;

    public final static int abc_list_divider_mtrl_alpha = 2131165227;

    public final static int abc_list_focused_holo = 2131165228;

    public final static int abc_list_longpressed_holo = 2131165229;

    public final static int abc_list_pressed_holo_dark = 2131165230;

    public final static int abc_list_pressed_holo_light = 2131165231;

    public final static int abc_list_selector_background_transition_holo_dark = 2131165232;

    public final static int abc_list_selector_background_transition_holo_light = 2131165233;

    public final static int abc_list_selector_disabled_holo_dark = 2131165234;

    public final static int abc_list_selector_disabled_holo_light = 2131165235;

    public final static int abc_list_selector_holo_dark = 2131165236;

    public final static int abc_list_selector_holo_light = 2131165237;

    public final static int abc_menu_hardkey_panel_mtrl_mult = 2131165238;

    public final static int abc_popup_background_mtrl_mult = 2131165239;

    public final static int abc_ratingbar_indicator_material = 2131165240;

    public final static int abc_ratingbar_material = 2131165241;

    public final static int abc_ratingbar_small_material = 2131165242;

    public final static int abc_scrubber_control_off_mtrl_alpha = 2131165243;

    public final static int abc_scrubber_control_to_pressed_mtrl_000 = 2131165244;

    public final static int abc_scrubber_control_to_pressed_mtrl_005 = 2131165245;

    public final static int abc_scrubber_primary_mtrl_alpha = 2131165246;

    public final static int abc_scrubber_track_mtrl_alpha = 2131165247;

    public final static int abc_seekbar_thumb_material = 2131165248;

    public final static int abc_seekbar_tick_mark_material = 2131165249;

    public final static int abc_seekbar_track_material = 2131165250;

    public final static int abc_spinner_mtrl_am_alpha = 2131165251;

    public final static int abc_spinner_textfield_background_material = 2131165252;

    /**
     * Values need not be contiguous, only increasing. Here the sequence jumps from 2131165252 to
     * 2131165255, so code must never compute one id by adding an offset to a neighbouring field.
     */
    public final static int abc_switch_thumb_material = 2131165255;

    public final static int abc_switch_track_mtrl_alpha = 2131165256;

    public final static int abc_tab_indicator_material = 2131165257;

    public final static int abc_tab_indicator_mtrl_alpha = 2131165258;

    public final static int abc_text_cursor_material = 2131165259;

    /**
     * Another gap, from 2131165259 on the previous line to 2131165263 here. Ordering is kept, but
     * the step between neighbours varies.
     */
    public final static int abc_textfield_activated_mtrl_alpha = 2131165263;

    public final static int abc_textfield_default_mtrl_alpha = 2131165264;

    public final static int abc_textfield_search_activated_mtrl_alpha = 2131165265;

    public final static int abc_textfield_search_default_mtrl_alpha = 2131165266;

    public final static int abc_textfield_search_material = 2131165267;

    public final static int abc_vector_test = 2131165268;

    public final static int ad_pop_loading = 2131165269;

    /**
     * The largest jump in the file, from 2131165269 to 2131165465. Any loop or range check that
     * assumes consecutive ids across these fields would misbehave.
     */
    public final static int bg_circle_red = 2131165465;

    public final static int bg_submit_refund = 2131165471;

    public final static int bg_unread_msg = 2131165473;

    public final static int btn_bg1 = 2131165481;

    public final static int btn_bg2 = 2131165482;

    public final static int btn_checkbox_checked_mtrl = 2131165485;

    public final static int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131165486;

    public final static int btn_checkbox_unchecked_mtrl = 2131165487;

    public final static int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131165488;

    public final static int btn_nav_back = 2131165494;

    public final static int btn_radio_off_mtrl = 2131165495;

    public final static int btn_radio_off_to_on_mtrl_animation = 2131165496;

    public final static int btn_radio_on_mtrl = 2131165497;

    public final static int btn_radio_on_to_off_mtrl_animation = 2131165498;

    public final static int btn_send_msg = 2131165499;

    /**
     * The field name is used exactly as spelled. Renaming it would break every reference elsewhere
     * in the program, and the value stays 2131165506 either way.
     */
    public final static int canmera_btn_flash_point_white = 2131165506;

    public final static int chat_btn_add_circle = 2131165507;

    public final static int chat_bubble1 = 2131165508;

    public final static int chat_bubble2 = 2131165509;

    public final static int chat_bubble3 = 2131165510;

    public final static int chat_bubble4 = 2131165511;

    public final static int chat_send_default = 2131165512;

    public final static int chat_send_pressed = 2131165513;

    public final static int chb_default = 2131165514;

    public final static int chb_selected = 2131165515;

    public final static int circle_d2d3dc = 2131165516;

    public final static int corner_rect_solid_image = 2131165518;

    public final static int edit_top_icon_back = 2131165671;

    public final static int feedback_icon_await = 2131165751;

    public final static int feedback_icon_fold = 2131165752;

    public final static int feedback_icon_image = 2131165753;

    public final static int feedback_icon_now = 2131165754;

    public final static int feedback_icon_refund = 2131165755;

    public final static int feedback_icon_refuse = 2131165756;

    public final static int feedback_icon_refuse_pass = 2131165757;

    public final static int feedback_icon_tutorial = 2131165758;

    public final static int feedback_top_icon_aftersale = 2131165759;

    public final static int home_pop_nor_point = 2131165779;

    public final static int home_pop_sel_point = 2131165780;

    public final static int icon_copy = 2131165788;

    public final static int input_bg = 2131165791;

    public final static int likepop_btn_x = 2131165792;

    public final static int likepop_btn_x_down = 2131165793;

    public final static int likepop_close_btn = 2131165794;

    public final static int likepop_fivestar_anim = 2131165795;

    public final static int likepop_inner_five_btn = 2131165796;

    public final static int likepop_inner_unlike_btn = 2131165797;

    public final static int likepop_pingxingtu = 2131165798;

    public final static int likepop_star1 = 2131165799;

    public final static int likepop_star2 = 2131165800;

    public final static int likepop_star3 = 2131165801;

    public final static int likepop_star4 = 2131165802;

    public final static int likepop_star5 = 2131165803;

    public final static int loading = 2131165806;

    public final static int nav_back_default = 2131165864;

    public final static int nav_back_pressed = 2131165865;

    public final static int nav_btn_back = 2131165866;

    public final static int notification_action_background = 2131165869;

    public final static int notification_bg = 2131165870;

    public final static int notification_bg_low = 2131165871;

    public final static int notification_bg_low_normal = 2131165872;

    public final static int notification_bg_low_pressed = 2131165873;

    public final static int notification_bg_normal = 2131165874;

    public final static int notification_bg_normal_pressed = 2131165875;

    public final static int notification_icon_background = 2131165876;

    public final static int notification_template_icon_bg = 2131165877;

    public final static int notification_template_icon_low_bg = 2131165878;

    public final static int notification_tile_bg = 2131165879;

    public final static int notify_panel_notification_icon_bg = 2131165880;

    public final static int pc_shot = 2131165881;

    public final static int pop_btn_back = 2131165883;

    public final static int pop_icon_warning2 = 2131165890;

    public final static int pop_image = 2131165892;

    /**
     * Blank final: no initializer here, so Java requires exactly one assignment in a static
     * initializer before class initialization completes, or compilation fails. The static block
     * below supplies it. Because the value is not a constant expression, references to this field
     * are resolved at run time, and the first access triggers class initialization.
     */
    public final static int pop_img_puechasefailed_2;

    public final static int project_edit_icon_cancel = 2131165907;

    public final static int rb_default = 2131165908;

    public final static int rb_selected = 2131165909;

    public final static int required_point = 2131165911;

    public final static int research_edit_text_bg = 2131165912;

    public final static int research_finish_bg = 2131165913;

    public final static int selector_enquiry_tips_point = 2131165970;

    public final static int selector_research_sbumit_text_color = 2131166034;

    public final static int selector_research_submit_bg = 2131166035;

    public final static int setting_icon_attention = 2131166078;

    /**
     * Several fields from here on carry colour-like or size-like fragments in their names. The
     * code attaches no meaning to those fragments; each field is only an int id.
     */
    public final static int shape_bg_5ba1f7_to_546bea_6dp = 2131166085;

    public final static int shape_event_float_bg = 2131166097;

    public final static int shape_event_search_bg = 2131166098;

    public final static int shape_solid_3f83fe_12 = 2131166108;

    public final static int shape_solid_3f83fe_6 = 2131166109;

    public final static int shape_solid_black_12 = 2131166110;

    public final static int shape_solid_black_7 = 2131166111;

    public final static int shape_solid_dcdde3_12 = 2131166112;

    public final static int shape_solid_f3f5f8_16 = 2131166113;

    public final static int shape_solid_f3f5f8_7 = 2131166114;

    public final static int shape_solid_f4f4f4_20 = 2131166115;

    public final static int shape_solid_fff_10 = 2131166116;

    public final static int shape_solid_fff_stroke_d2d3dc_8 = 2131166117;

    public final static int shape_solid_fff_stroke_f3f5f8_8 = 2131166118;

    public final static int shape_solid_white_16 = 2131166119;

    public final static int shape_stroke_ccc_4 = 2131166120;

    /**
     * The two tooltip ids are adjacent, 2131166147 and 2131166148. Like every field here, they are
     * plain values and are not tied to each other by code.
     */
    public final static int tooltip_frame_dark = 2131166147;

    public final static int tooltip_frame_light = 2131166148;

    public final static int wxpay_bg_blue_round = 2131166332;

    public final static int wxpay_bg_gray_round = 2131166333;

    public final static int wxpay_bg_whith_fill = 2131166334;

    public final static int wxpay_dialog_bg = 2131166335;

    public final static int wxpay_icon_shuruguangbiao = 2131166336;

    public final static int wxpay_loading = 2131166337;

    public final static int wxpay_loading_anim = 2131166338;

    public final static int wxpay_pop_btn_queren = 2131166339;

    public final static int wxpay_pop_btn_quxiao = 2131166340;

    public final static int wxpay_pop_icon_cancel = 2131166341;

    public final static int wxpay_pop_icon_cancellation = 2131166342;

    public final static int wxpay_pop_icon_cloud = 2131166343;

    public final static int wxpay_pop_icon_customer = 2131166344;

    public final static int wxpay_pop_icon_done = 2131166345;

    public final static int wxpay_pop_icon_doubt = 2131166346;

    /**
     * Second blank final. It is set in the static block to 2131166347, which sits between the
     * neighbouring literals 2131166346 and 2131166348, so declaration order still matches numeric
     * order.
     */
    public final static int wxpay_pop_icon_paydone;

    public final static int wxpay_pop_icon_warning = 2131166348;

    /**
     * Third blank final, assigned 2131166349 in the static block. That keeps the run from
     * 2131166345 to 2131166356 unbroken by one.
     */
    public final static int wxpay_pop_icon_wechat;

    public final static int wxpay_pop_image_fail = 2131166350;

    public final static int wxpay_pop_img_code_success = 2131166351;

    public final static int wxpay_pop_shurukuang = 2131166352;

    public final static int wxpay_selector_pop_btn = 2131166353;

    public final static int wxpay_shape_cursor = 2131166354;

    public final static int wxpay_shape_white = 2131166355;

    /**
     * Last literal-initialized field and the highest value in the class, 2131166356. A field
     * appended after it keeps the strict ordering only if its value is larger.
     */
    public final static int wxpay_text_baseline = 2131166356;

    // assigned here, so these three are not compile-time constants
    static {
        // Runs once, during class initialization, before any code can observe the field. The value
        // 2131165901 lies between 2131165892 above and 2131165907 below, so the ordering rule
        // holds. This field cannot serve as a switch case label or annotation value the way the
        // literal-initialized fields can.
        pop_img_puechasefailed_2 = 2131165901;
        // Each blank final must be assigned exactly once. A second assignment, or removing this
        // one, is a compile error, not a run-time problem.
        wxpay_pop_icon_paydone = 2131166347;
        // Completes the assignments the static block must make. Callers reading this field get
        // 2131166349 only after initialization finishes, and they always read the current field
        // value instead of an inlined copy, so changing this number needs no recompilation of
        // other classes.
        wxpay_pop_icon_wechat = 2131166349;
    }
}
