/*
 * Typed holder for the views of the dialog_compress_loading layout. inflate builds the view tree
 * and hands its root to bind, which looks up each required child by id. bind then either wraps the
 * children in a binding or throws, naming the first one it could not find. Callers read
 * progressView, tvBtnCancel and tvTip directly and place getRoot() in a dialog or parent. The
 * constructor is private, so inflate and bind are the only ways to get an instance.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.view.CustomBoldTextView;
import com.calvinia.muscle.editor.view.CustomRegularTextView;
import com.calvinia.muscle.editor.view.ProgressView;

public final class CompressLoadingBinding implements ViewBinding {
  /**
   * Root of the inflated layout. bind casts the view it is given to FrameLayout only after all
   * lookups succeed, so a root of another type fails there with ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ProgressView progressView;

  @NonNull
  public final CustomRegularTextView tvBtnCancel;

  @NonNull
  public final CustomBoldTextView tvTip;

  private CompressLoadingBinding(@NonNull FrameLayout rootView,
      @NonNull ProgressView progressView, @NonNull RelativeLayout rlContain,
      @NonNull CustomRegularTextView tvBtnCancel, @NonNull CustomBoldTextView tvTip,
      @NonNull View viewBg) {
    this.rootView = rootView;
    this.progressView = progressView;
    this.tvBtnCancel = tvBtnCancel;
    this.tvTip = tvTip;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CompressLoadingBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds a detached tree with a null parent, so the root gets no layout params from a
    // container. The caller must add getRoot() somewhere itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CompressLoadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with false lets the inflater build layout params from it without
    // attaching. The view is then added by hand only when asked, so bind always receives the
    // layout's own root and never the parent.
    View root = inflater.inflate(R.layout.dialog_compress_loading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CompressLoadingBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Lookups run in this fixed order, so when several views are missing the message names the
    // earliest. For example, if both tvBtnCancel and tvTip are absent, the error reports
    // tvBtnCancel.
    missingId: {
      id = R.id.progressView;
      ProgressView progressView = rootView.findViewById(id);
      if (progressView == null) {
        break missingId;
      }

      id = com.prilaren.album.R.id.rlContain;
      RelativeLayout rlContain = rootView.findViewById(id);
      if (rlContain == null) {
        break missingId;
      }

      id = R.id.tvBtnCancel;
      CustomRegularTextView tvBtnCancel = rootView.findViewById(id);
      if (tvBtnCancel == null) {
        break missingId;
      }

      id = R.id.tvTip;
      CustomBoldTextView tvTip = rootView.findViewById(id);
      if (tvTip == null) {
        break missingId;
      }

      id = com.prilaren.album.R.id.viewBg;
      View viewBg = rootView.findViewById(id);
      if (viewBg == null) {
        break missingId;
      }

      return new CompressLoadingBinding((FrameLayout) rootView, progressView, rlContain,
          tvBtnCancel, tvTip, viewBg);
    }
    // getResourceName turns the saved int id into a readable package:id/name string for the
    // exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
