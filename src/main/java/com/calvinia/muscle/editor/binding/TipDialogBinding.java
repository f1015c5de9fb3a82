/*
 * Binds the dialog_common_tip layout, which works like the select dialog's binding but has no
 * buttons; only the title and message are exposed as fields. The inflate overloads build the tree
 * and pass its root to bind. bind requires four views by id and throws a NullPointerException
 * naming the first one that is missing, so a returned binding always has non-null fields.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.view.CustomBoldTextView;
import com.calvinia.muscle.editor.view.CustomRegularTextView;

public final class TipDialogBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CustomRegularTextView message;

  @NonNull
  public final CustomBoldTextView title;

  private TipDialogBinding(@NonNull RelativeLayout rootView, @NonNull RelativeLayout rlContain,
      @NonNull CustomRegularTextView message,
      @NonNull CustomBoldTextView title, @NonNull View viewBg) {
    this.rootView = rootView;
    this.message = message;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TipDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating with no parent leaves the root unattached and without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TipDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the return value as the layout's root. A true attachToParent needs a non-null
    // parent, because addView is called directly.
    View root = inflater.inflate(R.layout.dialog_common_tip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TipDialogBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // The order is rlContain, tvMessage, tvTitle, viewBg. For example, if only viewBg is absent,
    // the first three checks pass and the message names viewBg.
    missingId: {
      id = com.prilaren.album.R.id.rlContain;
      RelativeLayout rlContain = rootView.findViewById(id);
      if (rlContain == null) {
        break missingId;
      }

      id = com.calvinia.muscle.editor.cn.R.id.tvMessage;
      CustomRegularTextView message = rootView.findViewById(id);
      if (message == null) {
        break missingId;
      }

      id = com.calvinia.muscle.editor.cn.R.id.tvTitle;
      CustomBoldTextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      id = com.prilaren.album.R.id.viewBg;
      View viewBg = rootView.findViewById(id);
      if (viewBg == null) {
        break missingId;
      }

      // rootView must be a RelativeLayout. A different root type throws ClassCastException here
      // instead of the missing-view error.
      return new TipDialogBinding((RelativeLayout) rootView, rlContain, message, title, viewBg);
    }
    // Reached only by a break, with id holding the id whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
