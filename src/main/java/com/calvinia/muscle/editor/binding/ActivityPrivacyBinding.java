/*
 * Binds the views of R.layout.activity_privacy, whose root must be a ConstraintLayout. inflate
 * builds the layout, attaches it only when asked, and passes the root to bind. bind requires four
 * ids in turn and throws, naming the first one absent.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.calvinia.muscle.editor.cn.R;

public final class ActivityPrivacyBinding implements ViewBinding {
  private final ConstraintLayout rootView;

  public final ImageView ivBack;

  public final TextView tvTitle;

  /**
   * WebView found under the root; the binding only holds the reference.
   */
  public final WebView wbView;

  private ActivityPrivacyBinding(ConstraintLayout rootView, ImageView ivBack, TextView tvTitle,
      View viewBgTop, WebView wbView) {
    this.rootView = rootView;
    this.ivBack = ivBack;
    this.tvTitle = tvTitle;
    this.wbView = wbView;
  }

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static ActivityPrivacyBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityPrivacyBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Passing false here and attaching afterwards means bind gets the inflated root, not the
    // parent.
    View root = inflater.inflate(R.layout.activity_privacy, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityPrivacyBinding bind(View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // Each failed lookup breaks out with id set to the id just tried.
      id = R.id.ivBack;
      ImageView ivBack = rootView.findViewById(id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = rootView.findViewById(id);
      if (tvTitle == null) {
        break missingId;
      }

      // Required to exist: a layout without this id makes bind throw.
      id = R.id.viewBgTop;
      View viewBgTop = rootView.findViewById(id);
      if (viewBgTop == null) {
        break missingId;
      }

      id = R.id.wbView;
      WebView wbView = rootView.findViewById(id);
      if (wbView == null) {
        break missingId;
      }

      // The ConstraintLayout cast runs only after all lookups succeed, so a wrong root type gives
      // ClassCastException.
      return new ActivityPrivacyBinding((ConstraintLayout) rootView, ivBack, tvTitle, viewBgTop,
          wbView);
    }
    // For example, a missing wbView yields a message ending in :id/wbView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
