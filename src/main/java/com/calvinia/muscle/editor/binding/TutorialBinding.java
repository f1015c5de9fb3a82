/*
 * Binds the activity_tutorial layout, exposing a cancel image button and a RecyclerView. bind also
 * requires the rlNavTop view to exist. The inflate overloads build the tree and pass its root to
 * bind. bind checks three ids in order and throws a NullPointerException naming the first missing
 * one. getRoot returns the ConstraintLayout root.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.calvinia.muscle.editor.cn.R;

public final class TutorialBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivBtnCancel;

  @NonNull
  public final RecyclerView rvTutorial;

  private TutorialBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView ivBtnCancel,
      @NonNull RelativeLayout rlNavTop, @NonNull RecyclerView rvTutorial) {
    this.rootView = rootView;
    this.ivBtnCancel = ivBtnCancel;
    this.rvTutorial = rvTutorial;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TutorialBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating without a parent leaves the root unattached and without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TutorialBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the layout's own root as the return value. attachToParent must be false when
    // parent is null, because addView is called on parent directly.
    View root = inflater.inflate(R.layout.activity_tutorial, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TutorialBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // The lookups run in the order ivBtnCancel, rlNavTop, rv_tutorial. Because id is set before
    // each search, the throw names the first one that is missing; for example, rlNavTop if only it
    // is absent.
    missingId: {
      id = R.id.ivBtnCancel;
      ImageView ivBtnCancel = rootView.findViewById(id);
      if (ivBtnCancel == null) {
        break missingId;
      }

      id = R.id.rlNavTop;
      RelativeLayout rlNavTop = rootView.findViewById(id);
      if (rlNavTop == null) {
        break missingId;
      }

      id = R.id.rv_tutorial;
      RecyclerView rvTutorial = rootView.findViewById(id);
      if (rvTutorial == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or this cast throws ClassCastException after all
      // three lookups have succeeded.
      return new TutorialBinding((ConstraintLayout) rootView, ivBtnCancel, rlNavTop, rvTutorial);
    }
    // Reached only through a break, with id holding the failing id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
