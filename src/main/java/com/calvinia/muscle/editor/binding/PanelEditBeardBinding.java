/*
 * Binds the panel_edit_beard layout, a ConstraintLayout panel. bind checks twenty ids in a fixed
 * order before exposing seventeen typed fields: lists, sliders, containers, buttons and texts of a
 * sticker panel. Field names differ from layout ids, for example sbStickerEdiBlend becomes
 * editBlendSeekBar and rvStickerTab becomes tabList, so the constructor's assignments form the map
 * from id to field. Only the three-argument inflate is declared here, so callers must always state
 * the parent and whether to attach.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.prilaren.album.view.SmartRecyclerView;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.view.AdjustSeekBar;
import com.calvinia.muscle.editor.view.CustomBoldTextView;
import com.calvinia.muscle.editor.view.CustomRegularTextView;

public final class PanelEditBeardBinding implements ViewBinding {
  public final LinearLayout editLayout;

  public final SmartRecyclerView editMenuList;

  /**
   * Bound from the layout id sbStickerEdiBlend, exactly as spelled in bind. Renaming that id in
   * the layout means changing the lookup too.
   */
  public final AdjustSeekBar editBlendSeekBar;

  public final ImageView eraserIcon;

  public final LinearLayout eraseLayout;

  public final AdjustSeekBar eraserSeekBar;

  public final ImageView cancelButton;

  public final ImageView doneButton;

  /**
   * A child container found by clStickerPanel. It is distinct from rootView, which getRoot
   * returns.
   */
  public final ConstraintLayout stickerPanel;

  public final SmartRecyclerView menuList;

  public final LinearLayout reshapeLayout;

  public final ImageView tutorialButton;

  public final SmartRecyclerView tabList;

  /**
   * Found under the snake_case id tv_transformation_tip, unlike the camelCase ids used for the
   * other views in this layout.
   */
  public final CustomRegularTextView transformationTipText;

  public final CustomBoldTextView titleText;

  public final AdjustSeekBar blurSeekBar;

  public final AdjustSeekBar brightenSeekBar;

  private final ConstraintLayout rootView;

  /**
   * Every argument is non-null because bind constructs only after each of its twenty lookups has
   * succeeded.
   */
  private PanelEditBeardBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout clStickerPanel, @NonNull ImageView ivBtnCancel,
      @NonNull ImageView ivBtnDone, @NonNull ImageView ivBtnTutorial,
      @NonNull ImageView ivStickerBrighten, @NonNull ImageView ivStickerEditBlend,
      @NonNull ImageView ivStickerEraser, @NonNull ImageView ivStickerPaint,
      @NonNull LinearLayout llStickerEdit, @NonNull LinearLayout llStickerErase,
      @NonNull LinearLayout llStickerReshape, @NonNull SmartRecyclerView rvStickerEditMenus,
      @NonNull SmartRecyclerView rvStickerMenus, @NonNull SmartRecyclerView rvStickerTab,
      @NonNull AdjustSeekBar sbStickerBlur, @NonNull AdjustSeekBar sbStickerBrighten,
      @NonNull AdjustSeekBar sbStickerEdiBlend, @NonNull AdjustSeekBar sbStickerEraser,
      @NonNull CustomBoldTextView tvTitle,
      @NonNull CustomRegularTextView tvTransformationTip) {
    this.rootView = rootView;
    this.editLayout = llStickerEdit;
    this.editMenuList = rvStickerEditMenus;
    this.editBlendSeekBar = sbStickerEdiBlend;
    this.eraserIcon = ivStickerEraser;
    this.eraseLayout = llStickerErase;
    this.eraserSeekBar = sbStickerEraser;
    this.cancelButton = ivBtnCancel;
    this.doneButton = ivBtnDone;
    this.stickerPanel = clStickerPanel;
    this.menuList = rvStickerMenus;
    this.reshapeLayout = llStickerReshape;
    this.tutorialButton = ivBtnTutorial;
    this.tabList = rvStickerTab;
    this.transformationTipText = tvTransformationTip;
    this.titleText = tvTitle;
    this.blurSeekBar = sbStickerBlur;
    this.brightenSeekBar = sbStickerBrighten;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PanelEditBeardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, which may be null, only supplies layout params. A null parent with
    // attachToParent true throws at addView.
    View root = inflater.inflate(R.layout.panel_edit_beard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PanelEditBeardBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    // Ids are checked in this order and the exception names the first absent one, so with both
    // ivStickerPaint and tvTitle gone the message names ivStickerPaint.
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

      id = R.id.ivStickerBrighten;
      ImageView ivStickerBrighten = rootView.findViewById(id);
      if (ivStickerBrighten == null) {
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

      id = R.id.ivStickerPaint;
      ImageView ivStickerPaint = rootView.findViewById(id);
      if (ivStickerPaint == null) {
        break missingId;
      }

      id = R.id.llStickerEdit;
      // The three LinearLayout lookups that follow fill editLayout, eraseLayout and reshapeLayout
      // respectively.
      LinearLayout llStickerEdit = rootView.findViewById(id);
      if (llStickerEdit == null) {
        break missingId;
      }

      id = R.id.llStickerErase;
      LinearLayout llStickerErase = rootView.findViewById(id);
      if (llStickerErase == null) {
        break missingId;
      }

      id = R.id.llStickerReshape;
      LinearLayout llStickerReshape = rootView.findViewById(id);
      if (llStickerReshape == null) {
        break missingId;
      }

      // Three SmartRecyclerView lookups follow; rvStickerEditMenus, rvStickerMenus and
      // rvStickerTab become editMenuList, menuList and tabList.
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

      // Four AdjustSeekBar lookups follow. Each assignment also checks the view's class, so a
      // different SeekBar type under one of these ids throws ClassCastException rather than the
      // missing-id exception.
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

      // tvTitle must be a CustomBoldTextView and the tip below a CustomRegularTextView; the two
      // text fields are not interchangeable.
      id = R.id.tvTitle;
      CustomBoldTextView tvTitle = rootView.findViewById(id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tv_transformation_tip;
      CustomRegularTextView tvTransformationTip = rootView.findViewById(id);
      if (tvTransformationTip == null) {
        break missingId;
      }

      // Reached only when all twenty views exist; the cast requires the root to be a
      // ConstraintLayout.
      return new PanelEditBeardBinding((ConstraintLayout) rootView, clStickerPanel, ivBtnCancel,
          ivBtnDone, ivBtnTutorial, ivStickerBrighten, ivStickerEditBlend, ivStickerEraser,
          ivStickerPaint, llStickerEdit, llStickerErase, llStickerReshape, rvStickerEditMenus,
          rvStickerMenus, rvStickerTab, sbStickerBlur, sbStickerBrighten, sbStickerEdiBlend,
          sbStickerEraser, tvTitle, tvTransformationTip);
    }
    // Converts the failing id into its package:type/entry resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
