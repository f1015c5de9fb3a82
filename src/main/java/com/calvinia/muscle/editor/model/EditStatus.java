/*
 * Process-wide static flags and counters for editor UI state, covering the selected face and body
 * indices and whether one-time tips and tutorials were shown. reset zeroes the selections and
 * loads each flag or counter from StatusData only while it is still false or -1, so a value
 * already set in memory is never reloaded or cleared. Each setShowed method sets its flag and
 * writes it through StatusData under the key reset reads, so each pair must keep matching keys.
 */
package com.calvinia.muscle.editor.model;

public class EditStatus {

    // 表示当前face tab内选中的为哪个面部索引
    public static int selectedFace = 0;

    /**
     * Index of the selected body, set back to 0 by reset, like selectedFace above.
     */
    public static int selectedBody = 0;

    /**
     * -1 means not loaded yet; reset replaces it with the stored count, which defaults to 0.
     */
    public static int changeDetectModePopCount = -1;

    /**
     * Loaded by reset and set by updateChangeDetectModeNeverPop; it has no sentinel, so false
     * means either not stored or not loaded.
     */
    public static boolean changeDetectModeNeverPop;

    /**
     * Uses the same -1 sentinel as changeDetectModePopCount; reset loads it, and this class has no
     * updater for it.
     */
    public static int beautyOneKeyAnimCount = -1;



    // 多人编辑
    public static boolean showedMultiFaceSelect;
    public static boolean showedMultiBodySelect;

    // 变形编辑
    public static boolean showedReshapeResizeTutorial;

    public static boolean showedBeautyTuningTip;

    // 润肤笔刷移动
    public static boolean showedBeautySkinMovedTip;

    // 面部板管轮廓选择
    public static boolean showedFaceShapeSelectTip;

    // 瘦身多人
    public static boolean showedBodySlimSelectTip;

    public static boolean showedBeautyBlurTip;

    // 润肤笔刷
    public static boolean showedBeautySkinTip;

    // 美体多人
    public static boolean showedBeautyBodySelectTip;



    /**
     * Selections go back to 0 on every call; here flags can only turn true, never false.
     */
    public static void reset() {
        selectedFace = 0;
        selectedBody = 0;

        if (!showedMultiFaceSelect) {
            // The key is showMultiFaceSelect, not the field name; setShowedMultiFaceSelect writes
            // the same key.
            showedMultiFaceSelect = StatusData.getBoolean("showMultiFaceSelect", false);
        }
        if (!showedMultiBodySelect) {
            // Stored under showMultiBodySelect, matching setShowedMultiBodySelect.
            showedMultiBodySelect = StatusData.getBoolean("showMultiBodySelect", false);
        }

        if (!showedReshapeResizeTutorial) {
            showedReshapeResizeTutorial = StatusData.getBoolean("showedReshapeResizeTutorial", false);
        }

        if (!showedFaceShapeSelectTip) {
            showedFaceShapeSelectTip = StatusData.getBoolean("showedFaceShapeSelectTip", false);
        }

        if (!showedBodySlimSelectTip) {
            showedBodySlimSelectTip = StatusData.getBoolean("showedBodySlimSelectTip", false);
        }

        if (!showedBeautyBlurTip) {
            showedBeautyBlurTip = StatusData.getBoolean("showedBeautyBlurTip", false);
        }

        if (!showedBeautyTuningTip) {
            showedBeautyTuningTip = StatusData.getBoolean("showedBeautyTuningTip", false);
        }

        if (!showedBeautySkinTip) {
            showedBeautySkinTip = StatusData.getBoolean("showedBeautySkinTip", false);
        }

        if (!showedBeautySkinMovedTip) {
            showedBeautySkinMovedTip = StatusData.getBoolean("showedBeautySkinMovedTip", false);
        }

        if (beautyOneKeyAnimCount == -1) {
            beautyOneKeyAnimCount = StatusData.getInt("beautyOneKeyAnimCount", 0);
        }

        if (changeDetectModePopCount == -1) {
            changeDetectModePopCount = StatusData.getInt("changeDetectModePopCount", 0);
        }

        if (!changeDetectModeNeverPop) {
            changeDetectModeNeverPop = StatusData.getBoolean("changeDetectModeNeverPop", false);
        }

        if (!showedBeautyBodySelectTip) {
            // The key is showedVideoBeautyBodySelectTip, which differs from the field name;
            // setShowedBeautyBodySelectTip uses the same key.
            showedBeautyBodySelectTip = StatusData.getBoolean("showedVideoBeautyBodySelectTip", false);
        }
    }

    public static void setShowedMultiFaceSelect() {
        showedMultiFaceSelect = true;
        StatusData.putBoolean("showMultiFaceSelect", showedMultiFaceSelect);
    }
    public static void setShowedMultiBodySelect() {
        showedMultiBodySelect = true;
        StatusData.putBoolean("showMultiBodySelect", showedMultiBodySelect);
    }

    public static void setShowedReshapeResizeTutorial() {
        showedReshapeResizeTutorial = true;
        StatusData.putBoolean("showedReshapeResizeTutorial", showedReshapeResizeTutorial);
    }

    public static void setShowedFaceShapeSelectTip() {
        showedFaceShapeSelectTip = true;
        StatusData.putBoolean("showedFaceShapeSelectTip", showedFaceShapeSelectTip);
    }

    public static void setShowedBeautyTuningTip() {
        showedBeautyTuningTip = true;
        StatusData.putBoolean("showedBeautyTuningTip", showedBeautyTuningTip);
    }

    public static void setShowedBeautySkinMovedTip() {
        showedBeautySkinMovedTip = true;
        StatusData.putBoolean("showedBeautySkinMovedTip", showedBeautySkinMovedTip);
    }

    public static void setShowedBodySlimSelectTip() {
        showedBodySlimSelectTip = true;
        StatusData.putBoolean("showedBodySlimSelectTip", showedBodySlimSelectTip);
    }

    public static void setShowedBeautyBlurTip() {
        showedBeautyBlurTip = true;
        StatusData.putBoolean("showedBeautyBlurTip", showedBeautyBlurTip);
    }

    public static void setShowedBeautySkinTip() {
        showedBeautySkinTip = true;
        StatusData.putBoolean("showedBeautySkinTip", showedBeautySkinTip);
    }

    public static void setShowedBeautyBodySelectTip() {
        showedBeautyBodySelectTip = true;
        StatusData.putBoolean("showedVideoBeautyBodySelectTip", showedBeautyBodySelectTip);
    }

    /**
     * Run reset first so the count starts from the stored value; from the initial -1 an increment
     * stores 0.
     */
    public static void updateChangeDetectModePopCount() {
        changeDetectModePopCount += 1;
        StatusData.putInt("changeDetectModePopCount", changeDetectModePopCount);
    }

    /**
     * Stores a literal true; once set, reset leaves it true in memory.
     */
    public static void updateChangeDetectModeNeverPop() {
        changeDetectModeNeverPop = true;
        StatusData.putBoolean("changeDetectModeNeverPop", true);
    }
}
