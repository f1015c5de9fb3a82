/*
 * Binds the face editing panel: `inflate` loads `panel_edit_face`, and `bind` resolves its
 * buttons, menu and tab recyclers, and title by ID. `bind` casts the root first, then runs each
 * lookup in order. It constructs the binding only when none returns null; otherwise it throws with
 * the missing ID's resource name. Only the three-argument `inflate` exists here, so callers choose
 * the parent and attach flag themselves.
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

public final class PanelEditFaceBinding implements ViewBinding {

  public final ImageView cancelButton;

  public final ImageView doneButton;

  public final ImageView tutorialButton;

  @NonNull
  public final SmartRecyclerView menusRecycler;

  @NonNull
  public final SmartRecyclerView tabRecycler;

  @NonNull
  private final ConstraintLayout rootView;

  /**
   * `bind` is the only caller, and it passes only views it has already checked for null.
   */
  private PanelEditFaceBinding(@NonNull ConstraintLayout rootView, ImageView cancelButton,
      ImageView doneButton, ImageView tutorialButton, @NonNull SmartRecyclerView menusRecycler,
      @NonNull SmartRecyclerView tabRecycler, @NonNull CustomBoldTextView tvTitle) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.doneButton = doneButton;
    this.tutorialButton = tutorialButton;
    this.menusRecycler = menusRecycler;
    this.tabRecycler = tabRecycler;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PanelEditFaceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach set to false gives the root layout params from the parent
    // without attaching it yet.
    View root = inflater.inflate(R.layout.panel_edit_face, parent, false);
    if (attachToParent) {
      // A true `attachToParent` with a null parent throws `NullPointerException` here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PanelEditFaceBinding bind(@NonNull View rootView) {
    // The cast runs before any lookup, so a root of the wrong type fails with `ClassCastException`
    // before any missing ID can be reported.
    ConstraintLayout rootLayout = (ConstraintLayout) rootView;
    int id;
    missingId:
    {
      // Uses the same button IDs as the free-stretch panel, so both panels' layouts must define
      // `iv_btn_cancel`, `iv_btn_done` and `iv_btn_tutorial`.
      id = R.id.iv_btn_cancel;
      ImageView cancelButton = rootView.findViewById(id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.iv_btn_done;
      ImageView doneButton = rootView.findViewById(id);
      if (doneButton == null) {
        break missingId;
      }

      id = R.id.iv_btn_tutorial;
      ImageView tutorialButton = rootView.findViewById(id);
      if (tutorialButton == null) {
        break missingId;
      }

      id = R.id.rv_face_menus;
      SmartRecyclerView menusRecycler = rootView.findViewById(id);
      if (menusRecycler == null) {
        break missingId;
      }

      id = R.id.rv_face_tab;
      SmartRecyclerView tabRecycler = rootView.findViewById(id);
      if (tabRecycler == null) {
        break missingId;
      }

      // Required even though no field keeps it, so a layout without `tvTitle` cannot be bound.
      id = R.id.tvTitle;
      CustomBoldTextView tvTitle = rootView.findViewById(id);
      if (tvTitle == null) {
        break missingId;
      }

      return new PanelEditFaceBinding(rootLayout, cancelButton, doneButton,
          tutorialButton, menusRecycler, tabRecycler, tvTitle);
    }
    // For example, if `rv_face_tab` were missing, `id` would still hold that ID and the message
    // would end in id/rv_face_tab.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
