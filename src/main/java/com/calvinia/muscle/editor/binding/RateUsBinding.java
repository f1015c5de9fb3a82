/*
 * Binds the dialog_rate_us layout and exposes tvLater and tvRateUs as public fields. inflate
 * builds the tree and passes its root to bind. bind checks six ids in order and throws, naming the
 * first one absent. rlContain and viewBg are resolved through the imported R. The layout and the
 * four text views are named through a fully qualified R class.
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

import com.prilaren.album.R;
import com.calvinia.muscle.editor.view.CustomBoldTextView;
import com.calvinia.muscle.editor.view.CustomRegularTextView;

public final class RateUsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Regular-weight text view, found under tvLater.
   */
  @NonNull
  public final CustomRegularTextView tvLater;

  /**
   * Bold text view, found under tvRateUs.
   */
  @NonNull
  public final CustomBoldTextView tvRateUs;

  private RateUsBinding(@NonNull FrameLayout rootView, @NonNull RelativeLayout rlContain,
      @NonNull CustomRegularTextView tvLater, @NonNull CustomBoldTextView tvRateUs,
      @NonNull CustomRegularTextView tvTip, @NonNull CustomBoldTextView tvTitle,
      @NonNull View viewBg) {
    this.rootView = rootView;
    this.tvLater = tvLater;
    this.tvRateUs = tvRateUs;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RateUsBinding inflate(@NonNull LayoutInflater inflater) {
    // Parentless, unattached tree; the caller adds getRoot().
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RateUsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only provides layout params. Attaching is a separate step that runs only when
    // requested.
    View root = inflater.inflate(com.calvinia.muscle.editor.cn.R.layout.dialog_rate_us, parent,
        false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RateUsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Each check stores its id before testing. For example, if rlContain and tvLater exist but
    // tvRateUs does not, the block exits with that id and tvTip, tvTitle and viewBg are not looked
    // up.
    missingId: {
      id = R.id.rlContain;
      RelativeLayout rlContain = rootView.findViewById(id);
      if (rlContain == null) {
        break missingId;
      }

      // From here the text view ids are fully qualified, while rlContain and viewBg use the
      // imported R.
      id = com.calvinia.muscle.editor.cn.R.id.tvLater;
      CustomRegularTextView tvLater = rootView.findViewById(id);
      if (tvLater == null) {
        break missingId;
      }

      id = com.calvinia.muscle.editor.cn.R.id.tvRateUs;
      CustomBoldTextView tvRateUs = rootView.findViewById(id);
      if (tvRateUs == null) {
        break missingId;
      }

      id = com.calvinia.muscle.editor.cn.R.id.tvTip;
      CustomRegularTextView tvTip = rootView.findViewById(id);
      if (tvTip == null) {
        break missingId;
      }

      id = com.calvinia.muscle.editor.cn.R.id.tvTitle;
      CustomBoldTextView tvTitle = rootView.findViewById(id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.viewBg;
      View viewBg = rootView.findViewById(id);
      if (viewBg == null) {
        break missingId;
      }

      // The root must be a FrameLayout for this cast, which runs only after all six lookups
      // succeed.
      return new RateUsBinding((FrameLayout) rootView, rlContain, tvLater, tvRateUs, tvTip, tvTitle,
          viewBg);
    }
    // Builds the error text from the resource name of the failing id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
