/*
 * Gives typed access to the views of the image-edit screen's layout. Either inflate overload
 * inflates R.layout.activity_image_edit, may add the result to a parent, and passes it to bind.
 * bind looks up each required view by id and builds the binding only when every lookup succeeds.
 * At the first missing id it throws an exception naming that id, so callers never receive a partly
 * filled binding. The root must be an XConstraintLayout, because bind casts it to that type.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.prilaren.album.view.SmartRecyclerView;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.view.ProView;
import com.calvinia.muscle.editor.view.TransformView;
import com.calvinia.muscle.editor.view.XConstraintLayout;

public final class ActivityImageEditBinding implements ViewBinding {
  /**
   * Root of the inflated layout; getRoot returns it with its concrete type instead of plain View.
   */
  private final XConstraintLayout rootView;

  public final ConstraintLayout clBottomBar;

  /**
   * Same object as rootView: bind casts the root itself instead of searching below it for this id.
   */
  public final XConstraintLayout clRoot;

  public final FrameLayout flControl;

  public final ImageView ivAppLogo;

  public final ImageView ivBtnBack;

  public final ImageView ivBtnContrast;

  public final ImageView ivBtnRedo;

  public final ImageView ivBtnSave;

  public final ImageView ivBtnUndo;
  public final ImageView ivBtnVip;

  public final ImageView ivMultiPerson;

  public final ProView proView;

  public final SmartRecyclerView rvMainMenus;

  public final SmartRecyclerView rvSubMenus;

  public final SurfaceView svRender;

  public final View viewMask;

  public final TransformView viewTransform;

  /**
   * Private, so instances come only from bind, which has already checked that every view argument
   * is non-null.
   */
  private ActivityImageEditBinding(XConstraintLayout rootView, ConstraintLayout clBottomBar,
      XConstraintLayout clRoot, ConstraintLayout clTopNav, FrameLayout flControl, ImageView ivAppLogo,
      ImageView ivBtnBack, ImageView ivBtnContrast, ImageView ivBtnRedo, ImageView ivBtnSave,
      ImageView ivBtnUndo, ImageView ivBtnVip, ImageView ivMultiPerson, ProView proView,
      SmartRecyclerView rvMainMenus, SmartRecyclerView rvSubMenus, SurfaceView svRender,
      View viewMask, TransformView viewTransform) {
    this.rootView = rootView;
    this.clBottomBar = clBottomBar;
    this.clRoot = clRoot;
    this.flControl = flControl;
    this.ivAppLogo = ivAppLogo;
    this.ivBtnBack = ivBtnBack;
    this.ivBtnContrast = ivBtnContrast;
    this.ivBtnRedo = ivBtnRedo;
    this.ivBtnSave = ivBtnSave;
    this.ivBtnUndo = ivBtnUndo;
    this.ivBtnVip = ivBtnVip;
    this.ivMultiPerson = ivMultiPerson;
    this.proView = proView;
    this.rvMainMenus = rvMainMenus;
    this.rvSubMenus = rvSubMenus;
    this.svRender = svRender;
    this.viewMask = viewMask;
    this.viewTransform = viewTransform;
  }

  @Override
  public XConstraintLayout getRoot() {
    return rootView;
  }

  public static ActivityImageEditBinding bind(View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Each failed lookup breaks out of this labeled block with id still holding the id just tried.
    // Only a complete pass reaches the return inside the block.
    missingId: {
      id = R.id.clBottomBar;
      // findViewById searches the root and its descendants. The assignment also checks the found
      // view's class, so a view of another type raises ClassCastException instead of giving null.
      ConstraintLayout clBottomBar = rootView.findViewById(id);
      if (clBottomBar == null) {
        break missingId;
      }

      // Taken from the root with no lookup, so it can never be the id reported as missing. A root
      // that is not an XConstraintLayout fails here with ClassCastException, after only
      // clBottomBar has been checked.
      XConstraintLayout clRoot = (XConstraintLayout) rootView;

      // Required like the other views: a layout without this id makes bind throw.
      id = R.id.clTopNav;
      ConstraintLayout clTopNav = rootView.findViewById(id);
      if (clTopNav == null) {
        break missingId;
      }

      id = R.id.flControl;
      FrameLayout flControl = rootView.findViewById(id);
      if (flControl == null) {
        break missingId;
      }

      id = R.id.ivAppLogo;
      ImageView ivAppLogo = rootView.findViewById(id);
      if (ivAppLogo == null) {
        break missingId;
      }

      id = R.id.ivBtnBack;
      ImageView ivBtnBack = rootView.findViewById(id);
      if (ivBtnBack == null) {
        break missingId;
      }

      id = R.id.ivBtnContrast;
      ImageView ivBtnContrast = rootView.findViewById(id);
      if (ivBtnContrast == null) {
        break missingId;
      }

      id = R.id.ivBtnRedo;
      ImageView ivBtnRedo = rootView.findViewById(id);
      if (ivBtnRedo == null) {
        break missingId;
      }

      id = R.id.ivBtnSave;
      ImageView ivBtnSave = rootView.findViewById(id);
      if (ivBtnSave == null) {
        break missingId;
      }

      id = R.id.ivBtnUndo;
      ImageView ivBtnUndo = rootView.findViewById(id);
      if (ivBtnUndo == null) {
        break missingId;
      }

      id = R.id.ivBtnVip;
      ImageView ivBtnVip = rootView.findViewById(id);
      if (ivBtnVip == null) {
        break missingId;
      }

      id = R.id.ivMultiPerson;
      ImageView ivMultiPerson = rootView.findViewById(id);
      if (ivMultiPerson == null) {
        break missingId;
      }

      id = R.id.proView;
      ProView proView = rootView.findViewById(id);
      if (proView == null) {
        break missingId;
      }

      id = R.id.rvMainMenus;
      SmartRecyclerView rvMainMenus = rootView.findViewById(id);
      if (rvMainMenus == null) {
        break missingId;
      }

      id = R.id.rvSubMenus;
      SmartRecyclerView rvSubMenus = rootView.findViewById(id);
      if (rvSubMenus == null) {
        break missingId;
      }

      id = R.id.svRender;
      SurfaceView svRender = rootView.findViewById(id);
      if (svRender == null) {
        break missingId;
      }

      id = R.id.viewMask;
      View viewMask = rootView.findViewById(id);
      if (viewMask == null) {
        break missingId;
      }

      id = R.id.viewTransform;
      TransformView viewTransform = rootView.findViewById(id);
      if (viewTransform == null) {
        break missingId;
      }

      // Reached only when all seventeen lookups above found a view, so every public field of the
      // new binding is non-null.
      return new ActivityImageEditBinding((XConstraintLayout) rootView, clBottomBar, clRoot, clTopNav,
         flControl, ivAppLogo, ivBtnBack, ivBtnContrast, ivBtnRedo, ivBtnSave, ivBtnUndo,
          ivBtnVip, ivMultiPerson, proView, rvMainMenus, rvSubMenus, svRender, viewMask,
          viewTransform);
    }
    // Turns the failed id into its full resource name of the form package:type/entry. For example,
    // if ivBtnRedo is absent but the earlier lookups succeed, id holds R.id.ivBtnRedo and the name
    // ends in :id/ivBtnRedo.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as a NullPointerException that carries that name, so the failure points at the layout
    // entry instead of at a later null dereference.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  public static ActivityImageEditBinding inflate(LayoutInflater inflater) {
    // With a null parent the inflater has no parent to build layout params from, and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  public static ActivityImageEditBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Passes the parent so the root gets layout params that suit it, but always false for
    // attaching. Attaching is done below, so bind receives the inflated root and not the parent
    // that the inflater returns when it attaches.
    View root = inflater.inflate(R.layout.activity_image_edit, parent, false);
    // parent must be non-null whenever attachToParent is true, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
