/*
 * Binds the free-stretch panel: `inflate` loads `panel_edit_free_stretch`, and `bind` resolves the
 * action buttons, the menu recycler, a protect-tip label and a title. `bind` casts the root first
 * and then checks each lookup in order. The first null result exits to a shared path that throws
 * with that view's resource name. Only after all lookups succeed is the binding constructed, and
 * it exposes the buttons and menu recycler as fields.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.prilaren.album.view.SmartRecyclerView;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.view.CustomBoldTextView;

public final class PanelEditFreeStretchBinding implements ViewBinding {

  public final ImageView cancelButton;

  public final ImageView doneButton;

  public final ImageView tutorialButton;

  @NonNull
  public final SmartRecyclerView menusRecycler;

  @NonNull
  private final ConstraintLayout rootView;

  /**
   * `bind` alone calls this, handing over only views it has already checked for null.
   */
  private PanelEditFreeStretchBinding(@NonNull ConstraintLayout rootView, ImageView cancelButton,
      ImageView doneButton, ImageView tutorialButton, @NonNull SmartRecyclerView menusRecycler,
      @NonNull TextView tvProtectTip, @NonNull CustomBoldTextView tvTitle) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.doneButton = doneButton;
    this.tutorialButton = tutorialButton;
    this.menusRecycler = menusRecycler;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PanelEditFreeStretchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attach set to false, the parent contributes layout params only; attaching is decided by
    // the flag below.
    View root = inflater.inflate(R.layout.panel_edit_free_stretch, parent, false);
    if (attachToParent) {
      // If `attachToParent` is true, the parent must be non-null or this line throws
      // `NullPointerException`.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PanelEditFreeStretchBinding bind(@NonNull View rootView) {
    // The cast comes before any lookup, so a root that is not a `ConstraintLayout` throws
    // `ClassCastException` ahead of any missing-view error.
    ConstraintLayout rootLayout = (ConstraintLayout) rootView;
    int id;
    // A failed lookup breaks out of this block, skipping the constructor call and reaching the
    // throw.
    missingId:
    {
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

      id = R.id.rv_free_stretch_menus;
      SmartRecyclerView menusRecycler = rootView.findViewById(id);
      if (menusRecycler == null) {
        break missingId;
      }

      // The tip label must exist for binding to succeed, even though the binding keeps no field
      // for it.
      id = R.id.tv_free_stretch_protect_tip;
      TextView tvProtectTip = rootView.findViewById(id);
      if (tvProtectTip == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      CustomBoldTextView tvTitle = rootView.findViewById(id);
      if (tvTitle == null) {
        break missingId;
      }

      return new PanelEditFreeStretchBinding(rootLayout, cancelButton, doneButton,
          tutorialButton, menusRecycler, tvProtectTip, tvTitle);
    }
    // For example, a layout lacking `tv_free_stretch_protect_tip` produces a message ending in
    // id/tv_free_stretch_protect_tip.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
