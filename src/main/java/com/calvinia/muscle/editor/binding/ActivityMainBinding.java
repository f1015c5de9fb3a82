/*
 * Binds the views of R.layout.activity_main, the layout with the display view, the logo, title and
 * slogan views, and the row buttons and labels. inflate produces the root and optionally attaches
 * it, then bind checks that every listed id is present under that root. The binding is built only
 * when all twenty lookups succeed. Otherwise bind throws with the resource name of the first
 * missing id. The root itself is not looked up; it is cast to FrameLayout.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.view.CustomBoldTextView;
import com.calvinia.muscle.editor.view.MainDisplayView;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Root returned by getRoot with its FrameLayout type.
   */
  private final FrameLayout rootView;

  public final ImageView cnLogoView;

  public final TextView cnTitleView;

  public final MainDisplayView displayView;

  public final ImageView globalLogoView;

  public final TextView globalSloganView;

  public final TextView globalTipView;

  public final TextView globalTitleView;

  public final ImageView ivBtnPro;

  public final ImageView ivBtnSetting;

  public final RelativeLayout rlBtnEnhanceBody;

  public final RelativeLayout rlBtnImportVideo;

  public final RelativeLayout rlBtnRetouchSelfie;

  public final CustomBoldTextView tvBody;

  public final CustomBoldTextView tvBodyBeauty;

  public final TextView tvDebugBtn;

  public final CustomBoldTextView tvEnhance;

  public final CustomBoldTextView tvFaceBeauty;

  public final CustomBoldTextView tvRetouch;

  public final CustomBoldTextView tvSelfie;

  /**
   * Private: only bind creates instances, after every view argument has been found non-null.
   */
  private ActivityMainBinding(FrameLayout rootView, ImageView cnLogoView, TextView cnTitleView,
      MainDisplayView displayView, ImageView globalLogoView, TextView globalSloganView,
      TextView globalTipView, TextView globalTitleView, ImageView ivBtnPro,
      ImageView ivBtnSetting, ImageView ivTitle, RelativeLayout rlBtnEnhanceBody,
      RelativeLayout rlBtnImportVideo, RelativeLayout rlBtnRetouchSelfie, CustomBoldTextView tvBody,
      CustomBoldTextView tvBodyBeauty, TextView tvDebugBtn, CustomBoldTextView tvEnhance,
      CustomBoldTextView tvFaceBeauty, CustomBoldTextView tvRetouch, CustomBoldTextView tvSelfie) {
    this.rootView = rootView;
    this.cnLogoView = cnLogoView;
    this.cnTitleView = cnTitleView;
    this.displayView = displayView;
    this.globalLogoView = globalLogoView;
    this.globalSloganView = globalSloganView;
    this.globalTipView = globalTipView;
    this.globalTitleView = globalTitleView;
    this.ivBtnPro = ivBtnPro;
    this.ivBtnSetting = ivBtnSetting;
    this.rlBtnEnhanceBody = rlBtnEnhanceBody;
    this.rlBtnImportVideo = rlBtnImportVideo;
    this.rlBtnRetouchSelfie = rlBtnRetouchSelfie;
    this.tvBody = tvBody;
    this.tvBodyBeauty = tvBodyBeauty;
    this.tvDebugBtn = tvDebugBtn;
    this.tvEnhance = tvEnhance;
    this.tvFaceBeauty = tvFaceBeauty;
    this.tvRetouch = tvRetouch;
    this.tvSelfie = tvSelfie;
  }

  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  public static ActivityMainBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflates against the parent for layout params but never attaches here, so root is the
    // layout's own top view when it reaches bind.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // A true flag needs a non-null parent, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in a fixed order, and the first absent id is the one reported, even if later ids
   * are missing too.
   */
  public static ActivityMainBinding bind(View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Every break leaves id holding the id of the lookup that just failed.
    missingId: {
      id = R.id.cnLogoView;
      // The assignment checks the found view's class, so a view of another type raises
      // ClassCastException and not the missing-view error.
      ImageView cnLogoView = rootView.findViewById(id);
      if (cnLogoView == null) {
        break missingId;
      }

      id = R.id.cnTitleView;
      TextView cnTitleView = rootView.findViewById(id);
      if (cnTitleView == null) {
        break missingId;
      }

      id = R.id.displayView;
      MainDisplayView displayView = rootView.findViewById(id);
      if (displayView == null) {
        break missingId;
      }

      id = R.id.globalLogoView;
      ImageView globalLogoView = rootView.findViewById(id);
      if (globalLogoView == null) {
        break missingId;
      }

      id = R.id.globalSloganView;
      TextView globalSloganView = rootView.findViewById(id);
      if (globalSloganView == null) {
        break missingId;
      }

      id = R.id.globalTipView;
      TextView globalTipView = rootView.findViewById(id);
      if (globalTipView == null) {
        break missingId;
      }

      id = R.id.globalTitleView;
      TextView globalTitleView = rootView.findViewById(id);
      if (globalTitleView == null) {
        break missingId;
      }

      id = R.id.ivBtnPro;
      ImageView ivBtnPro = rootView.findViewById(id);
      if (ivBtnPro == null) {
        break missingId;
      }

      id = R.id.ivBtnSetting;
      ImageView ivBtnSetting = rootView.findViewById(id);
      if (ivBtnSetting == null) {
        break missingId;
      }

      // Required to exist: a layout without this id makes bind throw, like any other listed view.
      id = R.id.ivTitle;
      ImageView ivTitle = rootView.findViewById(id);
      if (ivTitle == null) {
        break missingId;
      }

      id = R.id.rlBtnEnhanceBody;
      RelativeLayout rlBtnEnhanceBody = rootView.findViewById(id);
      if (rlBtnEnhanceBody == null) {
        break missingId;
      }

      id = R.id.rlBtnImportVideo;
      RelativeLayout rlBtnImportVideo = rootView.findViewById(id);
      if (rlBtnImportVideo == null) {
        break missingId;
      }

      id = R.id.rlBtnRetouchSelfie;
      RelativeLayout rlBtnRetouchSelfie = rootView.findViewById(id);
      if (rlBtnRetouchSelfie == null) {
        break missingId;
      }

      id = R.id.tvBody;
      CustomBoldTextView tvBody = rootView.findViewById(id);
      if (tvBody == null) {
        break missingId;
      }

      id = R.id.tvBodyBeauty;
      CustomBoldTextView tvBodyBeauty = rootView.findViewById(id);
      if (tvBodyBeauty == null) {
        break missingId;
      }

      id = R.id.tvDebugBtn;
      TextView tvDebugBtn = rootView.findViewById(id);
      if (tvDebugBtn == null) {
        break missingId;
      }

      id = R.id.tvEnhance;
      CustomBoldTextView tvEnhance = rootView.findViewById(id);
      if (tvEnhance == null) {
        break missingId;
      }

      id = R.id.tvFaceBeauty;
      CustomBoldTextView tvFaceBeauty = rootView.findViewById(id);
      if (tvFaceBeauty == null) {
        break missingId;
      }

      id = R.id.tvRetouch;
      CustomBoldTextView tvRetouch = rootView.findViewById(id);
      if (tvRetouch == null) {
        break missingId;
      }

      id = R.id.tvSelfie;
      CustomBoldTextView tvSelfie = rootView.findViewById(id);
      if (tvSelfie == null) {
        break missingId;
      }

      // Runs only after all twenty lookups succeed. The FrameLayout cast comes last, so a root of
      // another type surfaces as ClassCastException only once every child id has been found.
      return new ActivityMainBinding((FrameLayout) rootView, cnLogoView, cnTitleView, displayView,
          globalLogoView, globalSloganView, globalTipView, globalTitleView, ivBtnPro, ivBtnSetting,
          ivTitle, rlBtnEnhanceBody, rlBtnImportVideo, rlBtnRetouchSelfie, tvBody, tvBodyBeauty,
          tvDebugBtn, tvEnhance, tvFaceBeauty, tvRetouch, tvSelfie);
    }
    // For example, if tvDebugBtn is absent while all earlier ids exist, id is R.id.tvDebugBtn and
    // the message ends in :id/tvDebugBtn.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException with the resource name replaces a later, harder-to-trace null
    // dereference.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
