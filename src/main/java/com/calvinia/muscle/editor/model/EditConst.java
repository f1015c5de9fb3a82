/*
 * Static constants for the editing tools: alpha and blur ranges on a 0 to 1 scale, pixel sizes for
 * radii, stickers and brushes, default slider values for beauty, makeup, relight and reshape,
 * trial counts and segment timing. The pixel sizes call ScreenUtils while the class initializes,
 * so they are fixed from the first access to EditConst onward and do not follow later display
 * changes.
 */
package com.calvinia.muscle.editor.model;

import android.graphics.Color;

import com.calvinia.muscle.editor.util.ScreenUtils;

public class EditConst {

    public static final float PATCH_MIN_ALPHA = 0f;

    public static final float PATCH_MAX_ALPHA = 1f;

    public static final float PATCH_DEFAULT_ALPHA = 1f;

    /**
     * Blur shares the 0 to 1 scale of alpha; the patch default 0.8 and the cutout default 0.3 both
     * lie inside it.
     */
    public static final float PATCH_MAX_BLUR = 1f;

    public static final float PATCH_MIN_BLUR = 0f;

    public static final float PATCH_DEFAULT_BLUR = 0.8f;

    public static final float CUTOUT_DEFAULT_BLUR = 0.3f;

    public static final int CUTOUT_MAX_PHOTO_SIZE = 3000;
    public static final int CUTOUT_MAX_STICKER_SIZE = 1920;

    public static final float RADIUS_MAX = ScreenUtils.dpToPx(50);

    public static final float RADIUS_MIN = ScreenUtils.dpToPx(10);

    public static final float STICKER_MAX = ScreenUtils.dpToPx(50);

    public static final float STICKER_MIN = ScreenUtils.dpToPx(10);

    /**
     * The 30 dp default is the midpoint of the 10 to 50 dp sticker range.
     */
    public static final float STICKER_DEFAULT = ScreenUtils.dpToPx(30);

    public static final float PATCH_MAX_RADIUS = ScreenUtils.dpToPx(30);

    public static final float PATCH_MIN_RADIUS = ScreenUtils.dpToPx(5);

    /**
     * Half the screen width read at class initialization, unlike the dp-based sizes around it.
     */
    public static final float CIRCLE_MAX_RADIUS = ScreenUtils.getScreenWidth() / 2f;

    public static final float CIRCLE_MIN_RADIUS = ScreenUtils.dpToPx(28);

    /**
     * 17.5 dp is the midpoint of the 5 to 30 dp patch radius range, the same triple used by
     * RESHAPE_FREEZE.
     */
    public static final float PATCH_DEFAULT_RADIUS = ScreenUtils.dpToPx(17.5f);

    public static final float SLIM_FACE_FACE_RECT_EXPEND = 0.35f;

    public static final float SHRINK_MANUAL_RADIUS_DEFAULT = ScreenUtils.dpToPx(50);

    public static final float SHRINK_MANUAL_RADIUS_MIN = ScreenUtils.dpToPx(20);

    /***** beauty *****/

    public static final int BEAUTY_MAX_PRO_TRIAL = 3;

    public static final float BEAUTY_BODY_TOP_INTENSITY_DEFAULT = 0.75f;

    public static final float BEAUTY_BODY_PEAR_INTENSITY_DEFAULT = 0.5f;

    public static final float BEAUTY_BODY_BANANA_INTENSITY_DEFAULT = 0.6f;

    public static final float BEAUTY_BODY_NATURE_INTENSITY_DEFAULT = 0.6f;

    public static final int FRAME_MAX_PRO_TRIAL_COUNT = 3;

    /***** beauty effect *****/

    public static final int EFFECT_HAIR_PIXEL_NUM_MIN = 64;

    /***** beauty enhance *****/

    public static final int ENHANCE_MAX_PRO_TRIAL_COUNT = 3;

    /**
     * Each makeup kind has a PAINT default and a plain default, and for every kind here the PAINT
     * value is the lower one, e.g. makeup 0.5 versus 0.7 and glitter 0.3 versus 1.
     */
    public static final float MAKEUP_PAINT_MAKEUP_PROGRESS_DEFAULT = 0.5f;
    public static final float MAKEUP_MAKEUP_PROGRESS_DEFAULT = 0.7f;
    public static final float MAKEUP_PAINT_EYELINER_PROGRESS_DEFAULT = 0.3f;
    public static final float MAKEUP_EYELINER_PROGRESS_DEFAULT = 0.4f;
    public static final float MAKEUP_PAINT_GLITTER_PROGRESS_DEFAULT = 0.3f;
    public static final float MAKEUP_GLITTER_PROGRESS_DEFAULT = 1f;
    public static final float MAKEUP_PAINT_FOUNDATION_PROGRESS_DEFAULT = 0.5f;
    public static final float MAKEUP_FOUNDATION_PROGRESS_DEFAULT = 0.7f;
    public static final float EYES_MANUAL_PROGRESS_DEFAULT = 0.5f;
    public static final float EYES_DETAILS_MANUAL_PROGRESS_DEFAULT = 1f;
    public static final float EYES_PAINT_PROGRESS_DEFAULT = 0.5f;
    public static final float EYES_WHITEN_PAINT_PROGRESS_DEFAULT = 0.3f;

    /***** tone *****/

    public static final int TONE_SELECTIVE_MAX_POINTS_NUM = 8;

    /***** relight *****/

    public static final int RELIGHT_FACE_LIGHT_COLOR_DEFAULT = Color.parseColor("#E7E3FF");
    /**
     * Color.parseColor turns the hex strings into packed ARGB ints at class initialization; an
     * invalid string would throw there.
     */
    public static final int RELIGHT_BG_LIGHT_COLOR_DEFAULT = Color.parseColor("#FFE278");
    public static final float RELIGHT_BG_LIGHT_INTENSITY_DEFAULT = 0.5f;
    public static final float RELIGHT_FACE_LIGHT_INTENSITY_DEFAULT = 0.5f;

    /**** reshape ****/


    public static final float RESHAPE_RESHAPE_MAX = 0.075f;
    /**
     * Reshape, refine and restore share one range, 0.012 to 0.075, and the default 0.0435 is its
     * midpoint: (0.012 + 0.075) / 2.
     */
    public static final float RESHAPE_RESHAPE_MIN = 0.012f;
    public static final float RESHAPE_RESHAPE_DEFAULT = 0.0435f;

    public static final float RESHAPE_REFINE_MAX = 0.075f;
    public static final float RESHAPE_REFINE_MIN = 0.012f;
    public static final float RESHAPE_REFINE_DEFAULT = 0.0435f;

    public static final float RESHAPE_RESTORE_MAX = 0.075f;
    public static final float RESHAPE_RESTORE_MIN = 0.012f;
    public static final float RESHAPE_RESTORE_DEFAULT = 0.0435f;

    /**
     * Unlike the other reshape tools, freeze is a dp-based pixel size, 5 to 30 dp with a 17.5 dp
     * default.
     */
    public static final float RESHAPE_FREEZE_MAX = ScreenUtils.dpToPx(30f);
    public static final float RESHAPE_FREEZE_MIN = ScreenUtils.dpToPx(5f);
    public static final float RESHAPE_FREEZE_DEFAULT = ScreenUtils.dpToPx(17.5f);

    // 分割时间相关
    public static final int FULL_SEGMENT_THRESHOLD_SEC = 60;
    public static final float MIN_SEGMENT_SEC = 0.1F; // 最小分割时长0.1s





}
