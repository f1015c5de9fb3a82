/*
 * Binds the legs panel layout, R.layout.panel_edit_legs, whose root must be a ConstraintLayout.
 * inflate optionally adds the root to a parent, then bind casts the root as the panel container
 * and finds five child views by id. The binding exists only when all five are present; otherwise
 * bind throws, naming the first absent id.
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

public final class PanelEditLegsBinding implements ViewBinding {
  private final ConstraintLayout rootView;

  public final ImageView ivLegsCancel;

  public final ImageView ivLegsDone;

  public final ImageView ivLegsTutorial;

  /**
   * Menu list found by rv_legs_menus; the binding only holds the reference.
   */
  public final SmartRecyclerView rvLegsMenus;

  private PanelEditLegsBinding(ConstraintLayout rootView, ConstraintLayout clLegsPanel,
      ImageView ivLegsCancel, ImageView ivLegsDone, ImageView ivLegsTutorial,
      SmartRecyclerView rvLegsMenus, CustomBoldTextView tvLegsTitle) {
    this.rootView = rootView;
    this.ivLegsCancel = ivLegsCancel;
    this.ivLegsDone = ivLegsDone;
    this.ivLegsTutorial = ivLegsTutorial;
    this.rvLegsMenus = rvLegsMenus;
  }

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static PanelEditLegsBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflates with the parent for layout params but attaches only through addView below.
    View root = inflater.inflate(R.layout.panel_edit_legs, parent, false);
    // Needs a non-null parent whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static PanelEditLegsBinding bind(View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // The panel container is the root itself, cast before any id is set. A wrong root type
      // throws ClassCastException instead of breaking, so the missing-id path never reads an unset
      // id.
      ConstraintLayout clLegsPanel = (ConstraintLayout) rootView;

      // Each failed lookup after this one breaks out with id holding the id just tried.
      id = R.id.iv_legs_cancel;
      ImageView ivLegsCancel = rootView.findViewById(id);
      if (ivLegsCancel == null) {
        break missingId;
      }

      id = R.id.iv_legs_done;
      ImageView ivLegsDone = rootView.findViewById(id);
      if (ivLegsDone == null) {
        break missingId;
      }

      id = R.id.iv_legs_tutorial;
      ImageView ivLegsTutorial = rootView.findViewById(id);
      if (ivLegsTutorial == null) {
        break missingId;
      }

      id = R.id.rv_legs_menus;
      SmartRecyclerView rvLegsMenus = rootView.findViewById(id);
      if (rvLegsMenus == null) {
        break missingId;
      }

      id = R.id.tv_legs_title;
      CustomBoldTextView tvLegsTitle = rootView.findViewById(id);
      if (tvLegsTitle == null) {
        break missingId;
      }

      // Reached only when all five lookups succeed, so every public field is non-null.
      return new PanelEditLegsBinding((ConstraintLayout) rootView, clLegsPanel, ivLegsCancel,
          ivLegsDone, ivLegsTutorial, rvLegsMenus, tvLegsTitle);
    }
    // For example, if tv_legs_title alone is missing, id is R.id.tv_legs_title and the message
    // ends in :id/tv_legs_title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
