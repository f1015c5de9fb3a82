/*
 * Binds the activity_aimuscle_process layout with a ConstraintLayout root. It exposes a background
 * image, back button, loading image, the editor's own ProgressBar view and the progress text. bind
 * requires six ids. One of them, ad_layout, is resolved from a separate R class rather than this
 * module's R, and that view must still be present in the inflated tree for bind to succeed.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.view.ProgressBar;

public final class ActivityAimuscleProcessBinding implements ViewBinding {
  public final ImageView backgroundImage;

  public final ImageView backButton;

  public final ImageView loadingImage;

  /**
   * This is the editor's ProgressBar class, not android.widget.ProgressBar. The value from
   * findViewById is cast to it on assignment, so the layout must declare that class under the
   * progressBar id.
   */
  public final ProgressBar progressBar;

  public final TextView progressText;

  private final ConstraintLayout rootView;

  private ActivityAimuscleProcessBinding(@NonNull ConstraintLayout rootView,
      @NonNull RelativeLayout adLayout, @NonNull ImageView ivBg, @NonNull ImageView ivBtnBack,
      @NonNull ImageView ivLoading, @NonNull ProgressBar progressBar,
      @NonNull TextView tvProgress) {
    this.rootView = rootView;
    this.backgroundImage = ivBg;
    this.backButton = ivBtnBack;
    this.loadingImage = ivLoading;
    this.progressBar = progressBar;
    this.progressText = tvProgress;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAimuscleProcessBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAimuscleProcessBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true needs a non-null parent for addView; the inflater itself never attaches.
    View root = inflater.inflate(R.layout.activity_aimuscle_process, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAimuscleProcessBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    missingId: {
      // Checked first, so a missing ad_layout is reported before any problem with the other five
      // ids.
      id = com.prilaren.album.R.id.ad_layout;
      RelativeLayout adLayout = rootView.findViewById(id);
      if (adLayout == null) {
        break missingId;
      }

      id = R.id.ivBg;
      ImageView ivBg = rootView.findViewById(id);
      if (ivBg == null) {
        break missingId;
      }

      id = R.id.ivBtnBack;
      ImageView ivBtnBack = rootView.findViewById(id);
      if (ivBtnBack == null) {
        break missingId;
      }

      id = R.id.ivLoading;
      ImageView ivLoading = rootView.findViewById(id);
      if (ivLoading == null) {
        break missingId;
      }

      id = R.id.progressBar;
      // A view of a different class under this id throws ClassCastException at this assignment,
      // not the missing-id exception.
      ProgressBar progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tvProgress;
      TextView tvProgress = rootView.findViewById(id);
      if (tvProgress == null) {
        break missingId;
      }

      // All six views were found; the cast requires the root to be a ConstraintLayout.
      return new ActivityAimuscleProcessBinding((ConstraintLayout) rootView, adLayout, ivBg,
          ivBtnBack, ivLoading, progressBar, tvProgress);
    }
    // id still holds the id whose lookup failed, which is turned into a readable name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
