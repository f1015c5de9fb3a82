/*
 * Face-retouch panel that ties a horizontal menu of beauty items to per-face intensity values
 * stored in the image's beauty round in RoundPool. Picking a menu item sets curMenu, which chooses
 * the PersonBeauty field that the visible seek bar reads and writes for the face in
 * EditStatus.selectedFace. Each value change requests a render. Each finished drag pushes a
 * FuncStep holding a copy of the pooled round, and undo or redo replays those steps by switching
 * face and merging the stored info back into the pool. Face detection runs on a captured preview
 * frame and drives either a detect overlay or a multi-face selection overlay. Analytics events are
 * sent on back, done, save and purchase.
 */
package com.calvinia.muscle.editor.activity.imagepanel;

import com.calvinia.muscle.editor.manager.TutorialManager;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;
import com.calvinia.muscle.editor.adapter.DividedMenuListAdapter;
import com.calvinia.muscle.editor.adapter.SingleSelectAdapter;
import com.calvinia.muscle.editor.agreement.MenuFactory;
import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.bean.Tutorials;
import com.calvinia.muscle.editor.binding.PanelEditBeautyBinding;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.detect2.FaceInfoCache;
import com.calvinia.muscle.editor.manager.EventLogger;
import com.calvinia.muscle.editor.manager.VipManager;
import com.calvinia.muscle.editor.model.EditStatus;
import com.calvinia.muscle.editor.model.image.EditRound;
import com.calvinia.muscle.editor.model.image.FuncStep;
import com.calvinia.muscle.editor.model.image.RoundBaseInfo;
import com.calvinia.muscle.editor.model.image.RoundBeautyInfo;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.model.image.RoundStep;
import com.calvinia.muscle.editor.render.preview.ImagePreviewController;
import com.calvinia.muscle.editor.sticker.render.PreviewRenderFilter;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.util.ToastUtils;
import com.calvinia.muscle.editor.view.AdjustSeekBar;
import com.calvinia.muscle.editor.view.FrameOverlayView;

import androidx.collection.ArraySet;
import androidx.viewbinding.ViewBinding;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FaceBeautyPanel extends FaceBodyEditPanel<RoundBeautyInfo> {
    /**
     * Horizontal menu list; it is bound in onViewCreated and is hidden or shown again when
     * selection mode exits.
     */
    private SmartRecyclerView menuRv;
    private DividedMenuListAdapter menuAdapter;
    /**
     * Menu entries from MenuFactory; selectFirstMenu skips any entry whose id is not positive.
     */
    private List<MenuBean> menuBeans;
    /**
     * Currently selected menu item, null until the first selection; getIntensity and setIntensity
     * dereference it, so their callers check it first.
     */
    private MenuBean curMenu;
    /**
     * Both bars are created lazily by initSeekBars and set back to null by removeSeekBars, because
     * they live in the activity's root layout rather than in this panel's own views.
     */
    private AdjustSeekBar seekBar;
    private AdjustSeekBar skinSeekBar;
    /**
     * Set by updateMenuUsed when a pro menu item has a value but the user is not VIP; isEdited
     * returns this flag.
     */
    private boolean hasProUsed;
    /**
     * A click gives a smart show of the item, while a selection made from code only centres it
     * quickly. curMenu is assigned before onSkinMenuSelected and updateSeekBar run, because both
     * read it. Logging and the manual face check happen only for clicks.
     */
    private final SingleSelectAdapter.SelectInterceptor<MenuBean> menuInterceptor = (position, menuBean, byClick) -> {
        if (byClick) {
            menuRv.smartShow(position);
        } else {
            menuRv.scrollToMiddleQuickly(position);
        }
        this.curMenu = menuBean;
        if (byClick) {
            EventLogger.logEvent("manlook_android_photo", "p_face_retouch_click_" + menuBean.innerName, "1.0");
        }
        if (menuBean.id == 414) {
            onSkinMenuSelected();
        }
        if (byClick) {
            checkShowManualIdentify();
        }
        updateSeekBar();
        return true;
    };
    /**
     * Shared by both bars, so whichever bar is visible writes into the PersonBeauty field picked
     * by curMenu.
     */
    private final AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
        @Override
        public void onTrackingStopped(AdjustSeekBar bar) {
            // Progress is turned into a 0..1 fraction, e.g. 35 of max 100 gives 0.35. Only a
            // finished drag pushes an undo step, so one drag makes exactly one step.
            FaceBeautyPanel.this.onIntensityChanged((float) bar.getProgress() / bar.getMax());
            FaceBeautyPanel.this.addEditStep();
            FaceBeautyPanel.this.refreshUi();
        }

        @Override
        public void onProgressChanged(AdjustSeekBar bar, int progress, boolean fromUser) {
            // Live update during a drag: the value is written and a render requested, but no step
            // is recorded.
            FaceBeautyPanel.this.onIntensityChanged((float) progress / bar.getMax());
        }

        @Override
        public void onTrackingStarted(AdjustSeekBar bar) {}
    };

    public FaceBeautyPanel(ImageEditActivity activity) {
        super(activity);
    }

    /**
     * Creates the bars on first use, then shows the skin bar for id 414, the general bar for other
     * ids, and neither for id 408 or when no menu is selected. The shown bar's progress is the
     * stored intensity times its max, e.g. 0.35 with max 100 gives 35; the cast truncates.
     */
    private void updateSeekBar() {
        initSeekBars();
        MenuBean menu = this.curMenu;
        if (menu != null) {
            int id = menu.id;
            if (id != 408) {
                AdjustSeekBar shownBar;
                if (isSkinMenu(id)) {
                    shownBar = this.skinSeekBar;
                    seekBar.setVisibility(4);
                } else {
                    shownBar = seekBar;
                    this.skinSeekBar.setVisibility(4);
                }
                shownBar.setVisibility(0);
                shownBar.setProgress((int) (getIntensity(getPersonBeauty()) * shownBar.getMax()));
                return;
            }
        }
        seekBar.setVisibility(4);
        this.skinSeekBar.setVisibility(4);
    }

    /**
     * Ignored while no menu is selected, because setIntensity needs curMenu to choose the field.
     */
    private void onIntensityChanged(float intensity) {
        if (curMenu == null) {
            return;
        }
        setIntensity(getPersonBeauty(), intensity);
        requestRender();
    }

    /**
     * Scrolls the list to its start and selects the first entry with a positive id through the
     * adapter, not by setting curMenu directly; if no entry qualifies, nothing is selected.
     */
    private void selectFirstMenu() {
        for (int i = 0; i < menuBeans.size(); i++) {
            if (menuBeans.get(i).id > 0) {
                menuRv.scrollToPosition(0);
                menuAdapter.callSelectPosition(i);
                break;
            }
        }
    }

    /**
     * Any selected menu other than 414 counts as a face menu; with no selection it returns false.
     */
    private boolean isFaceMenu() {
        MenuBean menu = this.curMenu;
        if (menu == null) {
            return false;
        }
        return menu.id != 414;
    }

    private void selectDefaultMenu() {
        selectFirstMenu();
    }

    /**
     * Detection is skipped only when cached landmarks exist and their first value is positive;
     * otherwise a fresh detection over the whole frame starts (null rect). With no menu selected
     * it does nothing, which is why onEnter selects the default menu first.
     */
    private void checkShowManualIdentify() {
        if (curMenu == null) {
            return;
        }
        float[] landmarks = FaceInfoCache.getInstance().getLandmarks(getCurrentId());
        if (landmarks != null && landmarks[0] > 0.0F) {
            return;
        }
        Log.e("qwe123456",
                "checkShowManualIdentify: \u4eba\u8138\u68c0\u6d4b\u6570\u636e\u4e3a\u7a7a\uff0c\u9700\u8981\u68c0\u6d4b\u3002");
        detectFaces(null);
    }

    /**
     * Each bar is constrained to span from the multi-person button to the contrast button on the
     * same row; a 0x0 size means match-constraints in ConstraintLayout. Both start invisible until
     * updateSeekBar shows one.
     */
    private void initSeekBars() {
        if (seekBar == null) {
            seekBar = new AdjustSeekBar(activity, null, false, true);
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(0, 0);
            params.startToEnd = activity.getBinding().ivMultiPerson.getId();
            params.topToTop = activity.getBinding().ivMultiPerson.getId();
            params.bottomToBottom = activity.getBinding().ivMultiPerson.getId();
            params.endToStart = activity.getBinding().ivBtnContrast.getId();
            seekBar.setVisibility(4);
            seekBar.setSeekBarListener(seekBarListener);
            activity.getBinding().clRoot.addView(seekBar, params);
        }
        if (skinSeekBar == null) {
            skinSeekBar = new AdjustSeekBar(activity, null, true, true);
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(0, 0);
            params.startToEnd = activity.getBinding().ivMultiPerson.getId();
            params.topToTop = activity.getBinding().ivMultiPerson.getId();
            params.bottomToBottom = activity.getBinding().ivMultiPerson.getId();
            params.endToStart = activity.getBinding().ivBtnContrast.getId();
            skinSeekBar.setVisibility(4);
            skinSeekBar.setSeekBarListener(seekBarListener);
            activity.getBinding().clRoot.addView(skinSeekBar, params);
        }
    }

    /**
     * Prefers the image of the current round step and falls back to the media's edit uri. It then
     * passes the mole detection result for that image to the skin layer.
     */
    private void updateFaceInfo() {
        RoundStep step = activity.getCurrentStep();
        RoundStep.RoundImage roundImage;
        String path;
        if (step != null && (roundImage = step.roundImage) != null) {
            path = roundImage.path;
        } else {
            path = activity.getMedia().editUri;
        }
        muscleRenderer.getSkinLayer().setMoleInfos(activity.getDetectionPanel().detectMoles(getCurrentId(), path));
    }

    /**
     * Returns null for a null array or one shorter than 568 floats; trailing floats beyond a whole
     * multiple are dropped by the integer division. The top edge is raised by 10% of the rect
     * height and clamped at 0.
     */
    private RectF[] toFaceRects(float[] data) {
        if (data == null) {
            return null;
        }
        int faceCount = data.length / 568;
        if (faceCount == 0) {
            return null;
        }
        RectF[] rects = new RectF[faceCount];
        // 568 floats per face: a relative rect at 561 inside the box stored at 565
        for (int face = 0; face < faceCount; face++) {
            // Example: box left 100, top 200, right 300, bottom 400 with relative values 0.25,
            // 0.1, 0.75, 0.9 gives 150, 220, 250, 380; the top then moves up by 16 (10% of 160) to
            // 204.
            int base = face * 568;
            int relIndex = base + 561;
            int boxIndex = base + 565;
            float boxWidth = data[boxIndex + 2] - data[boxIndex];
            float boxBottom = data[boxIndex + 3];
            int boxTopIndex = boxIndex + 1;
            float boxHeight = boxBottom - data[boxTopIndex];
            float left = data[boxIndex] + data[relIndex] * boxWidth;
            float top = data[boxTopIndex] + data[relIndex + 1] * boxHeight;
            float right = data[boxIndex] + data[relIndex + 2] * boxWidth;
            float bottom = data[boxTopIndex] + data[relIndex + 3] * boxHeight;
            float max = Math.max(0.0F, top - (bottom - top) * 0.1F);
            rects[face] = new RectF(left, max, right, bottom);
        }
        return rects;
    }

    /**
     * Looks up the entry for the shared selected face and creates and registers an empty one when
     * none exists. Even read-only callers such as updateSeekBar and updateMenuUsed can therefore
     * add an entry to the round.
     */
    private RoundBeautyInfo.PersonBeauty getPersonBeauty() {
        EditRound<RoundBeautyInfo> round = getRound();
        RoundBeautyInfo.PersonBeauty beauty = round.editInfo.findPersonInfos(EditStatus.selectedFace);
        if (beauty == null) {
            beauty = new RoundBeautyInfo.PersonBeauty();
            beauty.targetIndex = EditStatus.selectedFace;
            round.editInfo.addPersonInfo(beauty);
        }
        return beauty;
    }

    /**
     * Maps the selected menu id to its stored field; unmapped ids read as 0. curMenu must be
     * non-null here.
     */
    private float getIntensity(RoundBeautyInfo.PersonBeauty beauty) {
        if (beauty == null) {
            return 0.0F;
        }
        switch (curMenu.id) {
            case 400:
                return beauty.smoothIntensity;
            case 401:
                return beauty.teethIntensity;
            case 402:
                return beauty.eyebagIntensity;
            case 403:
                return beauty.nasolabialIntensity;
            case 405:
                return beauty.acneIntensity;
            case 406:
                return beauty.skinTextureIntensity;
            case 407:
                return beauty.matteIntensity;
            case 410:
                return beauty.evenIntensity;
            case 414:
                return beauty.skinIntensity;
            default:
                return 0.0F;
        }
    }

    private void initMenuList() {
        this.menuBeans = new ArrayList<>();
        MenuFactory.addBeautySkinMenus(this.menuBeans);
        menuAdapter = new DividedMenuListAdapter();
        // The width fits 4.5 items across the screen minus 20dp of padding, e.g. (1080 - 60) / 4.5
        // = 226 px after truncation, so a half item shows at the edge.
        int itemWidth = (int) ((ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(20.0F)) / 4.5F);
        menuAdapter.setItemWidth(itemWidth);
        menuAdapter.setItemMarginDp(0);
        menuAdapter.setInterceptor(menuInterceptor);
        menuAdapter.setShowPro(true);
        // Orientation 0 is horizontal. Change animations are turned off on the next line so that
        // notifyDataSetChanged in refreshUi redraws items without a fade.
        menuRv.setLayoutManager(new SmoothLinearLayoutManager(activity, 0));
        ((SimpleItemAnimator) menuRv.getItemAnimator()).setSupportsChangeAnimations(false);
        menuRv.setAdapter(menuAdapter);
        menuAdapter.setData(menuBeans);
    }

    /**
     * Refreshes the preview, then shows the one-time tip whose shown-state is kept in EditStatus,
     * so it appears at most once.
     */
    private void onSkinMenuSelected() {
        activity.refreshPreview(false);
        if (!EditStatus.showedBeautySkinTip) {
            EditStatus.setShowedBeautySkinTip();
            ToastUtils.showShortToast(getString(R.string.image_beauty_act_entire_tip));
        }
    }

    /**
     * The step stores the result of instanceCopy of the pooled round for the current image, along
     * with the menu id and the selected face, so undo can restore the face, the values and the
     * selected menu together. With no pooled round, the step holds a null round, which
     * applyFuncStep treats as a reset.
     */
    private void addEditStep() {
        EditRound<RoundBeautyInfo> round = RoundPool.getInstance().findBeautyRound(getCurrentId());
        EditRound roundCopy;
        if (round != null) {
            roundCopy = round.instanceCopy();
        } else {
            roundCopy = null;
        }
        if (roundCopy != null) {
            MenuBean menu = this.curMenu;
            // The menu id is written only into the copy, so the pooled round is not changed here.
            if (menu != null) {
                ((RoundBeautyInfo) roundCopy.editInfo).menuId = menu.id;
            }
        }
        FuncStep step = new FuncStep(2, roundCopy, EditStatus.selectedFace);
        steps.push(step);
        refreshUndoState();
    }

    /**
     * Switches the face first so the restored values and the menu selection apply to the face
     * stored in the step. A null step or one without a round resets the round instead of merging.
     */
    private void applyFuncStep(FuncStep step) {
        switchFace(step);
        if (step != null && step.round != null) {
            EditRound round = step.castEditRound();
            updateRoundInfo(round);
            selectMenu(((RoundBeautyInfo) round.editInfo).menuId);
        } else {
            resetRound();
        }
        requestRender();
    }

    /**
     * Used when a step of this panel's edit type is pushed or re-applied at activity level. It
     * re-adds a copy of the step's round to the pool and re-runs detection on the step's image, if
     * each is present.
     */
    private void redoRound(RoundStep step) {
        if (step == null) {
            return;
        }
        EditRound round = step.round;
        if (round != null) {
            RoundPool.getInstance().addBeautyRound(round.instanceCopy());
        }
        RoundStep.RoundImage roundImage = step.roundImage;
        if (roundImage != null) {
            detectAsync(roundImage.path, roundImage.width, roundImage.height);
        }
    }

    /**
     * Returns early with false when there is no current image id. The first loop marks each menu
     * as used for the selected face only, which drives the menu's used marks. The second loop
     * scans every face in every pooled beauty round and only updates anyUsed and hasProUsed. Skin
     * counts as used when it is nonzero, so negative values also count. anyUsed becomes true at
     * the first used item and stays true.
     */
    private boolean updateMenuUsed() {
        hasProUsed = false;
        if (getCurrentId() == -1) {
            return false;
        }
        boolean anyUsed = false;
        for (MenuBean bean : menuBeans) {
            bean.used = false;
            int id = bean.id;
            if (id == 400) {
                bean.used = getPersonBeauty().smoothIntensity > 0.0F;
            } else if (id == 405) {
                bean.used = getPersonBeauty().acneIntensity > 0.0F;
            } else if (id == 410) {
                bean.used = getPersonBeauty().evenIntensity > 0.0F;
            } else if (id == 406) {
                bean.used = getPersonBeauty().skinTextureIntensity > 0.0F;
            } else if (id == 402) {
                bean.used = getPersonBeauty().eyebagIntensity > 0.0F;
            } else if (id == 403) {
                bean.used = getPersonBeauty().nasolabialIntensity > 0.0F;
            } else if (id == 407) {
                bean.used = getPersonBeauty().matteIntensity > 0.0F;
            } else if (id == 401) {
                bean.used = getPersonBeauty().teethIntensity > 0.0F;
            } else if (id == 414) {
                bean.used = getPersonBeauty().skinIntensity != 0.0F;
            }
            if (bean.used && bean.pro && !VipManager.getInstance().isVip()) {
                hasProUsed = true;
            }
            if (!anyUsed && !bean.used) {
                anyUsed = false;
            } else {
                anyUsed = true;
            }
        }
        for (EditRound round : RoundPool.getInstance().getBeautyRoundList()) {
            if (round != null) {
                RoundBaseInfo editInfo = round.editInfo;
                if (editInfo != null) {
                    for (RoundBeautyInfo.PersonBeauty beauty : ((RoundBeautyInfo) editInfo).personInfos) {
                        for (MenuBean bean : menuBeans) {
                            int id = bean.id;
                            boolean used;
                            if (id == 400) {
                                used = beauty.smoothIntensity > 0.0F;
                            } else if (id == 405) {
                                used = beauty.acneIntensity > 0.0F;
                            } else if (id == 410) {
                                used = beauty.evenIntensity > 0.0F;
                            } else if (id == 406) {
                                used = beauty.skinTextureIntensity > 0.0F;
                            } else if (id == 402) {
                                used = beauty.eyebagIntensity > 0.0F;
                            } else if (id == 403) {
                                used = beauty.nasolabialIntensity > 0.0F;
                            } else if (id == 407) {
                                used = beauty.matteIntensity > 0.0F;
                            } else if (id == 401) {
                                used = beauty.teethIntensity > 0.0F;
                            } else {
                                used = id == 414 && beauty.skinIntensity != 0.0F;
                            }
                            if (!anyUsed && !used) {
                                anyUsed = false;
                            } else {
                                anyUsed = true;
                            }
                            if (!hasProUsed && used && bean.pro && !VipManager.getInstance().isVip()) {
                                hasProUsed = true;
                            }
                        }
                    }
                }
            }
        }
        return anyUsed;
    }

    private void clearDetectData() {
        // Calls applyAdjustment with 0, 2, 3 and 4 for the current image; it runs in release
        // before the superclass release.
        activity.getDetectionPanel().applyAdjustment(getCurrentId(), 0);
        activity.getDetectionPanel().applyAdjustment(getCurrentId(), 2);
        activity.getDetectionPanel().applyAdjustment(getCurrentId(), 3);
        activity.getDetectionPanel().applyAdjustment(getCurrentId(), 4);
    }

    /**
     * Removes each bar from whatever parent it has and clears the field, so the next initSeekBars
     * call builds a fresh bar.
     */
    private void removeSeekBars() {
        ViewGroup seekBar = this.seekBar;
        if (seekBar != null && seekBar.getParent() instanceof ViewGroup) {
            ((ViewGroup) this.seekBar.getParent()).removeView(this.seekBar);
            this.seekBar = null;
        }
        ViewGroup skinSeekBar = this.skinSeekBar;
        if (skinSeekBar != null && skinSeekBar.getParent() instanceof ViewGroup) {
            ((ViewGroup) this.skinSeekBar.getParent()).removeView(this.skinSeekBar);
            this.skinSeekBar = null;
        }
    }

    /**
     * Covers only the current image's round. The set makes each feature event fire once per
     * confirm even when several faces use it, and the summary event fires if at least one feature
     * was found.
     */
    private void logDone() {
        EventLogger.logEvent("manlook_android_photo", "p_face_retouch_done", "1.1");
        EditRound<RoundBeautyInfo> round = getRound();
        Set set = new ArraySet<>();
        for (RoundBeautyInfo.PersonBeauty beauty : round.editInfo.personInfos) {
            if (beauty.smoothIntensity > 0.0F && !set.contains(400)) {
                set.add(400);
                EventLogger.logEvent("manlook_android_photo", "p_face_retouch_donewith_smooth", "1.0");
            }
            if (beauty.teethIntensity > 0.0F && !set.contains(401)) {
                set.add(401);
                EventLogger.logEvent("manlook_android_photo", "p_face_retouch_donewith_teeth", "1.0");
            }
            if (beauty.eyebagIntensity > 0.0F && !set.contains(402)) {
                set.add(402);
                EventLogger.logEvent("manlook_android_photo", "p_face_retouch_donewith_eyebag", "1.0");
            }
            if (beauty.nasolabialIntensity > 0.0F && !set.contains(403)) {
                set.add(403);
                EventLogger.logEvent("manlook_android_photo", "p_face_retouch_donewith_nasolabial", "1.0");
            }
            if (beauty.acneIntensity > 0.0F && !set.contains(405)) {
                set.add(405);
                EventLogger.logEvent("manlook_android_photo", "p_face_retouch_donewith_acne", "1.0");
            }
            if (beauty.evenIntensity > 0.0F && !set.contains(410)) {
                set.add(410);
                EventLogger.logEvent("manlook_android_photo", "p_face_retouch_donewith_even", "1.0");
            }
            if (beauty.skinTextureIntensity > 0.0F && !set.contains(406)) {
                set.add(406);
                EventLogger.logEvent("manlook_android_photo", "p_face_retouch_donewith_texture", "1.0");
            }
            if (beauty.matteIntensity > 0.0F && !set.contains(407)) {
                set.add(407);
                EventLogger.logEvent("manlook_android_photo", "p_face_retouch_donewith_matte", "1.0");
            }
            if (beauty.highlightIntensity > 0.0F && !set.contains(409)) {
                set.add(409);
                EventLogger.logEvent("manlook_android_photo", "p_face_retouch_donewith_highlight", "1.0");
            }
            if (!set.contains(411) && beauty.lipsBrightenIntensity > 0.0F) {
                set.add(411);
                EventLogger.logEvent("manlook_android_photo", "p_face_retouch_donewith_brightlips", "1.0");
            }
            if (!set.contains(2200) && beauty.eyesBrightenIntensity > 0.0F) {
                set.add(2200);
                EventLogger.logEvent("manlook_android_photo", "p_face_retouch_donewith_brighteye", "1.0");
            }
            if (!set.contains(413) && beauty.tuningIntensity > 0.0F) {
                set.add(413);
                EventLogger.logEvent("manlook_android_photo", "p_face_retouch_donewith_tuning", "1.0");
            }
            if (!set.contains(414) && beauty.skinIntensity != 0.0F) {
                set.add(414);
                EventLogger.logEvent("manlook_android_photo", "p_face_retouch_donewith_skin", "1.0");
            }
        }
        if (set.size() > 0) {
            EventLogger.logEvent("manlook_android_photo", "p_face_touchup_donewithedit", "1.0");
        }
    }

    /**
     * Same deduplication as logDone, but across every beauty round in the pool, with null rounds
     * and rounds without info skipped.
     */
    private void logSave() {
        List<EditRound<RoundBeautyInfo>> beautyRoundList = RoundPool.getInstance().getBeautyRoundList();
        Set set = new ArraySet<>();
        for (EditRound round : beautyRoundList) {
            if (round != null) {
                RoundBaseInfo editInfo = round.editInfo;
                if (editInfo == null) {
                    continue;
                }
                for (RoundBeautyInfo.PersonBeauty beauty : ((RoundBeautyInfo) editInfo).personInfos) {
                    if (beauty.smoothIntensity > 0.0F && !set.contains(400)) {
                        set.add(400);
                        EventLogger.logEvent("manlook_android_photo", "p_savewith_face_retouch_smooth", "1.0");
                    }
                    if (beauty.teethIntensity > 0.0F && !set.contains(401)) {
                        set.add(401);
                        EventLogger.logEvent("manlook_android_photo", "p_savewith_face_retouch_teeth", "1.0");
                    }
                    if (beauty.eyebagIntensity > 0.0F && !set.contains(402)) {
                        set.add(402);
                        EventLogger.logEvent("manlook_android_photo", "p_savewith_face_retouch_eyebag", "1.0");
                    }
                    if (beauty.nasolabialIntensity > 0.0F && !set.contains(403)) {
                        set.add(403);
                        EventLogger.logEvent("manlook_android_photo", "p_savewith_face_retouch_nasolabial", "1.0");
                    }
                    if (beauty.acneIntensity > 0.0F && !set.contains(405)) {
                        set.add(405);
                        EventLogger.logEvent("manlook_android_photo", "p_savewith_face_retouch_acne", "1.0");
                    }
                    if (beauty.evenIntensity > 0.0F && !set.contains(410)) {
                        set.add(410);
                        EventLogger.logEvent("manlook_android_photo", "p_savewith_face_retouch_even", "1.0");
                    }
                    if (beauty.skinTextureIntensity > 0.0F && !set.contains(406)) {
                        set.add(406);
                        EventLogger.logEvent("manlook_android_photo", "p_savewith_face_retouch_texture", "1.0");
                    }
                    if (beauty.matteIntensity > 0.0F && !set.contains(407)) {
                        set.add(407);
                        EventLogger.logEvent("manlook_android_photo", "p_savewith_face_retouch_matte", "1.0");
                    }
                    if (beauty.highlightIntensity > 0.0F && !set.contains(409)) {
                        set.add(409);
                        EventLogger.logEvent("manlook_android_photo", "p_savewith_face_retouch_highlight", "1.0");
                    }
                    if (!set.contains(411) && beauty.lipsBrightenIntensity > 0.0F) {
                        set.add(411);
                        EventLogger.logEvent("manlook_android_photo", "p_savewith_face_retouch_brightlips", "1.0");
                    }
                    if (!set.contains(2200) && beauty.eyesBrightenIntensity > 0.0F) {
                        set.add(2200);
                        EventLogger.logEvent("manlook_android_photo", "p_savewith_face_retouch_brighteye", "1.0");
                    }
                    if (!set.contains(413) && beauty.tuningIntensity > 0.0F) {
                        set.add(413);
                        EventLogger.logEvent("manlook_android_photo", "p_savewith_face_retouch_tuning", "1.0");
                    }
                    if (!set.contains(414) && beauty.skinIntensity != 0.0F) {
                        set.add(414);
                        EventLogger.logEvent("manlook_android_photo", "p_savewith_face_retouch_skin", "1.0");
                    }
                }
            }
        }
        if (set.size() > 0) {
            EventLogger.logEvent("manlook_android_photo", "p_savewith_face_retouch", "1.0");
        }
    }

    /**
     * Points the skin layer at the current image's round; onTouch sets it to -1 to show the image
     * without edits.
     */
    private void showEditedImage() {
        muscleRenderer.getSkinLayer().setRoundId(getCurrentId());
    }

    /**
     * Writes the value into the field chosen by curMenu, which must be non-null; unmapped ids are
     * ignored.
     */
    private void setIntensity(RoundBeautyInfo.PersonBeauty beauty, float smoothIntensity) {
        switch (curMenu.id) {
            case 400:
                beauty.smoothIntensity = smoothIntensity;
                return;
            case 401:
                beauty.teethIntensity = smoothIntensity;
                return;
            case 402:
                beauty.eyebagIntensity = smoothIntensity;
                return;
            case 403:
                beauty.nasolabialIntensity = smoothIntensity;
                return;
            case 405:
                beauty.acneIntensity = smoothIntensity;
                return;
            case 406:
                beauty.skinTextureIntensity = smoothIntensity;
                return;
            case 407:
                beauty.matteIntensity = smoothIntensity;
                return;
            case 410:
                beauty.evenIntensity = smoothIntensity;
                return;
            case 414:
                beauty.skinIntensity = smoothIntensity;
                return;
            default:
                return;
        }
    }

    private void showSwitchFaceTip() {
        // The shared face index is 0-based and shown 1-based, so index 1 appears as 2 in the tip.
        showTipText(true, String.format(getString(R.string.switch_face), Integer.valueOf(EditStatus.selectedFace + 1)));
        showSwitchTip(0);
    }

    /**
     * A null step means face 0. When the panel is hidden only the shared index changes, with no
     * renderer update and no tip.
     */
    private void switchFace(FuncStep step) {
        int person;
        if (step != null) {
            person = step.person;
        } else {
            person = 0;
        }
        if (person == EditStatus.selectedFace) {
            return;
        }
        if (!isVisible()) {
            EditStatus.selectedFace = person;
            return;
        }
        EditStatus.selectedFace = person;
        setActiveFace(person);
        showSwitchFaceTip();
    }

    /**
     * Detection reruns on the previous step's image when it has one; otherwise the preview is
     * refreshed. Then the reverted step's round is removed from the pool by id.
     */
    private void undoRound(RoundStep step, RoundStep prevStep) {
        RoundStep.RoundImage roundImage;
        if (prevStep != null && (roundImage = prevStep.roundImage) != null) {
            detectAsync(roundImage.path, roundImage.width, roundImage.height);
        } else {
            refreshPreview();
        }
        if (step.round != null) {
            RoundPool.getInstance().deleteBeautyRound(step.round.id);
        }
    }

    private void setActiveFace(int face) {
        muscleRenderer.getSkinLayer().setTargetIndex(face);
    }

    /**
     * The first value of the cached face data is used as a count: 0 or no data shows the detect
     * overlay, 1 hides the multi-face toggle and any overlay, and more than 1 shows the toggle and
     * a selection overlay.
     */
    private void updateFaceDetect(boolean animate) {
        float[] faceRects = FaceInfoCache.getInstance().getFaceRects(getCurrentId());
        boolean multiFace = faceRects != null && faceRects[0] > 1.0F;
        if (faceRects != null && faceRects[0] != 0.0F) {
            if (!multiFace) {
                setMultiToggleVisible(false);
                dismissOverlay();
                return;
            }
            setMultiToggleVisible(true);
            createSelectionOverlay(0, faceRects, animate);
            return;
        }
        createDetectOverlay(0);
    }

    /**
     * Merges the step's info into the pooled round with the same id; the pool must still contain
     * that round.
     */
    private void updateRoundInfo(EditRound<RoundBeautyInfo> round) {
        ((RoundBeautyInfo) RoundPool.getInstance().findBeautyRound(round.id).editInfo).updateBeautyInfo(round.editInfo);
    }

    /**
     * Selects the first entry matching the id through the adapter; unknown ids and an
     * uninitialised list are ignored.
     */
    private void selectMenu(int menuId) {
        List<MenuBean> menuBeans = this.menuBeans;
        if (menuBeans == null) {
            return;
        }
        for (MenuBean bean : menuBeans) {
            if (bean != null && bean.id == menuId) {
                menuAdapter.selectItem(bean);
                break;
            }
        }
    }

    /**
     * The return value of updateMenuUsed is not used here; the call is made for its side effects
     * on the used flags and hasProUsed. The adapter is redrawn only while the panel is visible.
     */
    private void refreshUi() {
        updateMenuUsed();
        activity.updateProTip();
        if (menuAdapter != null && isVisible()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Converts the data before calling the superclass, so malformed or empty data returns null
     * without creating an overlay; the superclass still receives the raw array.
     */
    @Override
    protected FrameOverlayView createSelectionOverlay(int type, float[] faceRects, boolean animate) {
        RectF[] rects = toFaceRects(faceRects);
        if (rects == null) {
            return null;
        }
        FrameOverlayView overlay = super.createSelectionOverlay(type, faceRects, animate);
        if (overlay == null) {
            return null;
        }
        overlay.setRects(rects);
        return overlay;
    }

    /**
     * Only steps of this panel's edit type (2, see getEditType) are handled.
     */
    @Override
    public void onStepPushed(RoundStep step) {
        if (step.editType != 2) {
            return;
        }
        redoRound(step);
    }

    @Override
    public void onStepReverted(RoundStep step, RoundStep prevStep) {
        if (step.editType != 2) {
            return;
        }
        undoRound(step, prevStep);
        refreshUi();
    }

    @Override
    protected View getBackButton() {
        return getPanelBinding().cancelButton;
    }

    /**
     * Releases the skin layer later, restores the edited view and takes the bars out of the
     * activity layout, since they were added outside the panel.
     */
    @Override
    protected void onHidden() {
        super.onHidden();
        muscleRenderer.getSkinLayer().releaseLater();
        showEditedImage();
        removeSeekBars();
        refreshUi();
    }

    /**
     * Order matters: selectDefaultMenu sets curMenu before checkShowManualIdentify, which returns
     * early while no menu is selected.
     */
    @Override
    protected void onEnter() {
        super.onEnter();
        showEditedImage();
        refreshUndoState();
        refreshUi();
        selectDefaultMenu();
        checkShowManualIdentify();
        applyTutorial(Tutorials.BEAUTIFY_FACE);
    }

    @Override
    protected View getConfirmButton() {
        return getPanelBinding().doneButton;
    }

    @Override
    public void onVipChanged() {
        if (isViewCreated()) {
            refreshUi();
        }
    }

    @Override
    protected View getAreaView() {
        return getPanelBinding().tutorialButton;
    }

    /**
     * updateSeekBar runs last so the bar shows the restored value for the face that applyFuncStep
     * may have switched to.
     */
    @Override
    public void redo() {
        applyFuncStep(steps.next());
        refreshUndoState();
        refreshUi();
        updateSeekBar();
    }

    @Override
    public void undo() {
        applyFuncStep(steps.prev());
        refreshUndoState();
        refreshUi();
        updateSeekBar();
    }

    @Override
    protected void onShowStart() {
        super.onShowStart();
    }

    protected PanelEditBeautyBinding getPanelBinding() {
        return (PanelEditBeautyBinding) binding;
    }

    /**
     * Events are collected only while the panel is visible; the HashSet removes duplicates across
     * faces and rounds. Each used pro item adds a plain unlock event and one suffixed with the
     * purchase source.
     */
    @Override
    public void onPurchased(String source) {
        super.onPurchased(source);
        Set<String> set = new HashSet<>();
        if (isVisible()) {
            for (EditRound round : RoundPool.getInstance().getBeautyRoundList()) {
                if (round != null) {
                    RoundBaseInfo editInfo = round.editInfo;
                    if (editInfo != null) {
                        for (RoundBeautyInfo.PersonBeauty beauty : ((RoundBeautyInfo) editInfo).personInfos) {
                            for (MenuBean bean : menuBeans) {
                                int id = bean.id;
                                boolean used;
                                if (id == 400) {
                                    used = beauty.smoothIntensity > 0.0F;
                                } else if (id == 405) {
                                    used = beauty.acneIntensity > 0.0F;
                                } else if (id == 410) {
                                    used = beauty.evenIntensity > 0.0F;
                                } else if (id == 406) {
                                    used = beauty.skinTextureIntensity > 0.0F;
                                } else if (id == 402) {
                                    used = beauty.eyebagIntensity > 0.0F;
                                } else if (id == 403) {
                                    used = beauty.nasolabialIntensity > 0.0F;
                                } else if (id == 407) {
                                    used = beauty.matteIntensity > 0.0F;
                                } else if (id == 401) {
                                    used = beauty.teethIntensity > 0.0F;
                                } else if (id == 414) {
                                    used = beauty.skinIntensity != 0.0F;
                                } else {
                                    used = false;
                                }
                                if (used && bean.pro) {
                                    String unlockEvent = "p_paypage_face_beauty_" + bean.innerName + "_unlock";
                                    String sourceEvent = "p_paypage_face_beauty_" + bean.innerName + "_unlock_" + source;
                                    set.add(unlockEvent);
                                    set.add(sourceEvent);
                                }
                            }
                        }
                    }
                }
            }
        }
        for (String event : set) {
            EventLogger.logEvent("manlook_android_photo", event, "1.1");
        }
    }

    /**
     * Needs a ready preview controller and a renderer; otherwise nothing happens and no tip is
     * shown. The captured frame texture is used for detection of type 0, acne spots and type 2;
     * only the type-0 result decides whether landmarks and mole info are refreshed.
     */
    protected void detectFaces(Rect rect) {
        ImagePreviewController previewController = this.previewController;
        if (previewController != null && previewController.isReady() && muscleRenderer != null) {
            showDetectingTip(0);
            muscleRenderer.createFrontAdapter().requestFrameCapture(new PreviewRenderFilter.Callback() {
                @Override
                protected void onFrame(int texture, int width, int height) {
                    int detectResult = FaceBeautyPanel.this.activity.getDetectionPanel().detectTarget(0, texture, FaceBeautyPanel.this.getCurrentId(), rect);
                    FaceBeautyPanel.this.activity.getDetectionPanel().detectAcneSpots(FaceBeautyPanel.this.getCurrentId(), texture);
                    FaceBeautyPanel.this.activity.getDetectionPanel().detectTarget(2, texture, FaceBeautyPanel.this.getCurrentId(), rect);
                    if (detectResult == -1) {
                        Log.e(getClass().getSimpleName(), "detect error, id= " + detectResult);
                        return;
                    }
                    FaceBeautyPanel.this.activity.getDetectionPanel().refreshLandmarks(FaceBeautyPanel.this.getCurrentId(), texture, new Size(width, height));
                    FaceBeautyPanel.this.updateFaceInfo();
                    // The activity is checked before posting and again inside the posted task,
                    // since it can become invalid before the task runs on the main thread.
                    if (FaceBeautyPanel.this.isActivityInvalid()) {
                        return;
                    }
                    ThreadUtils.runOnMainThread(() -> {
                        if (FaceBeautyPanel.this.isActivityInvalid()) {
                            return;
                        }
                        FaceBeautyPanel.this.dismissOverlay();
                        FaceBeautyPanel.this.onDetectResult(false);
                    });
                }
            });
        }
    }

    /**
     * Leaving selection mode either hides the menu list or shows it again and rebuilds the face
     * overlay with animation.
     */
    protected void onSelectModeExit(boolean stayHidden) {
        selecting = false;
        if (!stayHidden) {
            menuRv.setVisibility(View.VISIBLE);
            dismissOverlay();
            updateFaceDetect(true);
            return;
        }
        menuRv.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onAreaClick() {
        super.onAreaClick();
        // While selecting faces the face-selection tutorial is shown; otherwise the retouch
        // tutorial is shown.
        activity.showTutorial(TutorialManager.findTutorial(selecting ? Tutorials.FACES : Tutorials.BEAUTIFY_FACE));
    }

    @Override
    protected void onDetectCancel() {
        Log.e("qwe123456", "onDetectCancel: \u68c0\u6d4b\u53d6\u6d88 ");
    }

    @Override
    protected ViewBinding createBinding(LayoutInflater inflater, ViewGroup group) {
        return PanelEditBeautyBinding.inflate(inflater, group, false);
    }

    /**
     * Rebuilds the overlay from the cache without animation after the superclass handles the
     * result.
     */
    @Override
    protected void onDetectResult(boolean manual) {
        super.onDetectResult(manual);
        Log.e("qwe123456", "onDetectFinish: \u68c0\u6d4b\u5b8c\u6210 \u624b\u52a8\u68c0\u6d4b\uff1a" + manual);
        updateFaceDetect(false);
    }

    @Override
    protected void beforeCancel() {
        super.beforeCancel();
        EventLogger.logEvent("manlook_android_photo", "p_face_retouch_back", "1.1");
    }

    /**
     * Reports the pro-usage flag from the last updateMenuUsed call, so it is true only when a pro
     * item is used without VIP.
     */
    @Override
    public boolean isEdited() {
        return hasProUsed;
    }

    @Override
    protected void beforeConfirm() {
        super.beforeConfirm();
        logDone();
    }

    /**
     * The renderer's active face always follows the tap, but a new step, a seek bar refresh and a
     * UI refresh happen only when a valid, different face is chosen.
     */
    @Override
    protected void onSelectRect(int selectedFace) {
        super.onSelectRect(selectedFace);
        if (isFaceMenu()) {
            showSwitchTip(0);
        }
        setActiveFace(selectedFace);
        if (selectedFace >= 0 && EditStatus.selectedFace != selectedFace) {
            EditStatus.selectedFace = selectedFace;
            updateSeekBar();
            addEditStep();
            refreshUi();
        }
    }

    /**
     * The new round is registered in the pool here; releaseRound removes it again by id.
     */
    @Override
    protected EditRound<RoundBeautyInfo> createEditRound(int id) {
        EditRound<RoundBeautyInfo> round = new EditRound<>(id);
        round.editInfo = new RoundBeautyInfo(round.id);
        RoundPool.getInstance().addBeautyRound(round);
        return round;
    }

    @Override
    protected void releaseRound(int id) {
        RoundPool.getInstance().deleteBeautyRound(id);
    }

    /**
     * Action 0 is down and action 1 is up, so the original image shows only while the finger is
     * pressed.
     */
    @Override
    public void onTouch(MotionEvent event) {
        if (muscleRenderer == null) {
            return;
        }
        // while pressed, the original image is shown
        if (event.getAction() == 0) {
            muscleRenderer.getSkinLayer().setRoundId(-1);
        } else if (event.getAction() == 1) {
            showEditedImage();
        }
    }

    @Override
    public void onSaveEnd() {
        super.onSaveEnd();
        if (isViewCreated()) {
            logSave();
        }
    }

    @Override
    public void release() {
        clearDetectData();
        super.release();
    }

    /**
     * The menu list is bound and filled once the panel's views exist; the seek bars are not
     * created until updateSeekBar first runs.
     */
    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        menuRv = getPanelBinding().menuList;
        initMenuList();
    }

    /**
     * Only id 414 uses the skin bar; every other id except 408 uses the general bar.
     */
    private boolean isSkinMenu(int menuId) {
        return menuId == 414;
    }

    @Override
    public int getEditType() {
        return 2;
    }
}
