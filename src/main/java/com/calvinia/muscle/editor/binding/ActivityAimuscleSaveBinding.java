/*
 * Binds the save-screen layout to typed view references. Construction goes through inflate or
 * bind. Both inflate overloads end in bind. bind looks up every required view by ID in a fixed
 * order and stops at the first one that is absent. It then passes the found views to the private
 * constructor, which keeps only the subset exposed as public fields. getRoot returns the top-level
 * ConstraintLayout so an activity can hand it to setContentView.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.view.CustomBoldTextView;

/**
 * Instances can only come from bind. That means every public field is non-null once an instance
 * exists.
 */
public final class ActivityAimuscleSaveBinding implements ViewBinding {
  /**
   * This is the layout's top view, cast to ConstraintLayout in bind. It is returned unchanged by
   * getRoot.
   */
  private final ConstraintLayout rootView;

  public final ImageView backButton;

  public final ImageView editButton;

  public final ImageView saveButton;

  public final ImageView saveLoadingButton;

  public final ImageView homeButton;

  public final ImageView nextButton;

  public final ImageView shareButton;

  /**
   * This is filled from the rlContain ID, which comes from the com.prilaren.album R class rather
   * than this app's R.
   */
  public final RelativeLayout containLayout;

  public final CustomBoldTextView removeWatermarkText;

  public final TextView saveText;

  /**
   * This is filled from the rlShowCenter ID.
   */
  public final RelativeLayout showCenterLayout;

  /**
   * The constructor receives every view that bind required. It stores only the ones exposed as
   * fields, so views such as adLayout, clTopNav, rlBtnWhatsapp or nextText must still exist in the
   * layout even though callers cannot reach them here.
   */
  private ActivityAimuscleSaveBinding(ConstraintLayout rootView, RelativeLayout adLayout,
      ConstraintLayout clTopNav, ImageView backButton, ImageView editButton, ImageView saveButton,
      ImageView saveLoadingButton, ImageView homeButton, ImageView nextButton,
      ImageView shareButton, RelativeLayout rlBtnEdit, RelativeLayout rlBtnIns,
      RelativeLayout rlBtnNext, RelativeLayout rlBtnSave, RelativeLayout rlBtnShare,
      RelativeLayout rlBtnWhatsapp, RelativeLayout containLayout, RelativeLayout showCenterLayout,
      TextView editText, CustomBoldTextView removeWatermarkText, TextView saveText,
      TextView nextText) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.editButton = editButton;
    this.saveButton = saveButton;
    this.saveLoadingButton = saveLoadingButton;
    this.homeButton = homeButton;
    this.nextButton = nextButton;
    this.shareButton = shareButton;
    this.containLayout = containLayout;
    this.removeWatermarkText = removeWatermarkText;
    this.saveText = saveText;
    this.showCenterLayout = showCenterLayout;
  }

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root gets no layout params from a container and is not
   * attached anywhere.
   */
  public static ActivityAimuscleSaveBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityAimuscleSaveBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot is always false here. If a parent is given, LayoutInflater still uses it to
    // build the root's layout params, and attaching is done separately below.
    View root = inflater.inflate(R.layout.activity_aimuscle_save, parent, false);
    // With attachToParent true, parent must not be null, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityAimuscleSaveBinding bind(View rootView) {
    int id;
    // Every lookup breaks out of this labeled block as soon as a view is null. Only when all
    // lookups succeed is the return inside the block reached.
    missingId: {
      // id is updated before each lookup so that, after a break, it still holds the ID that was
      // not found.
      id = com.prilaren.album.R.id.ad_layout;
      // This ID is taken from the com.prilaren.album R class, unlike most of the IDs below.
      RelativeLayout adLayout = rootView.findViewById(com.prilaren.album.R.id.ad_layout);
      if (adLayout == null) {
        break missingId;
      }

      id = R.id.clTopNav;
      ConstraintLayout clTopNav = rootView.findViewById(R.id.clTopNav);
      if (clTopNav == null) {
        break missingId;
      }

      id = R.id.ivBtnBack;
      ImageView backButton = rootView.findViewById(R.id.ivBtnBack);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.ivBtnEdit;
      ImageView editButton = rootView.findViewById(R.id.ivBtnEdit);
      if (editButton == null) {
        break missingId;
      }

      id = R.id.ivBtnSave;
      ImageView saveButton = rootView.findViewById(R.id.ivBtnSave);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.ivBtnSaveLoading;
      ImageView saveLoadingButton = rootView.findViewById(R.id.ivBtnSaveLoading);
      if (saveLoadingButton == null) {
        break missingId;
      }

      id = R.id.ivHome;
      ImageView homeButton = rootView.findViewById(R.id.ivHome);
      if (homeButton == null) {
        break missingId;
      }

      id = R.id.ivNext;
      ImageView nextButton = rootView.findViewById(R.id.ivNext);
      if (nextButton == null) {
        break missingId;
      }

      id = R.id.ivShare;
      ImageView shareButton = rootView.findViewById(R.id.ivShare);
      if (shareButton == null) {
        break missingId;
      }

      id = R.id.rlBtnEdit;
      RelativeLayout rlBtnEdit = rootView.findViewById(R.id.rlBtnEdit);
      if (rlBtnEdit == null) {
        break missingId;
      }

      id = R.id.rlBtnIns;
      RelativeLayout rlBtnIns = rootView.findViewById(R.id.rlBtnIns);
      if (rlBtnIns == null) {
        break missingId;
      }

      id = R.id.rlBtnNext;
      RelativeLayout rlBtnNext = rootView.findViewById(R.id.rlBtnNext);
      if (rlBtnNext == null) {
        break missingId;
      }

      id = R.id.rlBtnSave;
      RelativeLayout rlBtnSave = rootView.findViewById(R.id.rlBtnSave);
      if (rlBtnSave == null) {
        break missingId;
      }

      id = R.id.rlBtnShare;
      RelativeLayout rlBtnShare = rootView.findViewById(R.id.rlBtnShare);
      if (rlBtnShare == null) {
        break missingId;
      }

      id = R.id.rlBtnWhatsapp;
      RelativeLayout rlBtnWhatsapp = rootView.findViewById(R.id.rlBtnWhatsapp);
      if (rlBtnWhatsapp == null) {
        break missingId;
      }

      id = com.prilaren.album.R.id.rlContain;
      RelativeLayout rlContain = rootView.findViewById(com.prilaren.album.R.id.rlContain);
      if (rlContain == null) {
        break missingId;
      }

      id = R.id.rlShowCenter;
      RelativeLayout showCenterLayout = rootView.findViewById(R.id.rlShowCenter);
      if (showCenterLayout == null) {
        break missingId;
      }

      id = R.id.tvBtnEdit;
      TextView editText = rootView.findViewById(R.id.tvBtnEdit);
      if (editText == null) {
        break missingId;
      }

      id = R.id.tvBtnRemoveWaterMask;
      CustomBoldTextView removeWatermarkText = rootView.findViewById(R.id.tvBtnRemoveWaterMask);
      if (removeWatermarkText == null) {
        break missingId;
      }

      id = R.id.tvBtnSave;
      TextView saveText = rootView.findViewById(R.id.tvBtnSave);
      if (saveText == null) {
        break missingId;
      }

      id = R.id.tvNext;
      TextView nextText = rootView.findViewById(R.id.tvNext);
      if (nextText == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the given root is not a ConstraintLayout, even after
      // all child lookups succeed.
      return new ActivityAimuscleSaveBinding((ConstraintLayout) rootView, adLayout, clTopNav,
          backButton, editButton, saveButton, saveLoadingButton, homeButton, nextButton,
          shareButton, rlBtnEdit, rlBtnIns, rlBtnNext, rlBtnSave, rlBtnShare, rlBtnWhatsapp,
          rlContain, showCenterLayout, editText, removeWatermarkText, saveText, nextText);
    }
    // getResourceName turns the numeric ID into its "package:type/name" form for the message, for
    // example "…:id/ivBtnSave" when the save icon is missing.
    String missingId = rootView.getResources().getResourceName(id);
    // The thrown exception reports only the first missing view in lookup order. Other absent views
    // after it are not checked.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
