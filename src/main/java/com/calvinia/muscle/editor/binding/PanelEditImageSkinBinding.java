/*
 * Binds the skin panel layout, R.layout.panel_edit_image_skin, whose root must be a
 * ConstraintLayout. inflate optionally adds the root to a parent and then calls bind. bind finds
 * seven views by id, mixing snake_case ids with tvTitle. It builds the binding only when every
 * view exists and otherwise throws, naming the first missing id.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.prilaren.album.view.SmartRecyclerView;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.view.CustomBoldTextView;
import com.calvinia.muscle.editor.view.skin.SkinColorPaletteView2;

public final class PanelEditImageSkinBinding implements ViewBinding {
  private final ConstraintLayout rootView;

  public final ImageView ivBtnCancel;

  public final ImageView ivBtnDone;

  public final ImageView ivBtnTutorial;

  public final SmartRecyclerView rvSkinColors;

  /**
   * Palette view found by view_skin_color_palette; the binding only holds the reference.
   */
  public final SkinColorPaletteView2 viewSkinColorPalette;

  private PanelEditImageSkinBinding(ConstraintLayout rootView, ConstraintLayout clSkinPanel,
      ImageView ivBtnCancel, ImageView ivBtnDone, ImageView ivBtnTutorial,
      SmartRecyclerView rvSkinColors, CustomBoldTextView tvTitle,
      SkinColorPaletteView2 viewSkinColorPalette) {
    this.rootView = rootView;
    this.ivBtnCancel = ivBtnCancel;
    this.ivBtnDone = ivBtnDone;
    this.ivBtnTutorial = ivBtnTutorial;
    this.rvSkinColors = rvSkinColors;
    this.viewSkinColorPalette = viewSkinColorPalette;
  }

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static PanelEditImageSkinBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // The parent is used for layout params only; attaching happens below so bind sees the panel
    // root.
    View root = inflater.inflate(R.layout.panel_edit_image_skin, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  public static PanelEditImageSkinBinding bind(View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // Unlike the legs panel, cl_skin_panel is searched for by id under the root instead of being
      // the root itself.
      id = R.id.cl_skin_panel;
      // The assignment checks the found view's class, so a view of another type raises
      // ClassCastException rather than the missing-view error.
      ConstraintLayout clSkinPanel = rootView.findViewById(id);
      if (clSkinPanel == null) {
        break missingId;
      }

      id = R.id.iv_btn_cancel;
      ImageView ivBtnCancel = rootView.findViewById(id);
      if (ivBtnCancel == null) {
        break missingId;
      }

      id = R.id.iv_btn_done;
      ImageView ivBtnDone = rootView.findViewById(id);
      if (ivBtnDone == null) {
        break missingId;
      }

      id = R.id.iv_btn_tutorial;
      ImageView ivBtnTutorial = rootView.findViewById(id);
      if (ivBtnTutorial == null) {
        break missingId;
      }

      id = R.id.rv_skin_colors;
      SmartRecyclerView rvSkinColors = rootView.findViewById(id);
      if (rvSkinColors == null) {
        break missingId;
      }

      // This id is camelCase while the others here are snake_case; it must match the layout
      // exactly, or bind throws.
      id = R.id.tvTitle;
      CustomBoldTextView tvTitle = rootView.findViewById(id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.view_skin_color_palette;
      SkinColorPaletteView2 viewSkinColorPalette = rootView.findViewById(id);
      if (viewSkinColorPalette == null) {
        break missingId;
      }

      // Reached only after all seven lookups succeed. A root that is not a ConstraintLayout fails
      // at this cast.
      return new PanelEditImageSkinBinding((ConstraintLayout) rootView, clSkinPanel, ivBtnCancel,
          ivBtnDone, ivBtnTutorial, rvSkinColors, tvTitle, viewSkinColorPalette);
    }
    // For example, if iv_btn_tutorial is missing after cancel and done were found, the message
    // ends in :id/iv_btn_tutorial.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
