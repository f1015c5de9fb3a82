/*
 * Binds the remode panel layout, whose root is a ConstraintLayout. The three-argument inflate
 * builds the tree, and bind resolves six children by id and keeps all of them. If a child is
 * missing, bind throws NullPointerException naming the first missing id. Only the three-argument
 * inflate exists, so callers always pass a parent, which may be null, and an attach flag.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.prilaren.album.view.SmartRecyclerView;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.view.CustomBoldTextView;
import com.calvinia.muscle.editor.view.CustomRegularTextView;

public final class PanelEditRemodeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView cancelButton;

  @NonNull
  public final ImageView doneButton;

  @NonNull
  public final ImageView tutorialButton;

  @NonNull
  public final SmartRecyclerView menusList;

  @NonNull
  public final CustomBoldTextView titleText;

  @NonNull
  public final CustomRegularTextView tipsText;

  private PanelEditRemodeBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView cancelButton, @NonNull ImageView doneButton,
      @NonNull ImageView tutorialButton, @NonNull SmartRecyclerView menusList,
      @NonNull CustomBoldTextView titleText, @NonNull CustomRegularTextView tipsText) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.doneButton = doneButton;
    this.tutorialButton = tutorialButton;
    this.menusList = menusList;
    this.titleText = titleText;
    this.tipsText = tipsText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PanelEditRemodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only provides layout params. The root joins the parent through the addView below,
    // which needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.panel_edit_remode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PanelEditRemodeBinding bind(@NonNull View rootView) {
    // Look up each required child; leave the block at the first one that is missing.
    int id;
    // A failed lookup breaks out with id set to that view's id; reaching the end of the block
    // means every view was found.
    missingId: {
      // Ids use snake case with a remode prefix while fields use camel case; for example,
      // iv_remode_cancel feeds cancelButton.
      id = R.id.iv_remode_cancel;
      ImageView cancelButton = rootView.findViewById(id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.iv_remode_done;
      ImageView doneButton = rootView.findViewById(id);
      if (doneButton == null) {
        break missingId;
      }

      id = R.id.iv_remode_tutorial;
      ImageView tutorialButton = rootView.findViewById(id);
      if (tutorialButton == null) {
        break missingId;
      }

      id = R.id.rv_remode_menus;
      // The assignment casts to SmartRecyclerView, so a view with this id but another type throws
      // ClassCastException before the null check.
      SmartRecyclerView menusList = rootView.findViewById(id);
      if (menusList == null) {
        break missingId;
      }

      id = R.id.tv_remode_title;
      CustomBoldTextView titleText = rootView.findViewById(id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.tv_tips;
      CustomRegularTextView tipsText = rootView.findViewById(id);
      if (tipsText == null) {
        break missingId;
      }

      // Requires the root element of panel_edit_remode to be a ConstraintLayout; another root type
      // throws ClassCastException.
      return new PanelEditRemodeBinding((ConstraintLayout) rootView, cancelButton, doneButton,
          tutorialButton, menusList, titleText, tipsText);
    }
    // For example, if only tv_tips is absent, the five earlier lookups pass and the message ends
    // in id/tv_tips.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
