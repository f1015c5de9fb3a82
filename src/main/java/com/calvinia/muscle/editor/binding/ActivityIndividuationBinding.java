/*
 * Binds the views of R.layout.activity_individuation, whose root must be a RelativeLayout. inflate
 * builds the view tree and optionally attaches it to a parent, then hands the root to bind. bind
 * requires four views by id and throws, naming the first absent id, before it builds any binding.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewbinding.ViewBinding;

import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.view.CustomRegularTextView;

public final class ActivityIndividuationBinding implements ViewBinding {
  /**
   * Typed root handed back by getRoot.
   */
  private final RelativeLayout rootView;

  public final FrameLayout flSelected;

  public final ImageView ivBack;

  public final ImageView ivSelected;

  public final CustomRegularTextView tvMessage1;

  private ActivityIndividuationBinding(RelativeLayout rootView, FrameLayout flSelected,
      ImageView ivBack, ImageView ivSelected, CustomRegularTextView tvMessage1) {
    this.rootView = rootView;
    this.flSelected = flSelected;
    this.ivBack = ivBack;
    this.ivSelected = ivSelected;
    this.tvMessage1 = tvMessage1;
  }

  @Override
  public RelativeLayout getRoot() {
    return rootView;
  }

  public static ActivityIndividuationBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityIndividuationBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // The false flag keeps the parent's layout params while leaving attachment to the explicit
    // addView, so bind always gets the layout's own root.
    View root = inflater.inflate(R.layout.activity_individuation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityIndividuationBinding bind(View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // id always holds the id just tried, so breaking out reports exactly the first view not found.
    missingId: {
      id = R.id.flSelected;
      FrameLayout flSelected = rootView.findViewById(id);
      if (flSelected == null) {
        break missingId;
      }

      id = R.id.ivBack;
      ImageView ivBack = rootView.findViewById(id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.ivSelected;
      ImageView ivSelected = rootView.findViewById(id);
      if (ivSelected == null) {
        break missingId;
      }

      id = R.id.tvMessage1;
      CustomRegularTextView tvMessage1 = rootView.findViewById(id);
      if (tvMessage1 == null) {
        break missingId;
      }

      // Reached only after all four lookups succeed. The root cast happens only here, so a root
      // that is not a RelativeLayout fails with ClassCastException and not with the missing-view
      // error.
      return new ActivityIndividuationBinding((RelativeLayout) rootView, flSelected, ivBack,
          ivSelected, tvMessage1);
    }
    // For example, if tvMessage1 is absent, id is R.id.tvMessage1 and the message ends with its
    // resource name, :id/tvMessage1.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
