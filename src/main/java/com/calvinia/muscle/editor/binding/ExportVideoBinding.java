/*
 * Binds the panel_export_video layout. inflate builds the panel under a given parent, and bind
 * checks eight child ids before building the object. Unlike the other bindings in this set, it
 * offers only the three-argument inflate. The root itself is exposed a second time as rootFrame.
 * The two seek bars, the save text and the file-size text are public fields for the caller to wire
 * up, and three other text views must also exist for bind to succeed.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.view.CustomBoldTextView;
import com.xw.repo.BubbleSeekBar;

public final class ExportVideoBinding implements ViewBinding {
  /**
   * Same object as rootFrame; both come from the view handed to bind.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ConstraintLayout clContainer;

  /**
   * Not looked up by id. It is the root view itself, so it is present whenever bind succeeds.
   */
  @NonNull
  public final FrameLayout rootFrame;

  @NonNull
  public final BubbleSeekBar seekBarFrameRate;

  @NonNull
  public final BubbleSeekBar seekBarHD;

  @NonNull
  public final CustomBoldTextView tvBtnSave;

  @NonNull
  public final CustomBoldTextView tvFileSize;

  private ExportVideoBinding(@NonNull FrameLayout rootView, @NonNull ConstraintLayout clContainer,
      @NonNull FrameLayout rootFrame, @NonNull BubbleSeekBar seekBarFrameRate,
      @NonNull BubbleSeekBar seekBarHD, @NonNull CustomBoldTextView tvBtnSave,
      @NonNull CustomBoldTextView tvFileSize, @NonNull CustomBoldTextView tvHD,
      @NonNull CustomBoldTextView tvTitle, @NonNull CustomBoldTextView tvTitleFrameRate) {
    this.rootView = rootView;
    this.clContainer = clContainer;
    this.rootFrame = rootFrame;
    this.seekBarFrameRate = seekBarFrameRate;
    this.seekBarHD = seekBarHD;
    this.tvBtnSave = tvBtnSave;
    this.tvFileSize = tvFileSize;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ExportVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Callers must choose the parent and the attach flag. With attach false, the parent still
    // supplies layout params for the root.
    View root = inflater.inflate(R.layout.panel_export_video, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ExportVideoBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Lookups run top to bottom and the first null leaves the block with that id. For example, a
    // layout lacking seekBarHD fails at that lookup even if later views are also absent.
    missingId: {
      id = R.id.clContainer;
      ConstraintLayout clContainer = rootView.findViewById(id);
      if (clContainer == null) {
        break missingId;
      }

      // Once clContainer is found, this cast runs before the remaining lookups. A root that is not
      // a FrameLayout therefore throws ClassCastException rather than the missing-view error.
      FrameLayout rootFrame = (FrameLayout) rootView;

      id = R.id.seekBarFrameRate;
      BubbleSeekBar seekBarFrameRate = rootView.findViewById(id);
      if (seekBarFrameRate == null) {
        break missingId;
      }

      id = R.id.seekBarHD;
      BubbleSeekBar seekBarHD = rootView.findViewById(id);
      if (seekBarHD == null) {
        break missingId;
      }

      id = R.id.tvBtnSave;
      CustomBoldTextView tvBtnSave = rootView.findViewById(id);
      if (tvBtnSave == null) {
        break missingId;
      }

      id = R.id.tvFileSize;
      CustomBoldTextView tvFileSize = rootView.findViewById(id);
      if (tvFileSize == null) {
        break missingId;
      }

      id = R.id.tvHD;
      CustomBoldTextView tvHD = rootView.findViewById(id);
      if (tvHD == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      CustomBoldTextView tvTitle = rootView.findViewById(id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tvTitleFrameRate;
      CustomBoldTextView tvTitleFrameRate = rootView.findViewById(id);
      if (tvTitleFrameRate == null) {
        break missingId;
      }

      // rootView and rootFrame are the same instance, passed twice.
      return new ExportVideoBinding((FrameLayout) rootView, clContainer, rootFrame,
          seekBarFrameRate, seekBarHD, tvBtnSave, tvFileSize, tvHD, tvTitle, tvTitleFrameRate);
    }
    // Reachable only through a break, with id set by the last lookup that ran.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
