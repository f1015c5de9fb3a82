/*
 * Builds the editor's menu trees as MenuBean lists, resolving every label through App.appContext
 * at call time, so each call creates fresh beans. addMainMenus is the root: it builds the body and
 * face groups, puts four root entries into the caller's main list and those groups' children into
 * the caller's flat list. containsMenuId rebuilds that tree on every call just to search its ids.
 * The other add methods append one feature's sub-menus to a caller-owned list, getToneMenus
 * returns its list directly, and in addReshapeMenus every id is an ordinal of FaceReshapeType, so
 * reordering that enum changes those ids.
 */
package com.calvinia.muscle.editor.agreement;

import com.calvinia.muscle.editor.App;
import com.calvinia.muscle.editor.bean.DivideMenuBean;
import com.calvinia.muscle.editor.bean.FaceMenuBean;
import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.geometry.FaceReshapeType;

import java.util.ArrayList;
import java.util.List;

public class MenuConfig {

    /**
     * Returns eight body entries in display order; the capacity of 9 only presizes the list and is
     * not a count.
     */
    private static List<MenuBean> getBodyMenus() {
        List<MenuBean> bodyMenus = new ArrayList<>(9);
        bodyMenus.add(new MenuBean(42, getString(R.string.menu_beauty_body), R.drawable.edit_icon_body_auto_nor, "auto"));
        bodyMenus.add(new MenuBean(8, getString(R.string.menu_slim), R.drawable.edit_icon_body_slim_nor, "waist"));
        // Id 39 appears again as the single entry of addStretchMenus, with the same label but a
        // different drawable.
        bodyMenus.add(new MenuBean(39, getString(R.string.menu_free_stretch), R.drawable.edit_icon_body_tall_nor, "stretch"));
        bodyMenus.add(new MenuBean(13, getString(R.string.menu_boob), R.drawable.edit_icon_body_muscle, "muscle"));
        bodyMenus.add(new MenuBean(16, getString(R.string.menu_belly), R.drawable.edit_icon_body_belly_nor, "belly"));
        bodyMenus.add(new MenuBean(10, getString(R.string.menu_slim_legs), R.drawable.edit_icon_body_legs_nor, "legs"));
        // The hip and skin entries use MenuBean constructors that take extra boolean flags; the
        // other body entries use the shorter form.
        bodyMenus.add(new MenuBean(11, getString(R.string.menu_butt), R.drawable.edit_icon_body_hip_nor, false, "hip"));
        bodyMenus.add(new MenuBean(34, getString(R.string.menu_skin), R.drawable.edit_icon_body_skin_nor, true, false, "skin"));
        return bodyMenus;
    }

    /**
     * Returns three face entries (ids 24, 7, 14); addMainMenus uses this list as the face root's
     * children.
     */
    private static List<MenuBean> getFaceMenus() {
        List<MenuBean> faceSubMenus = new ArrayList<>(6);
        faceSubMenus.add(new MenuBean(24, getString(R.string.menu_faceretouch), R.drawable.edit_icon_selfie_face, "reshape"));
        faceSubMenus.add(new MenuBean(7, getString(R.string.menu_beauty), R.drawable.edit_icon_selfie_beauty, "retouch"));
        faceSubMenus.add(new MenuBean(14, getString(R.string.menu_stereo), R.drawable.edit_icon_selfie_touchup, "touchup"));
        return faceSubMenus;
    }

    /**
     * Every builder here goes through this, so App.appContext must be set before any menu is
     * built; labels come out in the context's current locale.
     */
    private static String getString(int res) {
        return App.appContext.getString(res);
    }

    /**
     * Unlike the add methods this returns a new list of thirteen entries; ids are in display
     * order, not numeric order, e.g. 1705 sits third between 1601 and 1602. None of these ids are
     * visible to containsMenuId.
     */
    public static List<MenuBean> getToneMenus() {
        List<MenuBean> toneSubMenus = new ArrayList<>(12);
        toneSubMenus.add(new MenuBean(1600, getString(R.string.menu_tone_brightness), R.drawable.selector_edit_icon_adjust_briness, "brightness"));
        toneSubMenus.add(new MenuBean(1601, getString(R.string.menu_tone_contrast), R.drawable.selector_edit_icon_adjust_contrast, "teeth"));
        toneSubMenus.add(new MenuBean(1705, getString(R.string.menu_tone_detail), R.drawable.selector_edit_icon_adjust_detail, "detail"));
        toneSubMenus.add(new MenuBean(1602, getString(R.string.menu_tone_saturation), R.drawable.selector_edit_icon_adjust_sat, "saturation"));
        toneSubMenus.add(new MenuBean(1603, getString(R.string.menu_tone_vibrance), R.drawable.selector_edit_icon_adjust_vibrance, "vibrance"));
        toneSubMenus.add(new MenuBean(1604, getString(R.string.menu_tone_sharpen), R.drawable.selector_edit_icon_adjust_sharpen, "sharpen"));
        toneSubMenus.add(new MenuBean(1605, getString(R.string.menu_tone_ambiance), R.drawable.selector_edit_icon_adjust_ambience, "ambiance"));
        toneSubMenus.add(new MenuBean(1606, getString(R.string.menu_tone_highlight), R.drawable.selector_edit_icon_adjust_highlight, "highlights"));
        toneSubMenus.add(new MenuBean(1607, getString(R.string.menu_tone_shadows), R.drawable.selector_edit_icon_adjust_shadow, "shadows"));
        toneSubMenus.add(new MenuBean(1609, getString(R.string.menu_tone_temp), R.drawable.selector_edit_icon_adjust_temp, "temp"));
        toneSubMenus.add(new MenuBean(1702, getString(R.string.menu_tone_hue), R.drawable.selector_edit_icon_adjust_hue, "hue"));
        toneSubMenus.add(new MenuBean(1700, getString(R.string.menu_tone_grain), R.drawable.selector_edit_icon_adjust_grain, "grain"));
        toneSubMenus.add(new MenuBean(1701, getString(R.string.menu_tone_exposure), R.drawable.selector_edit_icon_adjust_exposure, "exposure"));
        return toneSubMenus;
    }

    /**
     * Rebuilds the whole main tree and its flat child list on every call, then searches the four
     * root ids and then the eleven child ids. For example 1 (body) and 42 (first body child)
     * return true, while 1600 from getToneMenus or 3400 from addBeautyBodyMenus return false
     * because only the two lists filled by addMainMenus are searched.
     */
    public static boolean containsMenuId(int id) {
        List<MenuBean> menuMains = new ArrayList<>();
        List<MenuBean> menuSubs = new ArrayList<>();
        addMainMenus(menuMains, menuSubs);
        for (MenuBean mainBean : menuMains) {
            // Null entries are skipped rather than failing the search, in both loops.
            if (mainBean != null && mainBean.id == id) {
                return true;
            }
        }
        for (MenuBean subMenu : menuSubs) {
            if (subMenu != null && subMenu.id == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Like every add method here, this appends to the caller's list without clearing it, so
     * calling it twice on one list duplicates the entries.
     */
    public static void addBeautyBodyMenus(List<MenuBean> beautyBodySubMenus) {
        beautyBodySubMenus.add(new MenuBean(3400, getString(R.string.menu_beauty_body_nature), R.drawable.selector_menu_beauty_body_nature, "nature"));
        beautyBodySubMenus.add(new MenuBean(3402, getString(R.string.menu_beauty_body_banana), R.drawable.selector_menu_beauty_body_banana, true, "macho"));
        beautyBodySubMenus.add(new MenuBean(3403, getString(R.string.menu_beauty_body_top), R.drawable.selector_menu_beauty_body_top, true, "top"));
    }

    /**
     * Appends five skin entries; ids run 400, 406, 402, 403, 407, so display order does not follow
     * id order.
     */
    public static void addBeautySkinMenus(List<MenuBean> beautySkinSubMenus) {
        beautySkinSubMenus.add(new MenuBean(400, getString(R.string.menu_beauty_smooth), R.drawable.selector_smooth_menu, "smooth"));
        beautySkinSubMenus.add(new MenuBean(406, getString(R.string.menu_beauty_texture), R.drawable.selector_texture_menu, "texture"));
        beautySkinSubMenus.add(new MenuBean(402, getString(R.string.menu_beauty_eyebag), R.drawable.selector_eyebag_menu, "eyebag"));
        beautySkinSubMenus.add(new MenuBean(403, getString(R.string.menu_beauty_nasolabial), R.drawable.selector_nasolabial_menu, true, "nasolabial"));
        beautySkinSubMenus.add(new MenuBean(407, getString(R.string.menu_matt), R.drawable.selector_matte_menu, true, "matte"));
    }

    /**
     * The manual entry shares selector_function_manual with the manual entries of the chest, butt,
     * slim-legs and slim menus.
     */
    public static void addBellyMenus(List<MenuBean> bellySubMenus) {
        bellySubMenus.add(new MenuBean(600, getString(R.string.menu_belly), R.drawable.selector_belly_menu, "belly"));
        bellySubMenus.add(new MenuBean(601, getString(R.string.menu_belly_manual), R.drawable.selector_function_manual, true, "manual"));
    }

    /**
     * Both chest entries pass true as the extra flag.
     */
    public static void addChestMenus(List<MenuBean> chestSubMenus) {
        chestSubMenus.add(new MenuBean(800, getString(R.string.menu_chest_auto), R.drawable.selector_chest_menu, true, "auto"));
        chestSubMenus.add(new MenuBean(801, getString(R.string.menu_chest_munual), R.drawable.selector_function_manual, true, "manual"));
    }

    /**
     * Both butt entries pass false explicitly as the extra flag.
     */
    public static void addButtMenus(List<MenuBean> buttSubMenus) {
        buttSubMenus.add(new MenuBean(2010, getString(R.string.menu_butt), R.drawable.selector_butt_menu, false, "butt"));
        buttSubMenus.add(new MenuBean(2011, getString(R.string.menu_butt_manusl), R.drawable.selector_function_manual, false, "manual"));
    }

    /**
     * Appends six group MenuBeans in order shape, face, nose, eyes, lips, eyebrows; each group
     * gets a raw List of FaceMenuBean children. A group's id and its children's ids are all
     * FaceReshapeType ordinals, so they share one id space with each other.
     */
    public static void addReshapeMenus(List<MenuBean> reshapeSubMenus) {
        //脸型
        List shapeSubMenus = new ArrayList<>(5);
        // FaceMenuBean takes an optional boolean before the key and a required boolean after it;
        // the first two shape entries use the shorter form.
        shapeSubMenus.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_SHAPE_NATURAL.ordinal(), getString(R.string.menu_shape_natural), R.drawable.selector_shape_natural, "natural", false));
        shapeSubMenus.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_SHAPE_OVAL.ordinal(), getString(R.string.menu_shape_oval), R.drawable.selector_shape_oval, "oval", false));
        shapeSubMenus.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_SHAPE_ROUND.ordinal(), getString(R.string.menu_shape_round), R.drawable.selector_shape_round, true, "round", true));
        shapeSubMenus.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_SHAPE_JAWLINE.ordinal(), getString(R.string.menu_shape_jawline), R.drawable.selector_shape_jawline, true, "jawline", true));
        // The capacities given to these lists (5, 12, 7, 11, 6, 7) only presize them; the groups
        // hold 4, 7, 5, 5, 6 and 5 children.
        reshapeSubMenus.add(new MenuBean(FaceReshapeType.RESHAPE_TYPE_SHAPE.ordinal(), getString(R.string.menu_shape), shapeSubMenus, "shape"));
        //脸型
        List faceSubMenus = new ArrayList<>(12);
        faceSubMenus.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_FACE_SHAVE.ordinal(), getString(R.string.menu_face_width), R.drawable.selector_face_width_menu, "width", true));
        faceSubMenus.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_FACE_JAWBONE.ordinal(), getString(R.string.menu_face_cheek), R.drawable.selector_face_cheek_menu, "cheek", true));
        faceSubMenus.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_FACE_NARROW.ordinal(), getString(R.string.menu_face_jaw), R.drawable.selector_face_jaw_menu, "jaw", false));
        faceSubMenus.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_FACE_CHIN.ordinal(), getString(R.string.menu_face_chin), R.drawable.selector_face_chin_menu, true, "chin", false));
        faceSubMenus.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_FACE_CHEEKBONE.ordinal(), getString(R.string.menu_face_cheekbones), R.drawable.selector_face_cheekbone, true, "cheekbone", true));
        faceSubMenus.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_FACE_FOREHEAD.ordinal(), getString(R.string.menu_forehead), R.drawable.selector_face_forehead, true, "forehead", true));
        faceSubMenus.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_FACE_SLIM.ordinal(), getString(R.string.menu_face_slim), R.drawable.selector_face_slim, true, "slim", true));
        reshapeSubMenus.add(new MenuBean(FaceReshapeType.RESHAPE_TYPE_FACE.ordinal(), getString(R.string.menu_face), faceSubMenus, "face"));
        //Nose menu
        List noseSubMenus = new ArrayList<>(7);
        noseSubMenus.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_NOSE_SIZE.ordinal(), getString(R.string.menu_nose_size), R.drawable.selector_nose_size_menu, "size", false));
        noseSubMenus.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_NOSE_WIDTH.ordinal(), getString(R.string.menu_nose_width), R.drawable.selector_nose_width_menu, "width", true));
        noseSubMenus.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_NOSE_WIDE.ordinal(), getString(R.string.menu_nose_narrow), R.drawable.selector_nose_narrow_menu, "narrow", true));
        noseSubMenus.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_NOSE_LENGTH.ordinal(), getString(R.string.menu_nose_height), R.drawable.selector_nose_height_menu, "height", false));
        noseSubMenus.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_NOSE_TIP.ordinal(), getString(R.string.menu_nose_tip), R.drawable.selector_nose_tip_menu, "tip", true));
        // The nose group is kept in a variable so its flags can be changed before it is added.
        MenuBean noseMenu = new MenuBean(FaceReshapeType.RESHAPE_TYPE_NOSE.ordinal(), getString(R.string.menu_nose), noseSubMenus, "nose");
        // pro is assigned before updateSubMenusPro runs, and both happen before the group joins
        // reshapeSubMenus, so the list never holds the group in its earlier state.
        noseMenu.pro = true;
        noseMenu.updateSubMenusPro();
        reshapeSubMenus.add(noseMenu);
        //眼睛
        List eyeSubMenus = new ArrayList<>(11);
        eyeSubMenus.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_EYE_ENLARGE.ordinal(), getString(R.string.menu_eyes_size), R.drawable.selector_eyes_size_menu, "size", true));
        eyeSubMenus.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_EYE_WIDTH.ordinal(), getString(R.string.menu_eyes_width), R.drawable.selector_eyes_width_menu, "width", true));
        eyeSubMenus.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_EYE_HEIGHT.ordinal(), getString(R.string.menu_eyes_height), R.drawable.selector_eyes_height_menu, "height", true));
        eyeSubMenus.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_EYE_DISTANCE.ordinal(), getString(R.string.menu_eyes_distance), R.drawable.selector_eyes_distance_menu, "distance", true));
        eyeSubMenus.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_EYE_ANGLE.ordinal(), getString(R.string.menu_eyes_angle), R.drawable.selector_eyes_angle_menu, "angle", true));
        MenuBean eyeMenu = new MenuBean(FaceReshapeType.RESHAPE_TYPE_EYES.ordinal(), getString(R.string.menu_reshape_eyes), eyeSubMenus, "eyes");
        // Same ordering as the nose group: set pro, call updateSubMenusPro, then add.
        eyeMenu.pro = true;
        eyeMenu.updateSubMenusPro();
        reshapeSubMenus.add(eyeMenu);
        //mouth menu
        List mouthSubMenus = new ArrayList<>(6);
        mouthSubMenus.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_LIPS_SIZE.ordinal(), getString(R.string.menu_lips_size), R.drawable.selector_lips_size_menu, "size", true));
        mouthSubMenus.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_LIPS_WIDTH.ordinal(), getString(R.string.menu_lips_width), R.drawable.selector_lips_width_menu, "width", true));
        mouthSubMenus.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_LIPS_HEIGHT.ordinal(), getString(R.string.menu_lips_height), R.drawable.selector_lips_height_menu, true, "height", true));
        mouthSubMenus.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_LIPS_SMILE.ordinal(), getString(R.string.menu_lips_smile), R.drawable.selector_lips_smile_menu, true, "smile", true));
        mouthSubMenus.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_LIPS_UPPER.ordinal(), getString(R.string.menu_lips_upper), R.drawable.selector_lips_upper_menu, true, "upper", true));
        mouthSubMenus.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_LIPS_LOWER.ordinal(), getString(R.string.menu_lips_lower), R.drawable.selector_lips_lower_menu, true, "lower", true));
        // The lips group is held in a variable too, but its pro flag is left as the constructor
        // set it.
        MenuBean mouthMenu = new MenuBean(FaceReshapeType.RESHAPE_TYPE_LIPS.ordinal(), getString(R.string.menu_lips), mouthSubMenus, "lips");
        reshapeSubMenus.add(mouthMenu);
        //Eyebrow
        List eyebrowSubMenus = new ArrayList<>(7);
        eyebrowSubMenus.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_EYEBROW_THICK.ordinal(), getString(R.string.menu_eyebrows_thick), R.drawable.selector_eyebrows_thick_menu, "thick", true));
        eyebrowSubMenus.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_EYEBROW_LIFT.ordinal(), getString(R.string.menu_eyebrows_lift), R.drawable.selector_eyebrows_lift_menu, "lift", true));
        eyebrowSubMenus.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_EYEBROW_SHAPE.ordinal(), getString(R.string.menu_eyebrows_shape), R.drawable.selector_eyebrows_shape_menu, true, "shape", true));
        eyebrowSubMenus.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_EYEBROW_TILT.ordinal(), getString(R.string.menu_eyebrows_tilt), R.drawable.selector_eyebrows_tilt_menu, true, "tilt", true));
        eyebrowSubMenus.add(new FaceMenuBean(FaceReshapeType.RESHAPE_TYPE_EYEBROW_DISTANCE.ordinal(), getString(R.string.menu_eyebrows_distance), R.drawable.selector_eyebrows_distance_menu, true, "distance", true));
        // The eyebrow group is added directly and its pro flag is left as the constructor set it.
        reshapeSubMenus.add(new MenuBean(FaceReshapeType.RESHAPE_TYPE_EYEBROWS.ordinal(), getString(R.string.menu_eyebrows), eyebrowSubMenus, "eyebrows"));
    }

    /**
     * Appends a single entry reusing body id 39 and its label; with two lists holding id 39, a
     * lookup by id cannot tell which list an entry came from.
     */
    public static void addStretchMenus(List<MenuBean> stretchSubMenus) {
        stretchSubMenus.add(new MenuBean(39, getString(R.string.menu_free_stretch), R.drawable.edit_icon_body_tall_sel, "stretch"));
    }

    /**
     * Appends 1002 (with the extra flag true) then 1003 (short form without flags).
     */
    public static void addSlimLegsMenus(List<MenuBean> slimLegsSubMenus) {
        slimLegsSubMenus.add(new MenuBean(1002, getString(R.string.menu_slim_legs_auto), R.drawable.selector_slim_legs_auto_menu, true, "auto"));
        slimLegsSubMenus.add(new MenuBean(1003, getString(R.string.menu_slim_legs_manual), R.drawable.selector_function_manual, "manual"));
    }

    /**
     * The caller supplies both lists, which must be non-null; nothing is cleared first.
     * allSubMenus receives the eight body children followed by the three face children, the same
     * bean instances that are handed to the body and face roots.
     */
    public static void addMainMenus(List<MenuBean> mainMenus, List<MenuBean> allSubMenus) {
        List<MenuBean> bodySubMenus = getBodyMenus();
        List<MenuBean> faceSubMenus = getFaceMenus();
        allSubMenus.addAll(bodySubMenus);
        allSubMenus.addAll(faceSubMenus);
        mainMenus.add(new MenuBean(1, getString(R.string.menu_body), R.drawable.selector_edit_icon_body, bodySubMenus, "body"));
        mainMenus.add(new MenuBean(2, getString(R.string.menu_face), R.drawable.selector_edit_icon_selfie, faceSubMenus, "face"));
        // The filter and tone roots take no child list; tone entries come separately from
        // getToneMenus.
        mainMenus.add(new MenuBean(5, getString(R.string.menu_filter), R.drawable.selector_edit_icon_filter, "filter"));
        mainMenus.add(new MenuBean(6, getString(R.string.menu_tone), R.drawable.selector_edit_icon_adjust, "edit"));
    }

    /**
     * Appends two automatic entries, then a DivideMenuBean separator, then the manual entry; 1203
     * is listed before 1202.
     */
    public static void addSlimMenus(List<MenuBean> slimSubMenus) {
        slimSubMenus.add(new MenuBean(1203, getString(R.string.menu_slim_auto), R.drawable.selector_slim_auto_menu, true, "auto_slim"));
        slimSubMenus.add(new MenuBean(1202, getString(R.string.menu_slim_auto2), R.drawable.selector_slim3_menu, true, "auto_waist3"));
        // The separator occupies a slot, so the manual entry lands at index 3 of a list that
        // started empty, not index 2.
        slimSubMenus.add(new DivideMenuBean());
        slimSubMenus.add(new MenuBean(1204, getString(R.string.menu_slim_manual), R.drawable.selector_function_manual, "manual"));
    }

    /**
     * From an empty list the result is auto at index 0, the separator at 1, and six face-part
     * entries at indexes 2 to 7.
     */
    public static void addTouchupMenus(List<MenuBean> touchupSubMenus) {
        touchupSubMenus.add(new MenuBean(1900, getString(R.string.function_auto), R.drawable.selector_touchup_auto_menu, true, "auto"));
        touchupSubMenus.add(new DivideMenuBean());
        touchupSubMenus.add(new MenuBean(1901, getString(R.string.menu_eyebrows), R.drawable.selector_eyebrow_menu, "eyebrow"));
        touchupSubMenus.add(new MenuBean(1902, getString(R.string.menu_nose), R.drawable.selector_nose_menu, "nose"));
        // The lips, forehead, cheek and jaw entries pass true as the extra flag; eyebrow and nose
        // use the short form.
        touchupSubMenus.add(new MenuBean(1903, getString(R.string.menu_lips), R.drawable.selector_lips_menu, true, "lips"));
        touchupSubMenus.add(new MenuBean(1904, getString(R.string.menu_stereo_forehead), R.drawable.selector_forehead_menu, true, "forehead"));
        touchupSubMenus.add(new MenuBean(1905, getString(R.string.menu_face_cheek), R.drawable.selector_face_cheek_menu, true, "cheek"));
        touchupSubMenus.add(new MenuBean(1906, getString(R.string.menu_face_jaw), R.drawable.selector_face_chin_menu, true, "jaw"));
    }

}
