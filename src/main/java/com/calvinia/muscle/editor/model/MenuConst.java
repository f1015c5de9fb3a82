/*
 * Integer ids for editor menu entries. Small values identify top-level feature menus, and larger
 * values grouped in per-feature blocks, such as the 1600s for tone, the 400s for beauty and the
 * 3100s for arms, identify items inside a feature. Values are often declared out of numeric order.
 * The blocks marked as dedicated (arms 3100 to 3199, stereo 1900 to 1999, reshape 2080 to 2099)
 * show where new items of that feature belong.
 */
package com.calvinia.muscle.editor.model;

public class MenuConst {
    @Deprecated
    public static final int MENU_ZYGOTE = 0;
    /**
     * Top-level ids are not contiguous, so a new top-level menu has to avoid every value used here
     * and also MENU_AI_MUSCLE, MENU_ARMS, MENU_BEAUTY_BODY and MENU_BEARD further down.
     */
    public static final int MENU_BODY = 1;
    public static final int MENU_FACE = 2;
    public static final int MENU_BEAUTY = 7;
    public static final int MENU_FILTER = 5;//滤镜
    public static final int MENU_TONE = 6;//调色
    public static final int MENU_TALLER = 9;//身材长高
    public static final int MENU_WAIST = 8;//瘦身
    public static final int MENU_LEGS = 10;//瘦腿
    public static final int MENU_HIP = 11;//丰臀
    public static final int MENU_BELLY = 16;//肚子
    public static final int MENU_CHEST = 13;//丰胸
    public static final int MENU_STEREO = 14;//立体
    public static final int MENU_TATTOO = 20;//形象-纹身
    public static final int MENU_SKIN = 34;//肤色
    public static final int MENU_RETOUCH = 24;//局部调整
    public static final int MENU_FREE_STRETCH = 39;//自由拉伸

    /**
     * 瘦身
     */
    public static final int MENU_AUTO_WAIST1 = 1200;//自动瘦身1
    /**
     * Auto waist presets take 1200 to 1202, the combined auto entry is 1203, and manual is 1204.
     */
    public static final int MENU_AUTO_WAIST2 = 1201;//自动瘦身2
    public static final int MENU_AUTO_WAIST3 = 1202;//自动瘦身3
    public static final int MENU_AUTO_WAIST = 1203;//自动瘦身
    public static final int MENU_MANUAL_WAIST = 1204;//手动瘦身

    /**
     * 瘦腿
     */
    public static final int MENU_LEGS_AUTO = 1002;//自动瘦腿
    /**
     * Leg items share the 1000s with MENU_ABS (1001) and MENU_PECTORALS (1002). MENU_LEGS_AUTO and
     * MENU_PECTORALS are both 1002, so comparing an id against either one cannot tell them apart.
     */
    public static final int MENU_LEGS_MANUAL = 1003;//手动瘦腿

    /**
     * 臀
     */
    public static final int MENU_HIP_AUTO = 2010;//自动丰臀
    /**
     * Manual hip follows auto hip at the next value, 2011.
     */
    public static final int MENU_HIP_MANUAL = 2011;//手动丰臀

    /**
     * 腹肌
     */
    public static final int MENU_AI_MUSCLE = 49;//AI醒肌
    /**
     * MENU_AI_MUSCLE is a top-level id (49), while abs is a sub-item id in the 1000s.
     */
    public static final int MENU_ABS = 1001;//腹肌

    /**
     * 胸肌
     */
    public static final int MENU_PECTORALS = 1002;//胸肌

    /**
     * 自由拉伸
     */
    public static final int MENU_FREE_STRETCH_DIRECTION = 3000;//方向
    /**
     * The direction, auto and manual items take consecutive values from 3000.
     */
    public static final int MENU_FREE_STRETCH_AUTO = 3001;//自动
    public static final int MENU_FREE_STRETCH_MANUAL = 3002;//手动

    /**
     * 手臂编辑 3100~3199 专用
     */
    public static final int MENU_ARMS = 40;//手臂编辑
    /**
     * MENU_ARMS and MENU_BEAUTY_BODY are top-level ids declared inside the arms group, and the
     * remode ids 4101 and 4102 lie outside the dedicated 3100 to 3199 range.
     */
    public static final int MENU_BEAUTY_BODY = 42;//美体
    public static final int MENU_REMODE_BODY = 4101;
    public static final int MENU_REMODE_FACE = 4102;
    /**
     * Arm items run from 3100 (all) through the four fore/upper and left/right parts to manual at
     * 3105, so the next free arm id is 3106.
     */
    public static final int MENU_ARMS_ALL = 3100;//全部
    public static final int MENU_ARMS_FORE_LEFT = 3101;//小臂-左
    public static final int MENU_ARMS_UPPER_LEFT = 3102;//大臂-左
    public static final int MENU_ARMS_FORE_RIGHT = 3103;//小臂-右
    public static final int MENU_ARMS_UPPER_RIGHT = 3104;//大臂-右
    public static final int MENU_ARMS_MANUAL = 3105;//手动

    // 美体
    public static final int MENU_BEAUTY_BODY_NATURE = 3400;//自然
    /**
     * The beauty-body presets skip 3401, so their values are not contiguous.
     */
    public static final int MENU_BEAUTY_BODY_BANANA = 3402;//香蕉
    public static final int MENU_BEAUTY_BODY_TOP = 3403;//沙漏

    //胡子 48
    public static final int MENU_BEARD = 48;//胡子

    /**
     * 调色
     */
    public static final int MENU_TONE_BRIGHTNESS = 1600;//亮度
    /**
     * Tone items span the 1600s and 1700s; 1608 and 1703 are unused, and declaration order differs
     * from numeric order, for example 1700 comes before 1701.
     */
    public static final int MENU_TONE_CONTRAST = 1601;//对比度
    public static final int MENU_TONE_SATURATION = 1602;//饱和度
    public static final int MENU_TONE_VIBRANCE = 1603;//鲜艳度
    public static final int MENU_TONE_SHARPEN = 1604;//锐化
    public static final int MENU_TONE_AMBIANCE = 1605;//环境光
    public static final int MENU_TONE_HIGHLIGHT = 1606;//高光
    public static final int MENU_TONE_SHADOW = 1607;//阴影
    public static final int MENU_TONE_TEMP = 1609;//色温
    public static final int MENU_TONE_GRAIN = 1700;//颗粒
    public static final int MENU_TONE_LARGE = 1704;//清晰
    public static final int MENU_TONE_DETAIL = 1705;//细节
    public static final int MENU_TONE_STRUCTURE = 1706;//结构
    public static final int MENU_TONE_EXPOSURE = 1701;//曝光
    public static final int MENU_TONE_HUE = 1702;//色调

    /**
     * 美颜
     */
    public static final int MENU_BEAUTY_SMOOTH = 400;//光滑
    /**
     * Beauty items use the 400s; 404 and 412 are unused, and the declaration order is not numeric.
     */
    public static final int MENU_BEAUTY_TEETH = 401; //牙齿
    public static final int MENU_BEAUTY_EYEBAG = 402;//眼袋
    public static final int MENU_BEAUTY_NASOLABIAL = 403;//法令纹
    public static final int MENU_BEAUTY_ACNE = 405; //痘痘
    public static final int MENU_BEAUTY_LIPS_BRIGHTEN = 411; //唇色
    public static final int MENU_BEAUTY_EVEN = 410;//肤色均匀
    public static final int MENU_BEAUTY_MATTE = 407;//哑光
    public static final int MENU_BEAUTY_SKIN = 414; //肤色
    public static final int MENU_BEAUTY_HIGHLIGHT = 409;//高光
    public static final int MENU_BEAUTY_TUNING = 413;//美颜微调
    public static final int MENU_BEAUTY_SKIN_TEXTURE = 406;//皮肤纹理
    public static final int MENU_BEAUTY_AUTO = 408; //自动美颜

    /**
     * 立体 1900~1999 专用
     */
    public static final int MENU_STEREO_AUTO = 1900; //自动立体
    /**
     * Stereo starts at 1900 with auto; brow is 1901 though it is declared last, and 1902 to 1906
     * follow.
     */
    public static final int MENU_STEREO_NOSE = 1902; //鼻子
    public static final int MENU_STEREO_LIPS = 1903; //嘴唇
    public static final int MENU_STEREO_FOREHEAD = 1904; //额头
    public static final int MENU_STEREO_CHEEK = 1905; //颧骨
    public static final int MENU_STEREO_BROW = 1901; //眉骨
    public static final int MENU_STEREO_JAW = 1906; //下颚

    /**
     * 形象
     */
    public static final int MENU_PRETTIFY_EYE_BRIGHTEN = 2200;//眼白亮化

    /**
     * 贴纸
     */
    public static final int MENU_STICKER_PENCIL = 2265;//铅笔
    /**
     * Sticker ids are 2263 and 2265 to 2268, with 2264 unused.
     */
    public static final int MENU_STICKER_ADJUST = 2263;//贴纸调整
    public static final int MENU_STICKER_VERTICAL = 2267;//贴纸上下翻转
    public static final int MENU_STICKER_HORIZONTAL = 2266;//贴纸左右翻转
    public static final int MENU_STICKER_RESHAPE = 2268;//贴纸变形

    /**
     * 重塑 2080~2099 专用
     */
    public static final int MENU_RESHAPE_RESHAPE = 2080; //重塑
    /**
     * Reshape items take 2080 to 2084, leaving 2085 to 2099 free in the dedicated range.
     */
    public static final int MENU_RESHAPE_REFINE = 2081; //精修
    public static final int MENU_RESHAPE_RESIZE = 2082; //缩放
    public static final int MENU_RESHAPE_RESTORE = 2083; //恢复
    public static final int MENU_RESHAPE_FREEZE = 2084; //冻结
}
