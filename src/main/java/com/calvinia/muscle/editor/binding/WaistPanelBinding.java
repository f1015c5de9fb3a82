/*
 * Binds the panel_edit_waist layout, exposing cancel, done, and tutorial image buttons and a
 * SmartRecyclerView for the menu. bind additionally requires a tvTitle view. inflate builds the
 * tree and passes its root to bind. bind casts the root directly, then looks up five children by
 * id, throwing a NullPointerException that names the first one that is missing. A returned binding
 * therefore has every exposed field set.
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

public final class WaistPanelBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivBtnCancel;

  @NonNull
  public final ImageView ivBtnDone;

  @NonNull
  public final ImageView ivBtnTutorial;

  @NonNull
  public final SmartRecyclerView rvSlimMenus;

  private WaistPanelBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout clSlim,
      @NonNull ImageView ivBtnCancel, @NonNull ImageView ivBtnDone,
      @NonNull ImageView ivBtnTutorial, @NonNull SmartRecyclerView rvSlimMenus,
      @NonNull CustomBoldTextView tvTitle) {
    this.rootView = rootView;
    this.ivBtnCancel = ivBtnCancel;
    this.ivBtnDone = ivBtnDone;
    this.ivBtnTutorial = ivBtnTutorial;
    this.rvSlimMenus = rvSlimMenus;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * This is the only inflate overload. Callers without a container pass null and false.
   */
  @NonNull
  public static WaistPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the panel's root as the return value. A true attachToParent needs a non-null
    // parent, since addView is called on it directly.
    View root = inflater.inflate(R.layout.panel_edit_waist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WaistPanelBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // The root is cast rather than looked up, so a non-ConstraintLayout root throws
      // ClassCastException before any id is checked.
      ConstraintLayout clSlim = (ConstraintLayout) rootView;

      // The ids mix snake_case (iv_btn_cancel, iv_btn_done, iv_btn_tutorial, rv_slim_menus) with
      // camelCase tvTitle. Each one is stored before its lookup, so the throw names the first one
      // that is missing.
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

      id = R.id.rv_slim_menus;
      SmartRecyclerView rvSlimMenus = rootView.findViewById(id);
      if (rvSlimMenus == null) {
        break missingId;
      }

      // tvTitle must exist for bind to succeed, although no field exposes it.
      id = R.id.tvTitle;
      CustomBoldTextView tvTitle = rootView.findViewById(id);
      if (tvTitle == null) {
        break missingId;
      }

      // The same root object is passed both as rootView and as clSlim.
      return new WaistPanelBinding((ConstraintLayout) rootView, clSlim, ivBtnCancel, ivBtnDone,
          ivBtnTutorial, rvSlimMenus, tvTitle);
    }
    // getResourceName turns the failing id into its full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
