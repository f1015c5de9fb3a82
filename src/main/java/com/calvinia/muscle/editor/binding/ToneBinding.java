/*
 * Binds the panel_edit_tone layout, exposing its cancel and done image buttons and a
 * SmartRecyclerView for the menu. inflate builds the tree, and bind finds each child by id. bind
 * throws a NullPointerException naming the first missing child, so the fields of a returned
 * binding are never null.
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

public final class ToneBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivBtnCancel;

  @NonNull
  public final ImageView ivBtnDone;

  @NonNull
  public final SmartRecyclerView rvToneMenus;

  private ToneBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout clTone,
      @NonNull ImageView ivBtnCancel, @NonNull ImageView ivBtnDone,
      @NonNull SmartRecyclerView rvToneMenus) {
    this.rootView = rootView;
    this.ivBtnCancel = ivBtnCancel;
    this.ivBtnDone = ivBtnDone;
    this.rvToneMenus = rvToneMenus;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ToneBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // There is no parent-less overload here. Callers pass null and false when they have no
    // container, and a true attachToParent requires a non-null parent.
    View root = inflater.inflate(R.layout.panel_edit_tone, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToneBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // The root is not looked up by id; it is cast directly. A root that is not a
      // ConstraintLayout therefore throws ClassCastException before any child is checked.
      ConstraintLayout clTone = (ConstraintLayout) rootView;

      // The ids here are snake_case (iv_btn_cancel, iv_btn_done, rv_tone_menus). Each one is
      // stored before its lookup, so the throw names the first one that returns null.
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

      id = R.id.rv_tone_menus;
      SmartRecyclerView rvToneMenus = rootView.findViewById(id);
      if (rvToneMenus == null) {
        break missingId;
      }

      // The same root object is passed both as rootView and as clTone.
      return new ToneBinding((ConstraintLayout) rootView, clTone, ivBtnCancel, ivBtnDone,
          rvToneMenus);
    }
    // getResourceName expands the failing id into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
