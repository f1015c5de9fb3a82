/*
 * Binds the panel_edit_beauty_body layout the same way as the beauty panel: the root is cast as
 * the container, six child ids are checked in order, and the result exposes the cancel, done and
 * tutorial buttons and the body menu list. It uses the same ids iv_btn_cancel, iv_btn_done,
 * iv_btn_tutorial and tvTitle as the beauty panel. Lookups are scoped to the root passed to bind,
 * so each layout must contain its own views under those ids.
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

public final class PanelEditBeautyBodyBinding implements ViewBinding {
  public final ImageView cancelButton;

  public final ImageView doneButton;

  public final SmartRecyclerView menuList;

  public final ImageView tutorialButton;

  private final ConstraintLayout rootView;

  private PanelEditBeautyBodyBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout clRoot, @NonNull ImageView ivBtnCancel,
      @NonNull ImageView ivBtnDone, @NonNull ImageView ivBtnTutorial,
      @NonNull SmartRecyclerView rvBeautyBodyMenus, @NonNull TextView tvBeautyBodyTips,
      @NonNull CustomBoldTextView tvTitle) {
    this.rootView = rootView;
    this.cancelButton = ivBtnCancel;
    this.doneButton = ivBtnDone;
    this.tutorialButton = ivBtnTutorial;
    this.menuList = rvBeautyBodyMenus;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PanelEditBeautyBodyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true needs a non-null parent; the inflater is never asked to attach.
    View root = inflater.inflate(R.layout.panel_edit_beauty_body, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PanelEditBeautyBodyBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    missingId: {
      // The root cast happens before any lookup, so a wrong root type fails with
      // ClassCastException instead of the missing-id message.
      ConstraintLayout clRoot = (ConstraintLayout) rootView;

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

      // The body panel looks up rv_beauty_body_menus rather than rv_beauty_menus, so the two
      // panels' menu lists cannot be swapped between layouts.
      id = R.id.rv_beauty_body_menus;
      SmartRecyclerView rvBeautyBodyMenus = rootView.findViewById(id);
      if (rvBeautyBodyMenus == null) {
        break missingId;
      }

      id = R.id.tv_beauty_body_tips;
      TextView tvBeautyBodyTips = rootView.findViewById(id);
      if (tvBeautyBodyTips == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      CustomBoldTextView tvTitle = rootView.findViewById(id);
      if (tvTitle == null) {
        break missingId;
      }

      // All six lookups succeeded; clRoot and rootView passed here refer to the same view.
      return new PanelEditBeautyBodyBinding((ConstraintLayout) rootView, clRoot, ivBtnCancel, ivBtnDone,
          ivBtnTutorial, rvBeautyBodyMenus, tvBeautyBodyTips, tvTitle);
    }
    // Builds the message from the id of the first failed lookup, in the order checked above.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
