/*
 * Binds the activity_sub_info layout. bind requires a back image, a top view, and a text view. If
 * one is absent, it throws a NullPointerException naming its resource. The binding exposes only
 * the RelativeLayout root, so callers reach the children through getRoot.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.weltetec.moledetect.R;

public final class SubInfoBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  private SubInfoBinding(@NonNull RelativeLayout rootView, @NonNull ImageView ivBack,
      @NonNull View rlTop, @NonNull TextView tvSubInfo) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SubInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // The root is inflated without a parent, so it gets no container layout params and is not
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SubInfoBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // false keeps inflate returning the layout's root. attachToParent may only be true with a
    // non-null parent, because addView is called on it directly.
    View root = inflater.inflate(com.calvinia.muscle.editor.cn.R.layout.activity_sub_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SubInfoBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // The checks run in the order iv_back, rlTop, tvSubInfo, and id holds the first one that is
    // missing when the block breaks to the throw.
    missingId: {
      id = R.id.iv_back;
      ImageView ivBack = rootView.findViewById(id);
      if (ivBack == null) {
        break missingId;
      }

      id = com.calvinia.muscle.editor.cn.R.id.rlTop;
      View rlTop = rootView.findViewById(id);
      if (rlTop == null) {
        break missingId;
      }

      id = com.calvinia.muscle.editor.cn.R.id.tvSubInfo;
      TextView tvSubInfo = rootView.findViewById(id);
      if (tvSubInfo == null) {
        break missingId;
      }

      // rootView must be a RelativeLayout, or this cast throws ClassCastException.
      return new SubInfoBinding((RelativeLayout) rootView, ivBack, rlTop, tvSubInfo);
    }
    // getResourceName turns the failing id into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
