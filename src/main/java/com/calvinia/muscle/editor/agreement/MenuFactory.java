/*
 * Builds the editor's menu trees as lists of MenuBean items: the four main entries with body and
 * face children, the tone adjustments, and each tool's sub menu. Private builders return fresh
 * lists. Public add* methods append to a list the caller owns, never clearing it or checking for
 * duplicates, so calling one twice on the same list repeats its entries. Every label is resolved
 * through App.appContext while the list is being built, so the application context must exist
 * before any builder runs. The tone list changes with device memory and chip. hasMenuId rebuilds
 * the main menus on every call to search their ids.
 */
package com.calvinia.muscle.editor.agreement;

import com.calvinia.muscle.editor.App;
import com.calvinia.muscle.editor.bean.AttachableMenu;
import com.calvinia.muscle.editor.bean.DivideMenuBean;
import com.calvinia.muscle.editor.bean.FaceMenuBean;
import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.bean.MultiStateMenuBean;
import com.calvinia.muscle.editor.bean.NotClickableMenu;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.geometry.FaceReshapeType;
import com.calvinia.muscle.editor.manager.CpuLevelChecker;
import com.calvinia.muscle.editor.util.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Has only static constants and static builders and keeps no state between calls, so every call
 * builds new MenuBean objects. Ids are plain ints and some repeat across lists: 1002 is the
 * pectorals id and the slim-legs auto id, and 5, 7 and 8 each appear in both the main or body
 * lists and the manual tool list. An id names an item only together with the list it came from.
 */
public class MenuFactory {
    /** main menu ########################################## */
    private static final int MENU_MAIN_BODY = 1;
    /**
     * Main-menu ids used by addMainMenus. Filter (5) and tone (6) get no children there. The tone
     * items come from getToneMenus instead.
     */
    private static final int MENU_MAIN_FACE = 2;
    private static final int MENU_MAIN_FILTER = 5;
    private static final int MENU_MAIN_TONE = 6;

    /**
     * Tone ids fall in the 1600 and 1700 ranges and are declared out of display order. The order
     * in which getToneMenus adds them is what sets their position in the returned list.
     */
    private static final int MENU_MAIN_TONE_BRIGHTNESS = 1600;
    private static final int MENU_MAIN_TONE_DETAIL = 1705;
    private static final int MENU_MAIN_TONE_STRUCTURE = 1706;
    private static final int MENU_MAIN_TONE_SATURATION = 1602;
    private static final int MENU_MAIN_TONE_VIBRANCE = 1603;
    private static final int MENU_MAIN_TONE_CONTRAST = 1601;
    private static final int MENU_MAIN_TONE_SHARPEN = 1604;
    private static final int MENU_MAIN_TONE_AMBIANCE = 1605;
    private static final int MENU_MAIN_TONE_HIGHLIGHTS = 1606;
    private static final int MENU_MAIN_TONE_SHADOWS = 1607;
    private static final int MENU_MAIN_TONE_TEMP = 1609;
    private static final int MENU_MAIN_TONE_HUE = 1702;
    private static final int MENU_MAIN_TONE_GRAIN = 1700;
    private static final int MENU_MAIN_TONE_EXPOSURE = 1701;

    /**
     * Ids of the body tool entries built by getBodyMenus. MENU_SUB_BODY_STRETCH is also used by
     * addStretchMenus, with a different icon and key.
     */
    private static final int MENU_SUB_BODY_SLIMMING = 8;
    private static final int MENU_SUB_BODY_PHYSIQUE = 13;
    /**
     * The body transform id is 4101, the face transform id is 4102. Both entries use the key
     * "transform", so they can be told apart only by id.
     */
    private static final int MENU_SUB_BODY_TRANSFORM = 4101;
    private static final int MENU_SUB_BODY_STRETCH = 39;
    private static final int MENU_SUB_BODY_ATTOO = 20;
    private static final int MENU_SUB_BODY_BEAUTY = 42;
    private static final int MENU_SUB_BODY_SKIN = 34;
    private static final int MENU_SUB_BODY_MACHOMAN = 16;
    private static final int MENU_SUB_BODY_ARMS = 40;
    private static final int MENU_SUB_BODY_SLIM_LEGS = 10;
    private static final int MENU_SUB_BODY_HIP = 11;

    /**
     * Ids of the face tool entries built by getFaceMenus. Despite the MAIN prefix, they appear
     * only as children of the face main entry.
     */
    private static final int MENU_MAIN_FACE_RECONSTRUCT = 24;
    private static final int MENU_MAIN_FACE_BEAUTY = 7;
    private static final int MENU_MAIN_FACE_TOUCHEUP = 14;
    private static final int MENU_MAIN_FACE_ERASER = 48;
    private static final int MENU_MAIN_FACE_TRANSFORM = 4102;

    /** sub menu ########################################## */
    private static final int MENU_SUB_PHYSIQUE_ABS = 1001;
    /**
     * 1002 is also hard-coded as the id of the auto item in addSlimLegsMenus.
     */
    private static final int MENU_SUB_PHYSIQUE_PECTORALS = 1002;

    /**
     * In addArmMenus, 3102 is the left upper arm, 3101 the left forearm, 3104 the right upper arm
     * and 3103 the right forearm. The whole-arm item (3100) and the manual item (3105) use
     * literals there.
     */
    private static final int MENU_SUB_SLIM_ARMS = 3104;
    private static final int MENU_SUB_SLIM_BACK = 3102;
    private static final int MENU_SUB_SLIM_UPPER_ARMS = 3103;
    private static final int MENU_SUB_SLIM_LOWER_ARMS = 3101;

    /**
     * Used only by addBeautyBodyMenus. No constant with the value 3401 is declared.
     */
    private static final int MENU_SUB_BODY_BEAUTY_NATURE = 3400;
    private static final int MENU_SUB_BODY_BEAUTY_MACHO = 3402;
    private static final int MENU_SUB_BODY_BEAUTY_TOP = 3403;

    /**
     * Ids of the five manual reshape tools added by addManualReshapeMenus, 2080 to 2084.
     */
    private static final int MENU_SUB_BODY_MANUAL_RESIZE = 2082;
    private static final int MENU_SUB_BODY_MANUAL_RESHAPE = 2080;
    private static final int MENU_SUB_BODY_MANUAL_REFINE = 2081;
    private static final int MENU_SUB_BODY_MANUAL_RESTORE = 2083;
    private static final int MENU_SUB_BODY_RESHAPE_FREEZE = 2084;

    /**
     * The eraser and adjust ids are shared by addReshapeStickerMenus and addStickerMenus. The flip
     * ids appear only in addStickerMenus.
     */
    private static final int MENU_SUB_ERASER_PAINT = 2265;
    /**
     * Manual tool ids 5 to 9, used by addManualMenus. They reuse numbers taken by main and body
     * ids, so they should only be compared within that menu.
     */
    private static final int MENU_SUB_BODY_MANUAL_BACK = 5;
    private static final int MENU_SUB_BODY_MANUAL_UNFREEZE = 7;
    private static final int MENU_SUB_BODY_MANUAL_FREEZE = 6;
    private static final int MENU_SUB_BODY_MANUAL_FILL = 8;
    private static final int MENU_SUB_BODY_MANUAL_CLEAR = 9;
    private static final int MENU_SUB_ERASER_HORIZONTAL = 2266;
    private static final int MENU_SUB_ERASER_VERTICAL = 2267;
    private static final int MENU_SUB_ERASER_ADJUST = 2263;

    /**
     * Touch-up ids 1900 to 1906, used only by addTouchupMenus.
     */
    private static final int MENU_SUB_FACE_TOUCH_OOL = 1904; //额头
    private static final int MENU_SUB_FACE_TOUCH_NLIP = 1903; //嘴唇
    private static final int MENU_SUB_FACE_TOUCH_EYEBROW = 1901; //眉毛
    private static final int MENU_SUB_FACE_TOUCH_AUTO = 1900;//自动
    private static final int MENU_SUB_FACE_TOUCH_MBAR = 1906; //下巴
    private static final int MENU_SUB_FACE_TOUCH_NOSE = 1902; //鼻子
    private static final int MENU_SUB_FACE_TOUCH_FACE = 1905; //脸颊

    /**
     * Returns a new list of 13 body tools in display order. Constructor variants differ only by
     * the extra boolean flags passed; the 12 given to ArrayList is just the starting capacity, and
     * the list grows past it.
     */
    private static List<MenuBean> getBodyMenus(){
        // The capacity is a sizing hint only; adding a 13th item simply grows the array.
        List<MenuBean> bodySubMenus = new ArrayList<>(12);

        //美体
        bodySubMenus.add(new MenuBean(MENU_SUB_BODY_BEAUTY,
                getString(R.string.menu_beauty_body),
                R.drawable.edit_icon_body_auto_nor,
                "auto"));

        //腹肌
        MenuBean abs = new MenuBean(MENU_SUB_PHYSIQUE_ABS,
                getString(R.string.menu_abs),
                R.drawable.edit_icon_body_abs_nor,
                true,
                true,
                "abs");
        // Abs and pectorals are the only entries in this file built with the two-boolean MenuBean
        // constructor.
        bodySubMenus.add(abs);

        //胸肌
        MenuBean pectorals = new MenuBean(MENU_SUB_PHYSIQUE_PECTORALS,
                getString(R.string.menu_pectorals),
                R.drawable.edit_icon_body_pectorals_nor,
                true,
                true,
                "chest");
        bodySubMenus.add(pectorals);

        //图案
        MenuBean menuBodyTatto = new MenuBean(MENU_SUB_BODY_ATTOO,
                getString(R.string.menu_tattoo),
                R.drawable.edit_icon_body_tattoos_nor,
                "tattoo");
        bodySubMenus.add(menuBodyTatto);

        //肌肉雕刻
        MenuBean menuBodyPhysique = new MenuBean(MENU_SUB_BODY_PHYSIQUE,
                getString(R.string.menu_boob),
                R.drawable.edit_icon_body_muscle,
                "muscle");
        bodySubMenus.add(menuBodyPhysique);

        //肌肉伸展
        MenuBean menuBodyStretch =new MenuBean(MENU_SUB_BODY_STRETCH,
                getString(R.string.menu_free_stretch),
                R.drawable.edit_icon_body_tall_nor,
                "belly");
        // Uses the key "belly", the same key as the MACHOMAN entry below, so the two are told
        // apart by id (39 vs 16).
        bodySubMenus.add(menuBodyStretch);

        //苗条腰部
        MenuBean menuBodySlim =new MenuBean(MENU_SUB_BODY_SLIMMING,
                getString(R.string.menu_slim),
                R.drawable.edit_icon_body_slim_nor,
                "waist");
        bodySubMenus.add(menuBodySlim);

        //局部变形
        MenuBean menuBodyTransform =new MenuBean(MENU_SUB_BODY_TRANSFORM,
                getString(R.string.menu_remode),
                R.drawable.edit_icon_body_manual_nor,
                "transform");
        // The body transform entry; the face list has a matching entry with id 4102.
        bodySubMenus.add(menuBodyTransform);

        //修长手臂
        MenuBean menuBodyArms =new MenuBean(MENU_SUB_BODY_ARMS,
                getString(R.string.feature_body_arms),
                R.drawable.edit_icon_adjust_arms_nor,
                "arms");
        bodySubMenus.add(menuBodyArms);

        //大力水手
        MenuBean menuMachoMen =new MenuBean(MENU_SUB_BODY_MACHOMAN,
                getString(R.string.menu_belly),
                R.drawable.edit_icon_body_belly_nor,
                "belly");
        bodySubMenus.add(menuMachoMen);

        //苗条美腿
        MenuBean menuBodyLegs =new MenuBean(MENU_SUB_BODY_SLIM_LEGS,
                getString(R.string.menu_slim_legs),
                R.drawable.edit_icon_body_legs_nor,
                "legs");
        bodySubMenus.add(menuBodyLegs);

        //翘臀
        MenuBean menuBodyHip =new MenuBean(MENU_SUB_BODY_HIP,
                getString(R.string.menu_butt),
                R.drawable.edit_icon_body_hip_nor,
                "hip");
        bodySubMenus.add(menuBodyHip);

        //皮肤调整
        MenuBean menuBodySkin = new MenuBean(MENU_SUB_BODY_SKIN,
                getString(R.string.menu_skin),
                R.drawable.edit_icon_body_skin_nor,
                true,
                "skin");
        // Skin is the last body entry and the only one in this list built with the single-boolean
        // constructor.
        bodySubMenus.add(menuBodySkin);

        // The caller gets this list directly. addMainMenus both attaches it to the body main item
        // and copies its entries into the flat sub list.
        return bodySubMenus;
    }

    /**
     * Returns a new list of five face tools in display order. Capacity 18 is only an initial size.
     */
    private static List<MenuBean> getFaceMenus() {
        List<MenuBean> faceSubMenus = new ArrayList<>(18);

        //脸型
        MenuBean menuFaceRebuild = new MenuBean(MENU_MAIN_FACE_RECONSTRUCT,
                getString(R.string.menu_faceretouch),
                R.drawable.edit_icon_selfie_face,
                "reshape");
        faceSubMenus.add(menuFaceRebuild);

        //美肤美容
        MenuBean menuFaceBeauty = new MenuBean(MENU_MAIN_FACE_BEAUTY,
                getString(R.string.menu_beauty),
                R.drawable.edit_icon_selfie_beauty,
                "retouch");
        faceSubMenus.add(menuFaceBeauty);

        //立体修容
        MenuBean menuFaceTouchup = new MenuBean(MENU_MAIN_FACE_TOUCHEUP,
                getString(R.string.menu_stereo),
                R.drawable.edit_icon_selfie_touchup,
                "touchup");
        faceSubMenus.add(menuFaceTouchup);

        //胡须
        MenuBean menuFaceEraser = new MenuBean(MENU_MAIN_FACE_ERASER,
                getString(R.string.menu_beard),
                R.drawable.edit_icon_selfie_beard,
                "beard");
        faceSubMenus.add(menuFaceEraser);

        //局部变形
        MenuBean menuFaceTransform = new MenuBean(MENU_MAIN_FACE_TRANSFORM,
                getString(R.string.menu_remode_face),
                R.drawable.edit_icon_selfie_manual_nor,
                "transform");
        faceSubMenus.add(menuFaceTransform);

        return faceSubMenus;
    }

    /**
     * Every label in this class passes through here, so each builder needs App.appContext to be
     * set first. Labels reflect the resources in effect when the list is built, not when it is
     * shown.
     */
    private static String getString(int res) {
        return App.appContext.getString(res);
    }

    /**
     * Returns a new list of 13 tone adjustments, or 14 when the structure item passes the device
     * check. Items appear in the order they are added here, not in id order.
     */
    public static List<MenuBean> getToneMenus(){
        // Capacity 12 is below both possible sizes; the list grows as needed.
        List<MenuBean> menuItems = new ArrayList<>(12);
        menuItems.add(new MenuBean(MENU_MAIN_TONE_BRIGHTNESS,
                getString(R.string.menu_tone_brightness),
                R.drawable.selector_edit_icon_adjust_briness,
                "brightness"));

        menuItems.add(new MenuBean(MENU_MAIN_TONE_CONTRAST,
                getString(R.string.menu_tone_contrast),
                R.drawable.selector_edit_icon_adjust_contrast,
                "teeth"));

        // Detail is added before the optional structure item, so structure, when present, always
        // follows detail.
        menuItems.add(new MenuBean(MENU_MAIN_TONE_DETAIL,
                getString(R.string.menu_tone_detail),
                R.drawable.selector_edit_icon_adjust_detail,
                "detail"));

        // structure needs enough memory together with a suitable chip, or plenty of memory
        if ((DeviceInfo.getTotalMemoryGb() < 6 || (
                (!DeviceChipLists.isMidRangeChip(CpuLevelChecker.getCpuModel()) && !DeviceChipLists.isHighEndChip(CpuLevelChecker.getCpuModel())))
        ) && DeviceInfo.getTotalMemoryGb() < 8) {
            // do nothing.
        } else {
            // Reached when the skip condition fails. It skips when memory is under 8 GB and also
            // either under 6 GB or the chip is neither mid-range nor high-end. For example: 4 GB
            // is skipped; 7 GB with an unlisted chip is skipped; 7 GB with a mid-range chip is
            // added; 8 GB or more is always added. The chip model is queried once per chip check.
            menuItems.add(new MenuBean(MENU_MAIN_TONE_STRUCTURE,
                    getString(R.string.menu_tone_structure),
                    R.drawable.selector_edit_icon_adjust_structure,
                    "structure"));
        }

        // Saturation follows structure when structure is present, and follows detail otherwise.
        menuItems.add(new MenuBean(MENU_MAIN_TONE_SATURATION,
                getString(R.string.menu_tone_saturation),
                R.drawable.selector_edit_icon_adjust_sat,
                "saturation"));

        menuItems.add(new MenuBean(MENU_MAIN_TONE_VIBRANCE,
                getString(R.string.menu_tone_vibrance),
                R.drawable.selector_edit_icon_adjust_vibrance,
                "vibrance"));

        menuItems.add(new MenuBean(MENU_MAIN_TONE_SHARPEN,
                getString(R.string.menu_tone_sharpen),
                R.drawable.selector_edit_icon_adjust_sharpen,
                "sharpen"));

        menuItems.add(new MenuBean(MENU_MAIN_TONE_AMBIANCE,
                getString(R.string.menu_tone_ambiance),
                R.drawable.selector_edit_icon_adjust_ambience,
                "ambiance"));

        menuItems.add(new MenuBean(MENU_MAIN_TONE_HIGHLIGHTS,
                getString(R.string.menu_tone_highlight),
                R.drawable.selector_edit_icon_adjust_highlight,
                "highlights"));

        menuItems.add(new MenuBean(MENU_MAIN_TONE_SHADOWS,
                getString(R.string.menu_tone_shadows),
                R.drawable.selector_edit_icon_adjust_shadow,
                "shadows"));

        menuItems.add(new MenuBean(MENU_MAIN_TONE_TEMP,
                getString(R.string.menu_tone_temp),
                R.drawable.selector_edit_icon_adjust_temp,
                "temp"));

        menuItems.add(new MenuBean(MENU_MAIN_TONE_HUE,
                getString(R.string.menu_tone_hue),
                R.drawable.selector_edit_icon_adjust_hue,
                "hue"));

        menuItems.add(new MenuBean(MENU_MAIN_TONE_GRAIN,
                getString(R.string.menu_tone_grain),
                R.drawable.selector_edit_icon_adjust_grain,
                "grain"));

        menuItems.add(new MenuBean(MENU_MAIN_TONE_EXPOSURE,
                getString(R.string.menu_tone_exposure),
                R.drawable.selector_edit_icon_adjust_exposure,
                "exposure"));

        // A fresh list on every call, so the device check runs again each time.
        return menuItems;
    }

    /**
     * True when menuId matches one of the four main ids or an id in the body or face lists. It
     * does not look at tone or any add* sub menu. So 1600 returns false, while 1002 returns true
     * through the pectorals entry. Each call rebuilds both lists, with a string lookup per item.
     */
    public static boolean hasMenuId(int menuId){
        List<MenuBean> menus = new ArrayList<>();
        List<MenuBean> subMenus = new ArrayList<>();
        // Fills both local lists: menus gets the four main items, subMenus the 13 body entries
        // followed by the 5 face entries.
        addMainMenus(menus, subMenus);
        for(MenuBean menuBean : menus) {
            // The null guard lets the loop skip any null entry rather than failing on it.
            if(null != menuBean && menuBean.id == menuId) {
                return true;
            }
        }
        // Sub items are checked only after no main id matched; either match ends the search at
        // once.
        for(MenuBean menuBean : subMenus) {
            if(null != menuBean && menuBean.id == menuId) {
                return true;
            }
        }
        // Reached only when neither list holds the id.
        return false;
    }

    /** 臀部子菜单 */
    public static void addHipMenus(List<MenuBean> menus) {
        // Hip menu: auto (2010), then manual (2011). Both ids are literals, not constants.
        MenuBean auto = new MenuBean(2010, getString(R.string.menu_butt), R.drawable.selector_hip_auto_menu, "auto");
        menus.add(auto);

        MenuBean manual = new MenuBean(2011, getString(R.string.menu_butt_manusl), R.drawable.selector_function_manual, "manual");
        menus.add(manual);
    }

    /** addSlimLegsMenus 苗条美腿的子菜单*/
    public static void addSlimLegsMenus(List<MenuBean> menus) {
        // Slim legs auto reuses id 1002, which is also the pectorals id. Both items here pass the
        // boolean flag as true.
        MenuBean auto = new MenuBean(1002, getString(R.string.menu_slim_legs_auto),
                R.drawable.selector_slim_legs_auto_menu, true, "auto");
        menus.add(auto);

        // Manual entry for slim legs, id 1003, using the manual icon shared by several other sub
        // menus.
        MenuBean manual = new MenuBean(1003, getString(R.string.menu_slim_legs_manual),
                R.drawable.selector_function_manual, true, "manual");
        menus.add(manual);
    }

    /** arms */
    public static void addArmMenus(List<MenuBean> menus){
        // Arm menu order is: whole arms, divider, the four limb sides, divider, manual. That makes
        // seven entries, two of them dividers built with arguments 1 and 0.
        MenuBean arm = new MenuBean(3100, getString(R.string.feature_body_arms_arms),
                R.drawable.selector_arms_all, true, "arms");
        menus.add(arm);

        // The divider's argument is 1 here and 0 before the manual entry. Adapters that read
        // DivideMenuBean see these two values.
        menus.add(new DivideMenuBean(1));

        // Left upper arm uses MENU_SUB_SLIM_BACK (3102); the constant names do not follow the limb
        // each one labels here.
        MenuBean upperL = new MenuBean(MENU_SUB_SLIM_BACK, getString(R.string.feature_body_arms_upperl),
                R.drawable.selector_arms_upper_left, true, "upperL");
        menus.add(upperL);

        MenuBean forearmL = new MenuBean(MENU_SUB_SLIM_LOWER_ARMS, getString(R.string.feature_body_arms_forearml),
                R.drawable.selector_arms_fore_left, true, "forearmL");
        menus.add(forearmL);

        MenuBean upperR = new MenuBean(MENU_SUB_SLIM_ARMS, getString(R.string.feature_body_arms_upperr),
                R.drawable.selector_arms_upper_right, true, "upperR");
        menus.add(upperR);

        MenuBean forearmR = new MenuBean(MENU_SUB_SLIM_UPPER_ARMS, getString(R.string.feature_body_arms_forearmr),
                R.drawable.selector_arms_fore_right, true, "forearmR");
        menus.add(forearmR);

        // Second divider, with argument 0. It separates the four side items from the manual item.
        menus.add(new DivideMenuBean(0));

        // Manual arm entry, id 3105. It is the only arm item built without the boolean flag.
        MenuBean manual = new MenuBean(3105, getString(R.string.feature_body_arms_manual),
                R.drawable.selector_function_manual, "manual");
        menus.add(manual);
    }

    /**
     * Reshape-sticker menu: manual reshape (2268), adjust (2263), then an eraser entry that also
     * carries a paint label and icon. The first two both use the key "reshape".
     */
    public static void addReshapeStickerMenus(List<MenuBean> menus){
        //手动变形
        MenuBean menuReshape = new MenuBean(2268,
                getString(R.string.menu_sticker_reshape),
                R.drawable.selector_reshape_menu,
                "reshape");
        menus.add(menuReshape);

        //调整
        MenuBean menuBeauty =new MenuBean(MENU_SUB_ERASER_ADJUST,
                getString(R.string.menu_sticker_adjust),
                R.drawable.selector_transform_menu,
                "reshape");
        menus.add(menuBeauty);

        //橡皮擦/画笔
        MenuBean menuEraser = new AttachableMenu(MENU_SUB_ERASER_PAINT,
                getString(R.string.menu_smooth_eraser),
                R.drawable.selector_eraser_menu,
                getString(R.string.menu_sticker_paint),
                R.drawable.selector_paint_menu,
                "eraser");
        menus.add(menuEraser);
    }

    /**
     * Appends nature, macho and top. Only nature is built without the boolean flag.
     */
    public static void addBeautyBodyMenus(List<MenuBean> menus){
        MenuBean menuNature = new MenuBean(MENU_SUB_BODY_BEAUTY_NATURE,
                getString(R.string.menu_beauty_body_nature),
                R.drawable.selector_menu_beauty_body_nature,
                "nature");
        menus.add(menuNature);

        MenuBean menuBanana = new MenuBean(MENU_SUB_BODY_BEAUTY_MACHO,
                getString(R.string.menu_beauty_body_banana),
                R.drawable.selector_menu_beauty_body_banana, true,
                "macho");
        menus.add(menuBanana);

        MenuBean menuTop = new MenuBean(MENU_SUB_BODY_BEAUTY_TOP,
                getString(R.string.menu_beauty_body_top),
                R.drawable.selector_menu_beauty_body_top, true,
                "top");
        menus.add(menuTop);
    }



    /**
     * Appends nine skin tools. Their ids (400 to 414) are not in numeric order, so list position,
     * not id, sets display order.
     */
    public static void addBeautySkinMenus(List<MenuBean> menus){
        MenuBean menuSmooth = new MenuBean(400, getString(R.string.menu_beauty_smooth), R.drawable.selector_smooth_menu,
                "smooth");
        menus.add(menuSmooth);

        // Acne is the only item here that passes the flag explicitly as false; the others either
        // pass true or use the constructor without it.
        MenuBean menuAcne = new MenuBean(405, getString(R.string.menu_beauty_acne), R.drawable.selector_acne_menu, false,
                "acne");
        menus.add(menuAcne);

        MenuBean menuEven = new MenuBean(410, getString(R.string.menu_beauty_even), R.drawable.selector_even_menu, true,
                "even");
        menus.add(menuEven);

        MenuBean menuTexture = new MenuBean(406, getString(R.string.menu_beauty_texture), R.drawable.selector_texture_menu,
                "texture");
        menus.add(menuTexture);

        MenuBean menuEyebag = new MenuBean(402, getString(R.string.menu_beauty_eyebag), R.drawable.selector_eyebag_menu,
                "eyebag");
        menus.add(menuEyebag);

        MenuBean menuNasolabial = new MenuBean(403, getString(R.string.menu_beauty_nasolabial), R.drawable.selector_nasolabial_menu, true,
                "nasolabial");
        menus.add(menuNasolabial);

        MenuBean menuMatt = new MenuBean(407, getString(R.string.menu_matt), R.drawable.selector_matte_menu, true,
                "matte");
        menus.add(menuMatt);

        MenuBean menuTeeth = new MenuBean(401, getString(R.string.menu_beauty_teeth), R.drawable.selector_teeth_menu, true,
                "teeth");
        menus.add(menuTeeth);

        MenuBean menuSkin = new MenuBean(414, getString(R.string.menu_beauty_skin), R.drawable.selector_bewauty_skin_menu, true,
                "skin");
        menus.add(menuSkin);
    }

    /**
     * Belly menu: auto (600) and manual (601). Only manual passes the flag.
     */
    public static void addBellyMenus(List<MenuBean> menus){
        MenuBean menu = new MenuBean(600, getString(R.string.menu_belly), R.drawable.selector_belly_menu,
                "auto");
        menus.add(menu);

        MenuBean menuManual = new MenuBean(601, getString(R.string.menu_belly_manual), R.drawable.selector_function_manual, true,
                "manual");
        menus.add(menuManual);
    }

    /**
     * Chest menu: auto (800) and manual (801), both with the flag set to true.
     */
    public static void addChestMenus(List<MenuBean> menus){
        MenuBean menu = new MenuBean(800, getString(R.string.menu_chest_auto), R.drawable.selector_chest_menu, true,
                "auto");
        menus.add(menu);

        MenuBean menuManual = new MenuBean(801, getString(R.string.menu_chest_munual), R.drawable.selector_function_manual, true,
                "manual");
        menus.add(menuManual);
    }

    /** 脸部重构 */
    public static void addFaceReshapeMenus(List<MenuBean> menus) {
        //1. shape 脸型
        List<MenuBean> subShape = new ArrayList<>(5);
        // Face reshape ids are FaceReshapeType ordinals. Reordering or inserting enum constants
        // therefore changes these ids, and anything that stores or compares them would shift too.
        subShape.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_SHAPE_NATURAL.ordinal(), getString(R.string.menu_shape_natural), R.drawable.selector_shape_natural, "natural", false));
        subShape.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_SHAPE_OVAL.ordinal(), getString(R.string.menu_shape_oval), R.drawable.selector_shape_oval, "oval", false));
        subShape.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_SHAPE_ROUND.ordinal(), getString(R.string.menu_shape_round), R.drawable.selector_shape_round, true, "round", true));
        subShape.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_SHAPE_JAWLINE.ordinal(), getString(R.string.menu_shape_jawline), R.drawable.selector_shape_jawline, true, "jawline", true));
        // Group entries use the constructor that takes a child list and no icon. Their own ids are
        // also ordinals.
        MenuBean shape = new MenuBean(FaceReshapeType.RESHAPE_TYPE_SHAPE.ordinal(), getString(R.string.menu_shape), subShape, "shape");
        menus.add(shape);
        //2. face 脸部整型
        List<MenuBean> subFace = new ArrayList<>(12);
        // In each group, the list's starting capacity is larger than the number of items added; it
        // is only a sizing hint.
        subFace.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_FACE_SHAVE.ordinal(), getString(R.string.menu_face_width), R.drawable.selector_face_width_menu, "width", true));
        subFace.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_FACE_JAWBONE.ordinal(), getString(R.string.menu_face_cheek), R.drawable.selector_face_cheek_menu, "cheek", true));
        subFace.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_FACE_NARROW.ordinal(), getString(R.string.menu_face_jaw), R.drawable.selector_face_jaw_menu, "jaw", false));
        subFace.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_FACE_CHIN.ordinal(), getString(R.string.menu_face_chin), R.drawable.selector_face_chin_menu, true, "chin", false));
        subFace.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_FACE_CHEEKBONE.ordinal(), getString(R.string.menu_face_cheekbones), R.drawable.selector_face_cheekbone, true, "cheekbone", true));
        subFace.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_FACE_FOREHEAD.ordinal(), getString(R.string.menu_forehead), R.drawable.selector_face_forehead, true, "forehead", true));
        subFace.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_FACE_SLIM.ordinal(), getString(R.string.menu_face_slim), R.drawable.selector_face_slim, true, "slim", true));
        // The face group holds seven shaping items and is added second, after shape.
        MenuBean face = new MenuBean(FaceReshapeType.RESHAPE_TYPE_FACE.ordinal(), getString(R.string.menu_face), subFace, "face");
        menus.add(face);
        //3. nose 鼻子
        List<MenuBean> subNose = new ArrayList<>(7);
        subNose.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_NOSE_SIZE.ordinal(), getString(R.string.menu_nose_size), R.drawable.selector_nose_size_menu, "size", false));
        subNose.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_NOSE_WIDTH.ordinal(), getString(R.string.menu_nose_width), R.drawable.selector_nose_width_menu, "width", true));
        subNose.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_NOSE_WIDE.ordinal(), getString(R.string.menu_nose_narrow), R.drawable.selector_nose_narrow_menu, "narrow", true));
        subNose.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_NOSE_LENGTH.ordinal(), getString(R.string.menu_nose_height), R.drawable.selector_nose_height_menu, "height", false));
        subNose.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_NOSE_TIP.ordinal(), getString(R.string.menu_nose_tip), R.drawable.selector_nose_tip_menu, "tip", true));
        MenuBean nose = new MenuBean(FaceReshapeType.RESHAPE_TYPE_NOSE.ordinal(), getString(R.string.menu_nose), subNose, "nose");
        // pro is set before updateSubMenusPro is called, so whatever that method derives from pro
        // sees true. Only the nose and eyes groups do this.
        nose.pro = true;
        // If this call were moved above the assignment, the children would be updated from the old
        // pro value.
        nose.updateSubMenusPro();
        menus.add(nose);
        //4. eyes 眼睛
        List<MenuBean> subEyes = new ArrayList<>(11);
        subEyes.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_EYE_ENLARGE.ordinal(), getString(R.string.menu_eyes_size), R.drawable.selector_eyes_size_menu, "size", true));
        subEyes.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_EYE_WIDTH.ordinal(), getString(R.string.menu_eyes_width), R.drawable.selector_eyes_width_menu, "width", true));
        subEyes.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_EYE_HEIGHT.ordinal(), getString(R.string.menu_eyes_height), R.drawable.selector_eyes_height_menu, "height",true));
        subEyes.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_EYE_DISTANCE.ordinal(), getString(R.string.menu_eyes_distance), R.drawable.selector_eyes_distance_menu, "distance",true));
        subEyes.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_EYE_ANGLE.ordinal(), getString(R.string.menu_eyes_angle), R.drawable.selector_eyes_angle_menu, "angle",true));
        MenuBean eyes = new MenuBean(FaceReshapeType.RESHAPE_TYPE_EYES.ordinal(), getString(R.string.menu_reshape_eyes), subEyes, "eyes");
        // Same order as for nose: set pro, then update the sub menus.
        eyes.pro = true;
        eyes.updateSubMenusPro();
        menus.add(eyes);
        //5. lips 嘴型
        List<MenuBean> subLips = new ArrayList<>(6);
        subLips.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_LIPS_SIZE.ordinal(), getString(R.string.menu_lips_size), R.drawable.selector_lips_size_menu, "size", true));
        subLips.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_LIPS_WIDTH.ordinal(), getString(R.string.menu_lips_width), R.drawable.selector_lips_width_menu, "width", true));
        subLips.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_LIPS_HEIGHT.ordinal(), getString(R.string.menu_lips_height), R.drawable.selector_lips_height_menu, true, "height", true));
        subLips.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_LIPS_SMILE.ordinal(), getString(R.string.menu_lips_smile), R.drawable.selector_lips_smile_menu, true, "smile", true));
        subLips.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_LIPS_UPPER.ordinal(), getString(R.string.menu_lips_upper), R.drawable.selector_lips_upper_menu, true, "upper", true));
        subLips.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_LIPS_LOWER.ordinal(), getString(R.string.menu_lips_lower), R.drawable.selector_lips_lower_menu, true, "lower", true));
        // The lips group leaves pro at whatever MenuBean sets by default.
        MenuBean lips = new MenuBean(FaceReshapeType.RESHAPE_TYPE_LIPS.ordinal(), getString(R.string.menu_lips), subLips, "lips");
        menus.add(lips);
        //6. eyebrows 眉型
        List<MenuBean> subEyebrows = new ArrayList<>(7);
        subEyebrows.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_EYEBROW_THICK.ordinal(), getString(R.string.menu_eyebrows_thick), R.drawable.selector_eyebrows_thick_menu, "thick", true));
        subEyebrows.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_EYEBROW_LIFT.ordinal(), getString(R.string.menu_eyebrows_lift), R.drawable.selector_eyebrows_lift_menu, "lift",true));
        subEyebrows.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_EYEBROW_SHAPE.ordinal(), getString(R.string.menu_eyebrows_shape), R.drawable.selector_eyebrows_shape_menu, true, "shape",true));
        subEyebrows.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_EYEBROW_TILT.ordinal(), getString(R.string.menu_eyebrows_tilt), R.drawable.selector_eyebrows_tilt_menu, true, "tilt",true));
        subEyebrows.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_EYEBROW_DISTANCE.ordinal(), getString(R.string.menu_eyebrows_distance), R.drawable.selector_eyebrows_distance_menu, true, "distance", true));
        // The eyebrows group is added last, so the list ends with it: shape, face, nose, eyes,
        // lips, eyebrows.
        MenuBean eyebrows = new MenuBean(FaceReshapeType.RESHAPE_TYPE_EYEBROWS.ordinal(), getString(R.string.menu_eyebrows), subEyebrows, "eyebrows");
        menus.add(eyebrows);
    }
    /**主要添加"自由伸展"*/
    public static void addStretchMenus(List<MenuBean> menus){
        // Uses the same id as the body list's stretch entry, but with the "_sel" icon and the key
        // "stretch" instead of "belly".
        MenuBean menuStretch = new MenuBean(MENU_SUB_BODY_STRETCH, getString(R.string.menu_free_stretch),
                R.drawable.edit_icon_body_tall_sel, "stretch");
        menus.add(menuStretch);
    }

    /**
     * Appends body, face, filter and tone to menu, and all body then face children to subList. The
     * same two list objects are passed to the body and face MenuBean constructors and copied into
     * subList. Both lists must be non-null and are not cleared first.
     */
    public static void addMainMenus(List<MenuBean> menu, List<MenuBean> subList) {
        List<MenuBean> subBodyMenus = getBodyMenus();
        List<MenuBean> subFaceMenus = getFaceMenus();

        // Body children come before face children, which is the order hasMenuId searches them in.
        subList.addAll(subBodyMenus);
        subList.addAll(subFaceMenus);

        //美体
        MenuBean menuBody = new MenuBean(MENU_MAIN_BODY,
                getString(R.string.menu_body),
                R.drawable.selector_edit_icon_body,
                subBodyMenus,
                "body");
        menu.add(menuBody);
        //脸部
        MenuBean menuFace = new MenuBean(MENU_MAIN_FACE,
                getString(R.string.menu_face),
                R.drawable.selector_edit_icon_selfie,
                subFaceMenus,
                "face");
        menu.add(menuFace);

        //滤镜
        MenuBean menuFilter = new MenuBean(MENU_MAIN_FILTER,
                getString(R.string.menu_filter),
                R.drawable.selector_edit_icon_filter,
                "filter");
        // Filter and tone are added without children, so they have no entries in subList.
        menu.add(menuFilter);

        //调整
        MenuBean menuTone = new MenuBean(MENU_MAIN_TONE,
                getString(R.string.menu_tone),
                R.drawable.selector_edit_icon_adjust,
                "edit");
        menu.add(menuTone);
    }

    /**
     * Manual tool bar: back (5), an unlabelled entry with id -1, freeze (6), unfreeze (7), fill
     * (8), clear (9). Back takes its icon from another module's R class.
     */
    public static void addManualMenus(List<MenuBean> menuItems) {
        MenuBean menuBack = new MenuBean(MENU_SUB_BODY_MANUAL_BACK,
                getString(R.string.menu_remode_back),
                com.prilaren.album.R.drawable.album_btn_back,
                "back");
        menuItems.add(menuBack);

        // Id -1 with an empty label and key sits between back and the tools. It still uses the
        // MenuBean constructor with the refine icon.
        MenuBean menuDivide1 = new MenuBean(-1,
                "",
                R.drawable.selector_manual_icon_refine,
                "");
        menuItems.add(menuDivide1);

        MenuBean menuFreeze = new MenuBean(MENU_SUB_BODY_MANUAL_FREEZE,
                getString(R.string.menu_remode_freeze),
                R.drawable.selector_manual_icon_freeze,
                "freeze");
        menuItems.add(menuFreeze);

        MenuBean menuUnfreeze = new MenuBean(MENU_SUB_BODY_MANUAL_UNFREEZE,
                getString(R.string.menu_remode_unfreeze),
                R.drawable.selector_manual_icon_unfreeze,
                "unfreeze");
        menuItems.add(menuUnfreeze);

        MenuBean menuFill = new MenuBean(MENU_SUB_BODY_MANUAL_FILL,
                getString(R.string.menu_remode_fill),
                R.drawable.selector_manual_icon_fill,
                "fill");
        menuItems.add(menuFill);

        // The clear entry uses the key "delete" and the freeze selector icon.
        MenuBean menuClear = new MenuBean(MENU_SUB_BODY_MANUAL_CLEAR,
                getString(R.string.menu_remode_clear),
                R.drawable.selector_manual_icon_freeze,
                "delete");
        menuItems.add(menuClear);
    }

    /**
     * Manual reshape tools in order: reshape (2080), refine (2081), resize/pinch (2082), restore
     * (2083), freeze (2084). Local variable names do not match the items they hold, so go by the
     * ids.
     */
    public static void addManualReshapeMenus(List<MenuBean> menus) {
        MenuBean menuBack = new MenuBean(MENU_SUB_BODY_MANUAL_RESHAPE,
                getString(R.string.menu_remode_reshape),
                R.drawable.selector_manual_icon_reshape,
                "reshape");
        menus.add(menuBack);

        MenuBean menuDivide1 = new MenuBean(MENU_SUB_BODY_MANUAL_REFINE,
                getString(R.string.menu_remode_refine),
                R.drawable.selector_manual_icon_refine,
                "refine");
        menus.add(menuDivide1);

        // The only MultiStateMenuBean in this class; multiState is set after construction, before
        // the item is added.
        MultiStateMenuBean menuFreeze = new MultiStateMenuBean(MENU_SUB_BODY_MANUAL_RESIZE,
                getString(R.string.menu_remode_resize),
                R.drawable.selector_manual_icon_pinch,
                "pinch");
        menuFreeze.multiState = true;
        menus.add(menuFreeze);

        MenuBean menuUnfreeze = new MenuBean(MENU_SUB_BODY_MANUAL_RESTORE,
                getString(R.string.menu_remode_restore),
                R.drawable.selector_manual_icon_restore,
                "restore");
        menus.add(menuUnfreeze);

        // Freeze here uses id 2084. That is separate from the manual bar's freeze id 6, though
        // both share the label and icon.
        MenuBean menuFill = new MenuBean(MENU_SUB_BODY_RESHAPE_FREEZE,
                getString(R.string.menu_remode_freeze),
                R.drawable.selector_manual_icon_freeze, true,
                "freeze");
        menus.add(menuFill);
    }

    /**
     * Touch-up menu: auto, a no-argument divider, then six regions. The cheek item uses id 1905
     * (TOUCH_FACE) and the jaw item uses 1906 (TOUCH_MBAR).
     */
    public static void addTouchupMenus(List<MenuBean> menus){
        //自动
        MenuBean menuAuto = new MenuBean(MENU_SUB_FACE_TOUCH_AUTO,
                getString(R.string.function_auto),
                R.drawable.selector_touchup_auto_menu, true,
                "auto");
        menus.add(menuAuto);

        //分隔符
        MenuBean divide = new DivideMenuBean();
        menus.add(divide);

        //眉毛
        MenuBean menuEyeBrow = new MenuBean(MENU_SUB_FACE_TOUCH_EYEBROW,
                getString(R.string.menu_eyebrows),
                R.drawable.selector_eyebrow_menu,
                "eyebrow");
        menus.add(menuEyeBrow);

        //鼻子
        MenuBean menuNose = new MenuBean(MENU_SUB_FACE_TOUCH_NOSE,
                getString(R.string.menu_nose),
                R.drawable.selector_nose_menu,
                "nose");
        menus.add(menuNose);

        //嘴唇
        MenuBean menuLip = new MenuBean(MENU_SUB_FACE_TOUCH_NLIP,
                getString(R.string.menu_lips),
                R.drawable.selector_lips_menu,
                true,
                "lips");
        menus.add(menuLip);

        //额头
        MenuBean menuOol = new MenuBean(MENU_SUB_FACE_TOUCH_OOL,
                getString(R.string.menu_stereo_forehead),
                R.drawable.selector_forehead_menu, true,
                "forehead");
        menus.add(menuOol);

        //脸颊
        MenuBean menuBar = new MenuBean(MENU_SUB_FACE_TOUCH_FACE,
                getString(R.string.menu_face_cheek),
                R.drawable.selector_face_cheek_menu,
                true,
                "cheek");
        menus.add(menuBar);

        //下巴
        MenuBean menuFace = new MenuBean(MENU_SUB_FACE_TOUCH_MBAR,
                getString(R.string.menu_face_jaw),
                R.drawable.selector_face_chin_menu,
                "jaw");
        menus.add(menuFace);
    }

    /**
     * Sticker menu: adjust, eraser/paint, horizontal flip, vertical flip. Unlike
     * addReshapeStickerMenus it has no manual reshape entry. The two flips are NotClickableMenu
     * instances.
     */
    public static void addStickerMenus(List<MenuBean> menus){
        //调整
        MenuBean menuAdjust = new MenuBean(MENU_SUB_ERASER_ADJUST,
                getString(R.string.menu_sticker_adjust),
                R.drawable.selector_transform_menu,
                "reshape");
        menus.add(menuAdjust);

        //橡皮擦/画笔
        MenuBean menuEraser = new AttachableMenu(MENU_SUB_ERASER_PAINT,
                getString(R.string.menu_smooth_eraser),
                R.drawable.selector_eraser_menu,
                getString(R.string.menu_sticker_paint),
                R.drawable.selector_paint_menu,
                "eraser");
        menus.add(menuEraser);

        //左右翻转
        MenuBean menuHorizontal = new NotClickableMenu(MENU_SUB_ERASER_HORIZONTAL,
                getString(R.string.menu_sticker_horizontal),
                R.drawable.selector_horizontal_menu,
                "horizontal");
        menus.add(menuHorizontal);

        //上下翻转
        MenuBean menuVertical = new NotClickableMenu(MENU_SUB_ERASER_VERTICAL,
                getString(R.string.menu_sticker_vertical),
                R.drawable.selector_vertical_menu,
                "vertical");
        menus.add(menuVertical);
    }

    /**
     * Slim menu: two auto variants (1203, then 1202), a divider, then manual (1204). Ids are not
     * in display order, and all three items pass the flag as true.
     */
    public static void addSlimMenus(List<MenuBean> menus) {
        MenuBean slim1 = new MenuBean(1203, getString(R.string.menu_slim_auto),
                R.drawable.selector_slim_auto_menu, true, "slim1");
        menus.add(slim1);

        MenuBean slim2 = new MenuBean(1202, getString(R.string.menu_slim_auto2),
                R.drawable.selector_slim3_menu, true, "slim2");
        menus.add(slim2);

        // The no-argument divider separates the two auto modes from the manual mode.
        menus.add(new DivideMenuBean());

        MenuBean manual = new MenuBean(1204, getString(R.string.menu_slim_manual),
                R.drawable.selector_function_manual, true, "manual");
        menus.add(manual);
    }

}
