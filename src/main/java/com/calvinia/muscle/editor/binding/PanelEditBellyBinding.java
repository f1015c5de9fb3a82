/*
 * Binds a belly-edit panel layout, rooted at a ConstraintLayout, to its cancel, done and tutorial
 * icons and its menu list. inflate always inflates unattached, optionally adds the view to the
 * parent, and then calls bind. bind checks each required child by ID before building the binding.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.prilaren.album.view.SmartRecyclerView;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.view.CustomBoldTextView;

public final class PanelEditBellyBinding implements ViewBinding {
  private final ConstraintLayout rootView;

  public final ImageView cancelButton;

  public final ImageView doneButton;

  public final ImageView tutorialButton;

  public final SmartRecyclerView menuList;

  /**
   * bellyTitle and title are required by bind but are not stored. Only the four public fields and
   * the root are kept.
   */
  private PanelEditBellyBinding(ConstraintLayout rootView, ConstraintLayout bellyTitle,
      ImageView cancelButton, ImageView doneButton, ImageView tutorialButton,
      SmartRecyclerView menuList, CustomBoldTextView title) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.doneButton = doneButton;
    this.tutorialButton = tutorialButton;
    this.menuList = menuList;
  }

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static PanelEditBellyBinding bind(View rootView) {
    int id;
    missingId: {
      // This casts the root first, so a root that is not a ConstraintLayout throws
      // ClassCastException before any ID is checked. The same object is then passed again as both
      // rootView and bellyTitle.
      ConstraintLayout bellyTitle = (ConstraintLayout) rootView;
      // id tracks the current lookup so that a break leaves it holding the missing ID for the
      // message.
      id = R.id.iv_belly_cancel;
      ImageView cancelButton = rootView.findViewById(R.id.iv_belly_cancel);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.iv_belly_done;
      ImageView doneButton = rootView.findViewById(R.id.iv_belly_done);
      if (doneButton == null) {
        break missingId;
      }

      id = R.id.iv_belly_tutorial;
      ImageView tutorialButton = rootView.findViewById(R.id.iv_belly_tutorial);
      if (tutorialButton == null) {
        break missingId;
      }

      id = R.id.rv_belly_menus;
      SmartRecyclerView menuList = rootView.findViewById(R.id.rv_belly_menus);
      if (menuList == null) {
        break missingId;
      }

      id = R.id.tv_belly_title;
      CustomBoldTextView title = rootView.findViewById(R.id.tv_belly_title);
      if (title == null) {
        break missingId;
      }

      return new PanelEditBellyBinding((ConstraintLayout) rootView, bellyTitle, cancelButton,
          doneButton, tutorialButton, menuList, title);
    }
    // The exception names only the first missing ID, in the form "package:type/name".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  public static PanelEditBellyBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot is false here. The parent, if any, only supplies layout params. When
    // attachToParent is true, parent must not be null.
    View root = inflater.inflate(R.layout.panel_edit_belly, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
