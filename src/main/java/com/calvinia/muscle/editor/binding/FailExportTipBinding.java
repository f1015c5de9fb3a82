/*
 * Binds the dialog_fail_export_tip layout and keeps the ivCancel image and the tvYes text as
 * public fields. inflate creates the tree and forwards its root to bind. bind checks six ids in a
 * fixed order and builds the binding only when all of them resolve. Otherwise it throws with the
 * resource name of the first one missing.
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

import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.view.CustomBoldTextView;

public final class FailExportTipBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView ivCancel;

  /**
   * Filled from the id tv_yes, which comes from a separate R class rather than R.id.tvYes, so the
   * layout must carry that id.
   */
  @NonNull
  public final CustomBoldTextView tvYes;

  private FailExportTipBinding(@NonNull FrameLayout rootView, @NonNull ImageView ivCancel,
      @NonNull ImageView ivIcon, @NonNull RelativeLayout rlContain,
      @NonNull CustomBoldTextView tvTip, @NonNull CustomBoldTextView tvYes,
      @NonNull View viewBg) {
    this.rootView = rootView;
    this.ivCancel = ivCancel;
    this.tvYes = tvYes;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FailExportTipBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached shortcut: no parent, no attach, and the caller places getRoot().
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FailExportTipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout params. Attachment happens below and only on
    // request.
    View root = inflater.inflate(R.layout.dialog_fail_export_tip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FailExportTipBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // For example, if ivCancel is found but ivIcon is absent, id becomes R.id.ivIcon and the block
    // exits there without checking the remaining four.
    missingId: {
      id = R.id.ivCancel;
      ImageView ivCancel = rootView.findViewById(id);
      if (ivCancel == null) {
        break missingId;
      }

      id = R.id.ivIcon;
      ImageView ivIcon = rootView.findViewById(id);
      if (ivIcon == null) {
        break missingId;
      }

      id = com.prilaren.album.R.id.rlContain;
      RelativeLayout rlContain = rootView.findViewById(id);
      if (rlContain == null) {
        break missingId;
      }

      id = R.id.tvTip;
      CustomBoldTextView tvTip = rootView.findViewById(id);
      if (tvTip == null) {
        break missingId;
      }

      id = com.weltetec.moledetect.R.id.tv_yes;
      CustomBoldTextView tvYes = rootView.findViewById(id);
      if (tvYes == null) {
        break missingId;
      }

      id = com.prilaren.album.R.id.viewBg;
      View viewBg = rootView.findViewById(id);
      if (viewBg == null) {
        break missingId;
      }

      // The root is cast to FrameLayout only here, after all six views resolved.
      return new FailExportTipBinding((FrameLayout) rootView, ivCancel, ivIcon, rlContain, tvTip,
          tvYes, viewBg);
    }
    // Turns the failing int id into a package:id/name string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
