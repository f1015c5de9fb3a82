/*
 * Wraps the views of the dialog_enquiry layout in one object, with typed public fields for the tip
 * image, the tip row and five text views. Either inflate overload inflates the layout, optionally
 * attaches it, and passes the root to bind. bind resolves nine ids in order and stops at the first
 * null. rlContain and viewBg must also be present for binding to succeed. A binding is built only
 * after every lookup returned a view, so its fields hold non-null views from the moment of
 * construction.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.calvinia.muscle.editor.cn.R;

public final class EnquiryBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView ivTipsPoint;

  @NonNull
  public final RelativeLayout rlTips;

  @NonNull
  public final TextView tvActive;

  @NonNull
  public final TextView tvInactive;

  @NonNull
  public final TextView tvTipContent;

  @NonNull
  public final TextView tvTips;

  @NonNull
  public final TextView tvTitle;

  private EnquiryBinding(@NonNull FrameLayout rootView, @NonNull ImageView ivTipsPoint,
      @NonNull RelativeLayout rlContain, @NonNull RelativeLayout rlTips,
      @NonNull TextView tvActive, @NonNull TextView tvInactive,
      @NonNull TextView tvTipContent, @NonNull TextView tvTips, @NonNull TextView tvTitle,
      @NonNull View viewBg) {
    this.rootView = rootView;
    this.ivTipsPoint = ivTipsPoint;
    this.rlTips = rlTips;
    this.tvActive = tvActive;
    this.tvInactive = tvInactive;
    this.tvTipContent = tvTipContent;
    this.tvTips = tvTips;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EnquiryBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for a detached tree: null parent and no attach, leaving the caller to place
    // getRoot().
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EnquiryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. Attaching is done by the next step, so the
    // returned binding wraps the layout's own root either way.
    View root = inflater.inflate(R.layout.dialog_enquiry, parent, false);
    // With attachToParent true the parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EnquiryBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Each lookup overwrites id before its check, so on break id holds exactly the failing view.
    // For example, if ivTipsPoint and rlContain exist but rlTips does not, id is R.id.rlTips when
    // the block is left.
    missingId: {
      id = R.id.ivTipsPoint;
      ImageView ivTipsPoint = rootView.findViewById(id);
      if (ivTipsPoint == null) {
        break missingId;
      }

      id = com.prilaren.album.R.id.rlContain;
      RelativeLayout rlContain = rootView.findViewById(id);
      if (rlContain == null) {
        break missingId;
      }

      id = R.id.rlTips;
      RelativeLayout rlTips = rootView.findViewById(id);
      if (rlTips == null) {
        break missingId;
      }

      id = R.id.tvActive;
      TextView tvActive = rootView.findViewById(id);
      if (tvActive == null) {
        break missingId;
      }

      id = R.id.tvInactive;
      TextView tvInactive = rootView.findViewById(id);
      if (tvInactive == null) {
        break missingId;
      }

      id = R.id.tvTipContent;
      TextView tvTipContent = rootView.findViewById(id);
      if (tvTipContent == null) {
        break missingId;
      }

      id = R.id.tvTips;
      TextView tvTips = rootView.findViewById(id);
      if (tvTips == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = rootView.findViewById(id);
      if (tvTitle == null) {
        break missingId;
      }

      id = com.prilaren.album.R.id.viewBg;
      View viewBg = rootView.findViewById(id);
      if (viewBg == null) {
        break missingId;
      }

      // Reached only after all nine lookups returned non-null. The root is cast to FrameLayout
      // here, so a layout with a different root type throws ClassCastException.
      return new EnquiryBinding((FrameLayout) rootView, ivTipsPoint, rlContain, rlTips, tvActive,
          tvInactive, tvTipContent, tvTips, tvTitle, viewBg);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // A missing required view is reported as a NullPointerException, not a dedicated type. Code
    // that catches failures from bind or inflate has to catch that exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
