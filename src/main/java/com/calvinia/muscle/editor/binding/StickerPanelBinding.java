/*
 * Binds the panel_edit_sticker layout to typed fields for its buttons, option containers, three
 * recycler lists, six seek bars, a scroll view, and a title. inflate builds the tree from the
 * layout and passes its root to bind. bind checks 26 ids in a fixed order and stops at the first
 * one that is missing, throwing a NullPointerException that names it. When every view is present,
 * bind passes them all to the private constructor, which copies the exposed ones into final
 * fields. getRoot returns the ConstraintLayout root for the caller to place in its own hierarchy.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.prilaren.album.view.SmartRecyclerView;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.view.AdjustSeekBar;
import com.calvinia.muscle.editor.view.CustomBoldTextView;

public final class StickerPanelBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Filled from the view with id llStickerEdit, which must be a RelativeLayout despite the ll
   * prefix.
   */
  @NonNull
  public final RelativeLayout editLayout;

  /**
   * Filled from the view with id llStickerErase.
   */
  @NonNull
  public final LinearLayout eraseLayout;

  /**
   * Filled from the view with id llStickerReshape.
   */
  @NonNull
  public final LinearLayout reshapeLayout;

  @NonNull
  public final RelativeLayout rlColorTemplate;

  @NonNull
  public final RelativeLayout rlHue;

  @NonNull
  public final ImageView ivBtnCancel;

  @NonNull
  public final ImageView ivBtnDone;

  @NonNull
  public final ImageView ivBtnTutorial;

  @NonNull
  public final ImageView ivStickerEraser;

  /**
   * The three recycler fields hold SmartRecyclerView instances, and each one must be found under
   * its id for bind to succeed.
   */
  @NonNull
  public final SmartRecyclerView rvStickerEditMenus;

  @NonNull
  public final SmartRecyclerView rvStickerMenus;

  @NonNull
  public final SmartRecyclerView rvStickerTab;

  @NonNull
  public final AdjustSeekBar sbStickerBlur;

  @NonNull
  public final AdjustSeekBar sbStickerBrighten;

  @NonNull
  public final AdjustSeekBar sbStickerColorTemperature;

  /**
   * The field name and the id it is read from both use the spelling sbStickerEdiBlend, so a rename
   * has to change both.
   */
  @NonNull
  public final AdjustSeekBar sbStickerEdiBlend;

  @NonNull
  public final AdjustSeekBar sbStickerEraser;

  @NonNull
  public final AdjustSeekBar sbStickerHue;

  /**
   * Found by the id clStickerPanel. findViewById also tests the view it is called on, so this can
   * be the root itself if the root carries that id.
   */
  @NonNull
  public final ConstraintLayout clStickerPanel;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final CustomBoldTextView tvTitle;

  /**
   * Arguments are positional, and many share a type (ImageView, AdjustSeekBar, SmartRecyclerView).
   * Swapping two of them still compiles, but it would bind the wrong view to a field, so the call
   * in bind must keep this order.
   */
  private StickerPanelBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout clStickerPanel,
      @NonNull ImageView ivBtnCancel, @NonNull ImageView ivBtnDone,
      @NonNull ImageView ivBtnTutorial, @NonNull ImageView ivStickerBrighten,
      @NonNull ImageView ivStickerColorTemperature, @NonNull ImageView ivStickerEditBlend,
      @NonNull ImageView ivStickerEraser, @NonNull ImageView ivStickerHue,
      @NonNull ImageView ivStickerPaint, @NonNull RelativeLayout editLayout,
      @NonNull LinearLayout eraseLayout, @NonNull LinearLayout reshapeLayout,
      @NonNull RelativeLayout rlColorTemplate, @NonNull RelativeLayout rlHue,
      @NonNull SmartRecyclerView rvStickerEditMenus,
      @NonNull SmartRecyclerView rvStickerMenus, @NonNull SmartRecyclerView rvStickerTab,
      @NonNull AdjustSeekBar sbStickerBlur, @NonNull AdjustSeekBar sbStickerBrighten,
      @NonNull AdjustSeekBar sbStickerColorTemperature, @NonNull AdjustSeekBar sbStickerEdiBlend,
      @NonNull AdjustSeekBar sbStickerEraser, @NonNull AdjustSeekBar sbStickerHue,
      @NonNull ScrollView scrollView,
      @NonNull CustomBoldTextView tvTitle) {
    this.rootView = rootView;
    this.editLayout = editLayout;
    this.eraseLayout = eraseLayout;
    this.reshapeLayout = reshapeLayout;
    this.rlColorTemplate = rlColorTemplate;
    this.rlHue = rlHue;
    this.ivBtnCancel = ivBtnCancel;
    this.ivBtnDone = ivBtnDone;
    this.ivBtnTutorial = ivBtnTutorial;
    this.ivStickerEraser = ivStickerEraser;
    this.rvStickerEditMenus = rvStickerEditMenus;
    this.rvStickerMenus = rvStickerMenus;
    this.rvStickerTab = rvStickerTab;
    this.sbStickerBlur = sbStickerBlur;
    this.sbStickerBrighten = sbStickerBrighten;
    this.sbStickerColorTemperature = sbStickerColorTemperature;
    this.sbStickerEdiBlend = sbStickerEdiBlend;
    this.sbStickerEraser = sbStickerEraser;
    this.sbStickerHue = sbStickerHue;
    this.clStickerPanel = clStickerPanel;
    this.scrollView = scrollView;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * This is the only inflate overload here, so callers without a container pass null for parent
   * and false for attachToParent.
   */
  @NonNull
  public static StickerPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the return value as the panel's own root. parent must be non-null when
    // attachToParent is true, because addView is called on it directly.
    View root = inflater.inflate(R.layout.panel_edit_sticker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * findViewById casts its result to the declared type. A view that exists under the right id but
   * has a different class therefore throws ClassCastException rather than reaching the
   * missing-view path.
   */
  @NonNull
  public static StickerPanelBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Every lookup records its id before searching, and a null result breaks to the throw. The
    // first gap in this order decides the message. For example, if both ivStickerHue and rlHue are
    // missing, only ivStickerHue is reported.
    missingId: {
      id = R.id.clStickerPanel;
      ConstraintLayout clStickerPanel = rootView.findViewById(id);
      if (clStickerPanel == null) {
        break missingId;
      }

      id = R.id.ivBtnCancel;
      ImageView ivBtnCancel = rootView.findViewById(id);
      if (ivBtnCancel == null) {
        break missingId;
      }

      id = R.id.ivBtnDone;
      ImageView ivBtnDone = rootView.findViewById(id);
      if (ivBtnDone == null) {
        break missingId;
      }

      id = R.id.ivBtnTutorial;
      ImageView ivBtnTutorial = rootView.findViewById(id);
      if (ivBtnTutorial == null) {
        break missingId;
      }

      // ivStickerBrighten, ivStickerColorTemperature, ivStickerEditBlend, ivStickerHue, and
      // ivStickerPaint must all be present for the panel to bind, even though they are only passed
      // to the constructor.
      id = R.id.ivStickerBrighten;
      ImageView ivStickerBrighten = rootView.findViewById(id);
      if (ivStickerBrighten == null) {
        break missingId;
      }

      id = R.id.ivStickerColorTemperature;
      ImageView ivStickerColorTemperature = rootView.findViewById(id);
      if (ivStickerColorTemperature == null) {
        break missingId;
      }

      id = R.id.ivStickerEditBlend;
      ImageView ivStickerEditBlend = rootView.findViewById(id);
      if (ivStickerEditBlend == null) {
        break missingId;
      }

      id = R.id.ivStickerEraser;
      ImageView ivStickerEraser = rootView.findViewById(id);
      if (ivStickerEraser == null) {
        break missingId;
      }

      id = R.id.ivStickerHue;
      ImageView ivStickerHue = rootView.findViewById(id);
      if (ivStickerHue == null) {
        break missingId;
      }

      id = R.id.ivStickerPaint;
      ImageView ivStickerPaint = rootView.findViewById(id);
      if (ivStickerPaint == null) {
        break missingId;
      }

      // From here on, the local names differ from the ids: llStickerEdit, llStickerErase, and
      // llStickerReshape become editLayout, eraseLayout, and reshapeLayout.
      id = R.id.llStickerEdit;
      RelativeLayout editLayout = rootView.findViewById(id);
      if (editLayout == null) {
        break missingId;
      }

      id = R.id.llStickerErase;
      LinearLayout eraseLayout = rootView.findViewById(id);
      if (eraseLayout == null) {
        break missingId;
      }

      id = R.id.llStickerReshape;
      LinearLayout reshapeLayout = rootView.findViewById(id);
      if (reshapeLayout == null) {
        break missingId;
      }

      id = R.id.rlColorTemplate;
      RelativeLayout rlColorTemplate = rootView.findViewById(id);
      if (rlColorTemplate == null) {
        break missingId;
      }

      id = R.id.rlHue;
      RelativeLayout rlHue = rootView.findViewById(id);
      if (rlHue == null) {
        break missingId;
      }

      id = R.id.rvStickerEditMenus;
      SmartRecyclerView rvStickerEditMenus = rootView.findViewById(id);
      if (rvStickerEditMenus == null) {
        break missingId;
      }

      id = R.id.rvStickerMenus;
      SmartRecyclerView rvStickerMenus = rootView.findViewById(id);
      if (rvStickerMenus == null) {
        break missingId;
      }

      id = R.id.rvStickerTab;
      SmartRecyclerView rvStickerTab = rootView.findViewById(id);
      if (rvStickerTab == null) {
        break missingId;
      }

      id = R.id.sbStickerBlur;
      AdjustSeekBar sbStickerBlur = rootView.findViewById(id);
      if (sbStickerBlur == null) {
        break missingId;
      }

      id = R.id.sbStickerBrighten;
      AdjustSeekBar sbStickerBrighten = rootView.findViewById(id);
      if (sbStickerBrighten == null) {
        break missingId;
      }

      id = R.id.sbStickerColorTemperature;
      AdjustSeekBar sbStickerColorTemperature = rootView.findViewById(id);
      if (sbStickerColorTemperature == null) {
        break missingId;
      }

      id = R.id.sbStickerEdiBlend;
      AdjustSeekBar sbStickerEdiBlend = rootView.findViewById(id);
      if (sbStickerEdiBlend == null) {
        break missingId;
      }

      id = R.id.sbStickerEraser;
      AdjustSeekBar sbStickerEraser = rootView.findViewById(id);
      if (sbStickerEraser == null) {
        break missingId;
      }

      id = R.id.sbStickerHue;
      AdjustSeekBar sbStickerHue = rootView.findViewById(id);
      if (sbStickerHue == null) {
        break missingId;
      }

      id = org.litepal.R.id.scrollView;
      ScrollView scrollView = rootView.findViewById(id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      CustomBoldTextView tvTitle = rootView.findViewById(id);
      if (tvTitle == null) {
        break missingId;
      }

      // rootView must be a ConstraintLayout. Otherwise this cast fails, and it fails only after
      // all 26 lookups have succeeded.
      return new StickerPanelBinding((ConstraintLayout) rootView, clStickerPanel, ivBtnCancel,
          ivBtnDone, ivBtnTutorial, ivStickerBrighten, ivStickerColorTemperature,
          ivStickerEditBlend, ivStickerEraser, ivStickerHue, ivStickerPaint, editLayout,
          eraseLayout, reshapeLayout, rlColorTemplate, rlHue, rvStickerEditMenus, rvStickerMenus,
          rvStickerTab, sbStickerBlur, sbStickerBrighten, sbStickerColorTemperature,
          sbStickerEdiBlend, sbStickerEraser, sbStickerHue, scrollView, tvTitle);
    }
    // Reached only through a break, with id holding the first id whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
