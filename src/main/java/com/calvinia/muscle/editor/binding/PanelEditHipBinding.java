/*
 * Binds the hip editing panel: `inflate` loads `panel_edit_hip`, and `bind` resolves its cancel,
 * done and tutorial buttons, the menu recycler and the title. `bind` casts the root, then checks
 * each lookup in order. A null result jumps to one error path that throws with the missing view's
 * resource name. Its IDs carry a hip prefix, so this layout does not share button IDs with the
 * face and free-stretch panels.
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

public final class PanelEditHipBinding implements ViewBinding {

  @NonNull
  public final ImageView cancelButton;

  @NonNull
  public final ImageView doneButton;

  @NonNull
  public final ImageView tutorialButton;

  @NonNull
  public final SmartRecyclerView menusRecycler;

  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Private; `bind` calls it only after all five lookups have returned views.
   */
  private PanelEditHipBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView cancelButton,
      @NonNull ImageView doneButton, @NonNull ImageView tutorialButton,
      @NonNull SmartRecyclerView menusRecycler, @NonNull CustomBoldTextView tvTitle) {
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
  public static PanelEditHipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if given, supplies layout params; the false flag defers attachment to the check
    // below.
    View root = inflater.inflate(R.layout.panel_edit_hip, parent, false);
    if (attachToParent) {
      // A true `attachToParent` with a null parent throws `NullPointerException` here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PanelEditHipBinding bind(@NonNull View rootView) {
    // Cast before the lookups, so a wrong root type throws `ClassCastException` before any ID is
    // checked.
    ConstraintLayout rootLayout = (ConstraintLayout) rootView;
    int id;
    // Each null lookup breaks out here, skipping the constructor call and reaching the throw
    // below.
    missingId:
    {
      id = R.id.iv_hip_cancel;
      ImageView cancelButton = rootView.findViewById(id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.iv_hip_done;
      ImageView doneButton = rootView.findViewById(id);
      if (doneButton == null) {
        break missingId;
      }

      id = R.id.iv_hip_tutorial;
      ImageView tutorialButton = rootView.findViewById(id);
      if (tutorialButton == null) {
        break missingId;
      }

      id = R.id.rv_hip_menus;
      SmartRecyclerView menusRecycler = rootView.findViewById(id);
      if (menusRecycler == null) {
        break missingId;
      }

      // The title must be present for binding to succeed, although no field keeps it after
      // construction.
      id = R.id.tv_hip_title;
      CustomBoldTextView tvTitle = rootView.findViewById(id);
      if (tvTitle == null) {
        break missingId;
      }

      return new PanelEditHipBinding(rootLayout, cancelButton, doneButton,
          tutorialButton, menusRecycler, tvTitle);
    }
    // For example, if `rv_hip_menus` were missing, `id` would still hold that value and the
    // message would end in id/rv_hip_menus.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
