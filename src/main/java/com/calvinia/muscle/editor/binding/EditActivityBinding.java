/*
 * Binds the editing screen: `inflate` loads `activity_edit`, and `bind` resolves the toolbar
 * buttons, menu recyclers, filter seek bars, display surface and overlay views by ID. `bind` walks
 * the lookups in a fixed order inside one labeled block. The first null result jumps to a shared
 * error path that turns the last attempted ID into a resource name and throws. The root view is
 * not looked up; it is cast and used both as the binding root and as `mainLayout`. Once
 * constructed, every public field refers to a view found in the inflated tree, and callers wire
 * listeners through those fields.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.prilaren.album.view.SmartRecyclerView;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.view.AdjustSeekBar;
import com.calvinia.muscle.editor.view.CustomRegularTextView;
import com.calvinia.muscle.editor.view.ProView;
import com.calvinia.muscle.editor.view.TransformView;
import com.calvinia.muscle.editor.view.seekbar.VideoSeekBar;

/**
 * Instances exist only through `inflate` or `bind`, because the constructor is private.
 */
public final class EditActivityBinding implements ViewBinding {

  @NonNull
  public final AdjustSeekBar bidirectionalFilterBar;

  @NonNull
  public final ConstraintLayout bottomBarLayout;

  @NonNull
  public final ImageView contrastButton;

  @NonNull
  public final FrameLayout controlFrame;

  @NonNull
  public final FrameLayout displayFrame;

  @NonNull
  public final ProView proView;

  @NonNull
  public final ImageView multiBodyButton;

  @NonNull
  public final ImageView multiFaceButton;

  @NonNull
  public final SmartRecyclerView mainMenusRecycler;

  @NonNull
  public final CustomRegularTextView rateText;

  /**
   * Same object as the root: `bind` fills it by casting `rootView` rather than by an ID lookup, so
   * no null check applies to it.
   */
  @NonNull
  public final ConstraintLayout mainLayout;

  @NonNull
  public final AdjustSeekBar singleFilterBar;

  @NonNull
  public final SurfaceView surfaceView;

  @NonNull
  public final SmartRecyclerView subMenusRecycler;

  @NonNull
  public final RelativeLayout videoRateLayout;

  @NonNull
  public final ConstraintLayout topNavLayout;

  @NonNull
  public final View shadowView;

  @NonNull
  public final ImageView backButton;

  @NonNull
  public final ImageView playButton;

  @NonNull
  public final ImageView redoButton;

  @NonNull
  public final ImageView saveButton;

  @NonNull
  public final ImageView undoButton;

  @NonNull
  public final ImageView vipButton;

  /**
   * Returned by `getRoot`; it is the view passed to `bind`, cast to `ConstraintLayout`.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TransformView transformView;

  /**
   * Receives every view that `bind` resolved, in the order `bind` passes them. Only `bind` calls
   * this, after all lookups succeeded, so no argument is null.
   */
  private EditActivityBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout bottomBarLayout, @NonNull ConstraintLayout mainLayout,
      @NonNull ConstraintLayout topNavLayout, @NonNull FrameLayout controlFrame,
      @NonNull FrameLayout displayFrame, @NonNull ImageView backButton,
      @NonNull ImageView contrastButton, @NonNull ImageView playButton,
      @NonNull ImageView redoButton, @NonNull ImageView saveButton, @NonNull ImageView undoButton,
      @NonNull ImageView vipButton, @NonNull ImageView multiBodyButton,
      @NonNull ImageView multiFaceButton, @NonNull ImageView logoImage,
      @NonNull ProView proView, @NonNull RelativeLayout videoRateLayout,
      @NonNull SmartRecyclerView mainMenusRecycler, @NonNull SmartRecyclerView subMenusRecycler,
      @NonNull AdjustSeekBar bidirectionalFilterBar, @NonNull AdjustSeekBar singleFilterBar,
      @NonNull VideoSeekBar seekBarVideo, @NonNull SurfaceView surfaceView,
      @NonNull CustomRegularTextView playTimeText, @NonNull CustomRegularTextView rateText,
      @NonNull View shadowView, @NonNull TransformView transformView) {
    this.rootView = rootView;
    this.bidirectionalFilterBar = bidirectionalFilterBar;
    this.bottomBarLayout = bottomBarLayout;
    // Gets the same reference as `rootView`, so changes made through `mainLayout` are changes to
    // the root.
    this.mainLayout = mainLayout;
    this.topNavLayout = topNavLayout;
    this.controlFrame = controlFrame;
    this.displayFrame = displayFrame;
    this.backButton = backButton;
    this.contrastButton = contrastButton;
    this.playButton = playButton;
    this.redoButton = redoButton;
    this.saveButton = saveButton;
    this.undoButton = undoButton;
    this.vipButton = vipButton;
    this.multiBodyButton = multiBodyButton;
    this.multiFaceButton = multiFaceButton;
    this.proView = proView;
    this.videoRateLayout = videoRateLayout;
    this.mainMenusRecycler = mainMenusRecycler;
    this.subMenusRecycler = subMenusRecycler;
    this.singleFilterBar = singleFilterBar;
    this.surfaceView = surfaceView;
    this.rateText = rateText;
    this.shadowView = shadowView;
    this.transformView = transformView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EditActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root takes no layout params from a container and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EditActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, supplies layout params, while the false flag leaves attaching to the
    // explicit check below.
    View root = inflater.inflate(R.layout.activity_edit, parent, false);
    if (attachToParent) {
      // When `attachToParent` is true, `parent` must be non-null or this call throws
      // `NullPointerException`.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EditActivityBinding bind(@NonNull View rootView) {
    // Tracks the ID being resolved, so the error path can name exactly the view whose lookup
    // returned null.
    int id;
    // Each failed lookup breaks out of this block, which skips the constructor call and falls
    // through to the throw.
    missingId:
    {
      // Checked first, so if the bottom bar is absent the error names `clBottomBar` even when
      // other views are also missing.
      id = R.id.clBottomBar;
      ConstraintLayout bottomBarLayout = rootView.findViewById(id);
      if (bottomBarLayout == null) {
        break missingId;
      }

      // No lookup here: the root itself becomes `mainLayout`. The cast throws `ClassCastException`
      // if the root is not a `ConstraintLayout`, and because it runs after the `clBottomBar`
      // check, a missing bottom bar is reported first.
      ConstraintLayout mainLayout = (ConstraintLayout) rootView;

      id = R.id.clTopNav;
      ConstraintLayout topNavLayout = rootView.findViewById(id);
      if (topNavLayout == null) {
        break missingId;
      }

      id = R.id.flControl;
      FrameLayout controlFrame = rootView.findViewById(id);
      if (controlFrame == null) {
        break missingId;
      }

      id = R.id.flDisplay;
      FrameLayout displayFrame = rootView.findViewById(id);
      if (displayFrame == null) {
        break missingId;
      }

      id = R.id.ivBtnBack;
      ImageView backButton = rootView.findViewById(id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.ivBtnContrast;
      ImageView contrastButton = rootView.findViewById(id);
      if (contrastButton == null) {
        break missingId;
      }

      id = R.id.ivBtnPlay;
      ImageView playButton = rootView.findViewById(id);
      if (playButton == null) {
        break missingId;
      }

      id = R.id.ivBtnRedo;
      ImageView redoButton = rootView.findViewById(id);
      if (redoButton == null) {
        break missingId;
      }

      id = R.id.ivBtnSave;
      ImageView saveButton = rootView.findViewById(id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.ivBtnUndo;
      ImageView undoButton = rootView.findViewById(id);
      if (undoButton == null) {
        break missingId;
      }

      id = R.id.ivBtnVip;
      ImageView vipButton = rootView.findViewById(id);
      if (vipButton == null) {
        break missingId;
      }

      id = R.id.ivMultiBody;
      ImageView multiBodyButton = rootView.findViewById(id);
      if (multiBodyButton == null) {
        break missingId;
      }

      id = R.id.ivMultiFace;
      ImageView multiFaceButton = rootView.findViewById(id);
      if (multiFaceButton == null) {
        break missingId;
      }

      // Every ID in this block is required, including views that the binding exposes through no
      // public field; a layout lacking any of them cannot be bound.
      id = R.id.ivTitle;
      ImageView logoImage = rootView.findViewById(id);
      if (logoImage == null) {
        break missingId;
      }

      id = R.id.proView;
      ProView proView = rootView.findViewById(id);
      if (proView == null) {
        break missingId;
      }

      id = R.id.rlVideoRate;
      RelativeLayout videoRateLayout = rootView.findViewById(id);
      if (videoRateLayout == null) {
        break missingId;
      }

      id = R.id.rvMainMenus;
      SmartRecyclerView mainMenusRecycler = rootView.findViewById(id);
      if (mainMenusRecycler == null) {
        break missingId;
      }

      id = R.id.rvSubMenus;
      SmartRecyclerView subMenusRecycler = rootView.findViewById(id);
      if (subMenusRecycler == null) {
        break missingId;
      }

      // The two filter bars share the type `AdjustSeekBar` but come from separate IDs, so each
      // must be present on its own.
      id = R.id.sbBidirectionalFilter;
      AdjustSeekBar bidirectionalFilterBar = rootView.findViewById(id);
      if (bidirectionalFilterBar == null) {
        break missingId;
      }

      id = R.id.sbSingleFilter;
      AdjustSeekBar singleFilterBar = rootView.findViewById(id);
      if (singleFilterBar == null) {
        break missingId;
      }

      id = R.id.seekBarVideo;
      VideoSeekBar seekBarVideo = rootView.findViewById(id);
      if (seekBarVideo == null) {
        break missingId;
      }

      id = R.id.sfView;
      SurfaceView surfaceView = rootView.findViewById(id);
      if (surfaceView == null) {
        break missingId;
      }

      id = R.id.tvPlayTime;
      CustomRegularTextView playTimeText = rootView.findViewById(id);
      if (playTimeText == null) {
        break missingId;
      }

      id = R.id.tvVideoRate;
      CustomRegularTextView rateText = rootView.findViewById(id);
      if (rateText == null) {
        break missingId;
      }

      id = R.id.viewShadow;
      View shadowView = rootView.findViewById(id);
      if (shadowView == null) {
        break missingId;
      }

      id = R.id.viewTransform;
      TransformView transformView = rootView.findViewById(id);
      if (transformView == null) {
        break missingId;
      }

      // Reached only when every lookup returned a view. The root is cast again here; it is the
      // same object already cast above, so this cast cannot fail once that one succeeded.
      return new EditActivityBinding((ConstraintLayout) rootView, bottomBarLayout, mainLayout,
          topNavLayout, controlFrame, displayFrame, backButton, contrastButton, playButton,
          redoButton, saveButton, undoButton, vipButton, multiBodyButton, multiFaceButton,
          logoImage, proView, videoRateLayout, mainMenusRecycler, subMenusRecycler,
          bidirectionalFilterBar, singleFilterBar, seekBarVideo, surfaceView, playTimeText,
          rateText, shadowView, transformView);
    }
    // For example, if `sfView` were absent, `id` would still hold `R.id.sfView`, and
    // `getResourceName` would yield a name ending in id/sfView.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view always ends in this exception, never in a binding with null fields.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
