/*
 * Binds the save-preview layout. inflate builds the view tree and hands it to bind. bind looks up
 * each required child by id and returns a binding of typed references, or throws naming the first
 * id it cannot find. The root must be a RelativeLayout. bind requires the ad_layout child and
 * rlBtnSave to exist, but neither is kept as a field. Ids come from two R classes: ad_layout and
 * rlContain from the imported one, the rest from the fully qualified one.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.prilaren.album.R;
import com.calvinia.muscle.editor.view.CustomBoldTextView;
import com.calvinia.muscle.editor.view.CustomRegularTextView;

public final class ActivitySavePreviewBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout flBtnPlay;

  @NonNull
  public final ImageView ivBtnBack;

  @NonNull
  public final ImageView ivBtnHome;

  @NonNull
  public final ImageView ivBtnSave;

  @NonNull
  public final ImageView ivPlayIcon;

  @NonNull
  public final RelativeLayout rlBtnIns;

  @NonNull
  public final RelativeLayout rlBtnNext;

  @NonNull
  public final RelativeLayout rlBtnShare;

  @NonNull
  public final RelativeLayout rlBtnWhatsapp;

  @NonNull
  public final RelativeLayout rlContain;

  @NonNull
  public final RelativeLayout rlShowCenter;

  @NonNull
  public final CustomBoldTextView tvBtnRemoveWaterMask;

  @NonNull
  public final CustomRegularTextView tvBtnSave;

  @NonNull
  public final CustomRegularTextView tvNext;

  /**
   * Receives every view bind found, including adLayout and rlBtnSave, but stores only the root and
   * the public fields. Those two are checked for presence yet cannot be reached through the
   * binding afterwards.
   */
  private ActivitySavePreviewBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout adLayout, @NonNull FrameLayout flBtnPlay,
      @NonNull ImageView ivBtnBack, @NonNull ImageView ivBtnHome, @NonNull ImageView ivBtnSave,
      @NonNull ImageView ivPlayIcon, @NonNull RelativeLayout rlBtnIns,
      @NonNull RelativeLayout rlBtnNext, @NonNull RelativeLayout rlBtnSave,
      @NonNull RelativeLayout rlBtnShare, @NonNull RelativeLayout rlBtnWhatsapp,
      @NonNull RelativeLayout rlContain, @NonNull RelativeLayout rlShowCenter,
      @NonNull CustomBoldTextView tvBtnRemoveWaterMask, @NonNull CustomRegularTextView tvBtnSave,
      @NonNull CustomRegularTextView tvNext) {
    this.rootView = rootView;
    this.flBtnPlay = flBtnPlay;
    this.ivBtnBack = ivBtnBack;
    this.ivBtnHome = ivBtnHome;
    this.ivBtnSave = ivBtnSave;
    this.ivPlayIcon = ivPlayIcon;
    this.rlBtnIns = rlBtnIns;
    this.rlBtnNext = rlBtnNext;
    this.rlBtnShare = rlBtnShare;
    this.rlBtnWhatsapp = rlBtnWhatsapp;
    this.rlContain = rlContain;
    this.rlShowCenter = rlShowCenter;
    this.tvBtnRemoveWaterMask = tvBtnRemoveWaterMask;
    this.tvBtnSave = tvBtnSave;
    this.tvNext = tvNext;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySavePreviewBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a parent and stays detached
    // until the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySavePreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout params from the
    // parent, while attaching is left to the explicit addView below.
    View root = inflater.inflate(com.calvinia.muscle.editor.cn.R.layout.activity_save_preview,
        parent, false);
    // When attachToParent is true, parent must be non-null; a null parent throws
    // NullPointerException here before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any addView, so a layout missing a child throws while its root is already
    // inside parent.
    return bind(root);
  }

  @NonNull
  public static ActivitySavePreviewBinding bind(@NonNull View rootView) {
    // Look up each required child; leave the block at the first one that is missing.
    int id;
    // The labeled block gives every failed lookup one exit. break skips the remaining lookups and
    // the return, leaving id set to the view that was not found, so only the first missing id is
    // reported.
    missingId: {
      id = R.id.ad_layout;
      // findViewById is generic, so this assignment casts the result. A view with this id but
      // another type throws ClassCastException instead of reaching the null check.
      RelativeLayout adLayout = rootView.findViewById(id);
      if (adLayout == null) {
        break missingId;
      }

      id = com.calvinia.muscle.editor.cn.R.id.flBtnPlay;
      FrameLayout flBtnPlay = rootView.findViewById(id);
      if (flBtnPlay == null) {
        break missingId;
      }

      id = com.calvinia.muscle.editor.cn.R.id.ivBtnBack;
      ImageView ivBtnBack = rootView.findViewById(id);
      if (ivBtnBack == null) {
        break missingId;
      }

      id = com.calvinia.muscle.editor.cn.R.id.ivBtnHome;
      ImageView ivBtnHome = rootView.findViewById(id);
      if (ivBtnHome == null) {
        break missingId;
      }

      id = com.calvinia.muscle.editor.cn.R.id.ivBtnSave;
      ImageView ivBtnSave = rootView.findViewById(id);
      if (ivBtnSave == null) {
        break missingId;
      }

      id = com.calvinia.muscle.editor.cn.R.id.ivPlayIcon;
      ImageView ivPlayIcon = rootView.findViewById(id);
      if (ivPlayIcon == null) {
        break missingId;
      }

      id = com.calvinia.muscle.editor.cn.R.id.rlBtnIns;
      RelativeLayout rlBtnIns = rootView.findViewById(id);
      if (rlBtnIns == null) {
        break missingId;
      }

      id = com.calvinia.muscle.editor.cn.R.id.rlBtnNext;
      RelativeLayout rlBtnNext = rootView.findViewById(id);
      if (rlBtnNext == null) {
        break missingId;
      }

      id = com.calvinia.muscle.editor.cn.R.id.rlBtnSave;
      RelativeLayout rlBtnSave = rootView.findViewById(id);
      if (rlBtnSave == null) {
        break missingId;
      }

      id = com.calvinia.muscle.editor.cn.R.id.rlBtnShare;
      RelativeLayout rlBtnShare = rootView.findViewById(id);
      if (rlBtnShare == null) {
        break missingId;
      }

      id = com.calvinia.muscle.editor.cn.R.id.rlBtnWhatsapp;
      RelativeLayout rlBtnWhatsapp = rootView.findViewById(id);
      if (rlBtnWhatsapp == null) {
        break missingId;
      }

      // Like ad_layout, this id comes from the imported R rather than the fully qualified one used
      // for the other children.
      id = R.id.rlContain;
      RelativeLayout rlContain = rootView.findViewById(id);
      if (rlContain == null) {
        break missingId;
      }

      id = com.calvinia.muscle.editor.cn.R.id.rlShowCenter;
      RelativeLayout rlShowCenter = rootView.findViewById(id);
      if (rlShowCenter == null) {
        break missingId;
      }

      id = com.calvinia.muscle.editor.cn.R.id.tvBtnRemoveWaterMask;
      CustomBoldTextView tvBtnRemoveWaterMask = rootView.findViewById(id);
      if (tvBtnRemoveWaterMask == null) {
        break missingId;
      }

      id = com.calvinia.muscle.editor.cn.R.id.tvBtnSave;
      CustomRegularTextView tvBtnSave = rootView.findViewById(id);
      if (tvBtnSave == null) {
        break missingId;
      }

      id = com.calvinia.muscle.editor.cn.R.id.tvNext;
      CustomRegularTextView tvNext = rootView.findViewById(id);
      if (tvNext == null) {
        break missingId;
      }

      // Casting rootView requires the layout's root element to be a RelativeLayout; any other root
      // throws ClassCastException even when every child was found.
      return new ActivitySavePreviewBinding((RelativeLayout) rootView, adLayout, flBtnPlay,
          ivBtnBack, ivBtnHome, ivBtnSave, ivPlayIcon, rlBtnIns, rlBtnNext, rlBtnSave, rlBtnShare,
          rlBtnWhatsapp, rlContain, rlShowCenter, tvBtnRemoveWaterMask, tvBtnSave, tvNext);
    }
    // Turns the numeric id into its package:type/entry name. For example, if all earlier views
    // exist but tvNext does not, the message ends in id/tvNext.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
