/*
 * Wraps the crop screen layout in a view binding. `inflate` loads `activity_crop`, optionally adds
 * it to a parent, and hands the root to `bind`. `bind` looks up each required child by ID in a
 * fixed order and builds the binding only when every lookup succeeds. The first missing view stops
 * the search and raises an exception naming that ID. Callers then reach the views through the
 * public final fields and `getRoot`.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.view.RoundConstraintLayout;
import com.calvinia.muscle.editor.view.VideoCropFrameView;
import com.calvinia.muscle.editor.view.VideoCropTimeView;
import com.calvinia.muscle.editor.view.XConstraintLayout;

public final class CropActivityBinding implements ViewBinding {

  @NonNull
  public final RoundConstraintLayout clRight;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivPlay;

  @NonNull
  public final LinearLayout llRatio;

  @NonNull
  public final SurfaceView svRender;

  @NonNull
  public final TextView tvCropDuration;

  @NonNull
  public final TextView tvImport;

  @NonNull
  public final VideoCropTimeView viewCropTime;

  @NonNull
  public final VideoCropFrameView viewFrameCrop;

  @NonNull
  private final XConstraintLayout rootView;

  private CropActivityBinding(@NonNull XConstraintLayout rootView,
      @NonNull RoundConstraintLayout clBottomContainer, @NonNull RoundConstraintLayout clRight,
      @NonNull ImageView ivBack, @NonNull ImageView ivPlay, @NonNull ImageView vipButton,
      @NonNull LinearLayout llRatio, @NonNull SurfaceView svRender,
      @NonNull TextView tvCropDuration, @NonNull TextView tvImport, @NonNull TextView tvProTip,
      @NonNull VideoCropTimeView viewCropTime, @NonNull VideoCropFrameView viewFrameCrop,
      @NonNull View viewDivider) {
    // The root is kept privately and exposed only through `getRoot`, which returns the same object
    // each time.
    this.rootView = rootView;
    this.clRight = clRight;
    this.ivBack = ivBack;
    this.ivPlay = ivPlay;
    this.llRatio = llRatio;
    this.svRender = svRender;
    this.tvCropDuration = tvCropDuration;
    this.tvImport = tvImport;
    this.viewCropTime = viewCropTime;
    this.viewFrameCrop = viewFrameCrop;
  }

  @Override
  @NonNull
  public XConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CropActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CropActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with `false` lets the parent supply layout params while leaving
    // attachment to the check below.
    View root = inflater.inflate(R.layout.activity_crop, parent, false);
    if (attachToParent) {
      // When `attachToParent` is true, `parent` must be non-null or this call throws
      // `NullPointerException`, even though the parameter is marked `@Nullable`.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CropActivityBinding bind(@NonNull View rootView) {
    // Holds the ID of the lookup in progress, so after a break it still names the view that was
    // not found.
    int id;
    // Any failed lookup breaks out of this labeled block, which skips the return and lands on the
    // throw below.
    missingId:
    {
      // Lookups run top to bottom, so when several views are missing only the first one in this
      // order is reported.
      id = R.id.cl_crop_bar;
      RoundConstraintLayout clBottomContainer = rootView.findViewById(id);
      if (clBottomContainer == null) {
        break missingId;
      }

      id = R.id.cl_pro_banner;
      RoundConstraintLayout clRight = rootView.findViewById(id);
      if (clRight == null) {
        break missingId;
      }

      id = com.weltetec.moledetect.R.id.iv_back;
      ImageView ivBack = rootView.findViewById(id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.iv_play;
      ImageView ivPlay = rootView.findViewById(id);
      if (ivPlay == null) {
        break missingId;
      }

      id = R.id.iv_pro_button;
      ImageView vipButton = rootView.findViewById(id);
      if (vipButton == null) {
        break missingId;
      }

      id = R.id.ll_ratio;
      LinearLayout llRatio = rootView.findViewById(id);
      if (llRatio == null) {
        break missingId;
      }

      id = R.id.sv_render;
      SurfaceView svRender = rootView.findViewById(id);
      if (svRender == null) {
        break missingId;
      }

      id = R.id.tv_crop_duration;
      TextView tvCropDuration = rootView.findViewById(id);
      if (tvCropDuration == null) {
        break missingId;
      }

      id = R.id.tv_import;
      TextView tvImport = rootView.findViewById(id);
      if (tvImport == null) {
        break missingId;
      }

      id = R.id.tv_pro_tip;
      TextView tvProTip = rootView.findViewById(id);
      if (tvProTip == null) {
        break missingId;
      }

      id = R.id.view_crop_time;
      VideoCropTimeView viewCropTime = rootView.findViewById(id);
      if (viewCropTime == null) {
        break missingId;
      }

      id = R.id.view_frame_crop;
      VideoCropFrameView viewFrameCrop = rootView.findViewById(id);
      if (viewFrameCrop == null) {
        break missingId;
      }

      id = R.id.view_separate;
      View viewDivider = rootView.findViewById(id);
      if (viewDivider == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. The root is cast here, after the children, so a
      // missing child is reported before a wrong root type, which would surface as
      // `ClassCastException`.
      return new CropActivityBinding((XConstraintLayout) rootView, clBottomContainer, clRight,
          ivBack, ivPlay, vipButton, llRatio, svRender, tvCropDuration, tvImport, tvProTip,
          viewCropTime, viewFrameCrop, viewDivider);
    }
    // Converts the numeric ID into its full resource name, of the form package:id/entry. For
    // example, if `tv_import` were absent, the name would end in id/tv_import.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers never receive a partly bound object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
