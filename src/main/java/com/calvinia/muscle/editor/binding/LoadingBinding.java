/*
 * Binds the dialog_loading layout and keeps only the cancel text view as a field, once four
 * required ids are found. The unqualified R imported here is not the class that holds the layout.
 * The layout and view_loading are named through another R class, and tv_cancel through a third, so
 * the ids checked come from three resource classes.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.prilaren.album.R;

public final class LoadingBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Filled from the id tv_cancel.
   */
  @NonNull
  public final TextView tvCancel;

  private LoadingBinding(@NonNull FrameLayout rootView, @NonNull RelativeLayout rlContain,
      @NonNull TextView tvCancel, @NonNull View viewBg, @NonNull ProgressBar viewLoading) {
    this.rootView = rootView;
    this.tvCancel = tvCancel;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoadingBinding inflate(@NonNull LayoutInflater inflater) {
    // Parentless and unattached; the caller places getRoot().
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is taken from a different R class than the imported one. The parent gives layout
    // params only, and attaching happens below on request.
    View root = inflater.inflate(com.calvinia.muscle.editor.cn.R.layout.dialog_loading, parent,
        false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoadingBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // rlContain is checked first and view_loading last. For example, if tv_cancel is absent, id
    // holds that id when the block is left, and viewBg is never looked up.
    missingId: {
      id = R.id.rlContain;
      RelativeLayout rlContain = rootView.findViewById(id);
      if (rlContain == null) {
        break missingId;
      }

      id = com.weltetec.moledetect.R.id.tv_cancel;
      TextView tvCancel = rootView.findViewById(id);
      if (tvCancel == null) {
        break missingId;
      }

      id = R.id.viewBg;
      View viewBg = rootView.findViewById(id);
      if (viewBg == null) {
        break missingId;
      }

      id = com.calvinia.muscle.editor.cn.R.id.view_loading;
      ProgressBar viewLoading = rootView.findViewById(id);
      if (viewLoading == null) {
        break missingId;
      }

      // view_loading must be a ProgressBar for the assignment above. rlContain, viewBg and
      // view_loading are all required before construction.
      return new LoadingBinding((FrameLayout) rootView, rlContain, tvCancel, viewBg, viewLoading);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The first missing id is reported by its resource name in a NullPointerException.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
