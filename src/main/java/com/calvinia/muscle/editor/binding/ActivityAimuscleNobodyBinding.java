/*
 * Binds the activity_aimuscle_nobody layout, whose root must be a ScrollView. inflate builds the
 * tree, and bind checks eight required ids in order before returning typed handles to the manual
 * container, three images and the back button. Public fields are renamed from the layout ids, for
 * example ivBot becomes bottomImage and clManual becomes manualLayout. To trace a field to the
 * layout, match the constructor's assignments against the lookups in bind.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.calvinia.muscle.editor.cn.R;

public final class ActivityAimuscleNobodyBinding implements ViewBinding {
  public final ConstraintLayout manualLayout;

  public final ImageView bottomImage;

  public final ImageView bottomImage2;

  public final ImageView backButton;

  public final ImageView topImage;

  /**
   * A ScrollView, unlike the ConstraintLayout roots of the sibling bindings, so getRoot returns
   * that type.
   */
  private final ScrollView rootView;

  private ActivityAimuscleNobodyBinding(@NonNull ScrollView rootView,
      @NonNull ConstraintLayout clManual, @NonNull ConstraintLayout clTopNav,
      @NonNull ImageView ivBot, @NonNull ImageView ivBot2, @NonNull ImageView ivBtnBack,
      @NonNull ImageView ivTop, @NonNull TextView tvManual, @NonNull TextView tvNavTitle) {
    this.rootView = rootView;
    this.manualLayout = clManual;
    this.bottomImage = ivBot;
    this.bottomImage2 = ivBot2;
    this.backButton = ivBtnBack;
    this.topImage = ivTop;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAimuscleNobodyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAimuscleNobodyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attaching is left to addView below, which
    // requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_aimuscle_nobody, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAimuscleNobodyBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    // Lookups run in this order, so if both ivBot and ivTop were absent the message would name
    // ivBot, the first one checked.
    missingId: {
      id = R.id.clManual;
      ConstraintLayout clManual = rootView.findViewById(id);
      if (clManual == null) {
        break missingId;
      }

      id = R.id.clTopNav;
      ConstraintLayout clTopNav = rootView.findViewById(id);
      if (clTopNav == null) {
        break missingId;
      }

      id = R.id.ivBot;
      ImageView ivBot = rootView.findViewById(id);
      if (ivBot == null) {
        break missingId;
      }

      id = R.id.ivBot2;
      ImageView ivBot2 = rootView.findViewById(id);
      if (ivBot2 == null) {
        break missingId;
      }

      id = R.id.ivBtnBack;
      ImageView ivBtnBack = rootView.findViewById(id);
      if (ivBtnBack == null) {
        break missingId;
      }

      id = R.id.ivTop;
      ImageView ivTop = rootView.findViewById(id);
      if (ivTop == null) {
        break missingId;
      }

      id = R.id.tvManual;
      TextView tvManual = rootView.findViewById(id);
      if (tvManual == null) {
        break missingId;
      }

      id = R.id.tvNavTitle;
      TextView tvNavTitle = rootView.findViewById(id);
      if (tvNavTitle == null) {
        break missingId;
      }

      // The cast requires the inflated root to be a ScrollView; any other root type throws
      // ClassCastException even when every id was found.
      return new ActivityAimuscleNobodyBinding((ScrollView) rootView, clManual, clTopNav, ivBot,
          ivBot2, ivBtnBack, ivTop, tvManual, tvNavTitle);
    }
    // Turns the id left by the break into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
