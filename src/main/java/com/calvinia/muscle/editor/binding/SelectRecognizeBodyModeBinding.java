/*
 * Binds the dialog_select_recognize_body_mode layout, whose root is a RelativeLayout rather than a
 * FrameLayout, so getRoot returns that type. bind checks eight ids in order and exposes six views:
 * two selector images, the ivCancel image, two mode rows and the tvBtnOk text. rlContain and
 * viewBg must also exist for binding to succeed. Instances come only from inflate or bind. A
 * missing id throws a NullPointerException naming it.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.view.CustomRegularTextView;

public final class SelectRecognizeBodyModeBinding implements ViewBinding {
  /**
   * Root view; bind casts the passed view to RelativeLayout, so a FrameLayout root would fail here
   * while the other bindings in this set would accept it.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView btnMultiSelector;

  @NonNull
  public final ImageView btnSingleSelector;

  /**
   * Found under the id iv_cancel, not ivCancel.
   */
  @NonNull
  public final ImageView ivCancel;

  /**
   * Row found under rlMultiBodyMode.
   */
  @NonNull
  public final RelativeLayout rlMultiBodyMode;

  /**
   * Row found under rlSingleBodyMode.
   */
  @NonNull
  public final RelativeLayout rlSingleBodyMode;

  @NonNull
  public final CustomRegularTextView tvBtnOk;

  private SelectRecognizeBodyModeBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView btnMultiSelector, @NonNull ImageView btnSingleSelector,
      @NonNull ImageView ivCancel, @NonNull RelativeLayout rlContain,
      @NonNull RelativeLayout rlMultiBodyMode, @NonNull RelativeLayout rlSingleBodyMode,
      @NonNull CustomRegularTextView tvBtnOk, @NonNull View viewBg) {
    this.rootView = rootView;
    this.btnMultiSelector = btnMultiSelector;
    this.btnSingleSelector = btnSingleSelector;
    this.ivCancel = ivCancel;
    this.rlMultiBodyMode = rlMultiBodyMode;
    this.rlSingleBodyMode = rlSingleBodyMode;
    this.tvBtnOk = tvBtnOk;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SelectRecognizeBodyModeBinding inflate(@NonNull LayoutInflater inflater) {
    // Parentless, unattached tree; the caller places getRoot().
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SelectRecognizeBodyModeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the root's layout params. The root is attached below only if
    // attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_select_recognize_body_mode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SelectRecognizeBodyModeBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Order runs btnMultiSelector, btnSingleSelector, iv_cancel, rlContain, the two mode rows,
    // tvBtnOk, viewBg. For example, a layout missing rlSingleBodyMode but also tvBtnOk reports
    // rlSingleBodyMode, the earlier of the two.
    missingId: {
      id = R.id.btnMultiSelector;
      ImageView btnMultiSelector = rootView.findViewById(id);
      if (btnMultiSelector == null) {
        break missingId;
      }

      id = R.id.btnSingleSelector;
      ImageView btnSingleSelector = rootView.findViewById(id);
      if (btnSingleSelector == null) {
        break missingId;
      }

      id = R.id.iv_cancel;
      ImageView ivCancel = rootView.findViewById(id);
      if (ivCancel == null) {
        break missingId;
      }

      id = com.prilaren.album.R.id.rlContain;
      RelativeLayout rlContain = rootView.findViewById(id);
      if (rlContain == null) {
        break missingId;
      }

      id = R.id.rlMultiBodyMode;
      RelativeLayout rlMultiBodyMode = rootView.findViewById(id);
      if (rlMultiBodyMode == null) {
        break missingId;
      }

      id = R.id.rlSingleBodyMode;
      RelativeLayout rlSingleBodyMode = rootView.findViewById(id);
      if (rlSingleBodyMode == null) {
        break missingId;
      }

      id = R.id.tvBtnOk;
      CustomRegularTextView tvBtnOk = rootView.findViewById(id);
      if (tvBtnOk == null) {
        break missingId;
      }

      id = com.prilaren.album.R.id.viewBg;
      View viewBg = rootView.findViewById(id);
      if (viewBg == null) {
        break missingId;
      }

      // Reached only after all eight lookups returned views. The cast here requires a
      // RelativeLayout root and throws ClassCastException otherwise.
      return new SelectRecognizeBodyModeBinding((RelativeLayout) rootView, btnMultiSelector,
          btnSingleSelector, ivCancel, rlContain, rlMultiBodyMode, rlSingleBodyMode, tvBtnOk,
          viewBg);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The int id left by the failed lookup is turned into its resource name for the
    // NullPointerException message.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
