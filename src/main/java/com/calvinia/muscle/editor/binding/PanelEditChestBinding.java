/*
 * Binds a chest-edit panel layout, rooted at a ConstraintLayout, to its cancel, done and tutorial
 * icons and its menu list. inflate always inflates without attaching, optionally adds the view to
 * the parent, and then calls bind. bind finds each required child by ID and throws on the first
 * one missing.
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

public final class PanelEditChestBinding implements ViewBinding {
  private final ConstraintLayout rootView;

  public final ImageView cancelButton;

  public final ImageView doneButton;

  public final ImageView tutorialButton;

  public final SmartRecyclerView menuList;

  /**
   * chestTitle and title must be present for bind to succeed, but the constructor does not store
   * them.
   */
  private PanelEditChestBinding(ConstraintLayout rootView, ConstraintLayout chestTitle,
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

  public static PanelEditChestBinding bind(View rootView) {
    int id;
    missingId: {
      // The root is cast up front, so a non-ConstraintLayout root throws ClassCastException before
      // any lookup. The same object later serves as both rootView and chestTitle.
      ConstraintLayout chestTitle = (ConstraintLayout) rootView;
      // id is set before each lookup. After a break, it holds the ID that was not found.
      id = R.id.iv_chest_cancel;
      ImageView cancelButton = rootView.findViewById(R.id.iv_chest_cancel);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.iv_chest_done;
      ImageView doneButton = rootView.findViewById(R.id.iv_chest_done);
      if (doneButton == null) {
        break missingId;
      }

      id = R.id.iv_chest_tutorial;
      ImageView tutorialButton = rootView.findViewById(R.id.iv_chest_tutorial);
      if (tutorialButton == null) {
        break missingId;
      }

      id = R.id.rv_chest_menus;
      SmartRecyclerView menuList = rootView.findViewById(R.id.rv_chest_menus);
      if (menuList == null) {
        break missingId;
      }

      id = R.id.tv_chest_title;
      CustomBoldTextView title = rootView.findViewById(R.id.tv_chest_title);
      if (title == null) {
        break missingId;
      }

      return new PanelEditChestBinding((ConstraintLayout) rootView, chestTitle, cancelButton,
          doneButton, tutorialButton, menuList, title);
    }
    // The exception reports the first missing view's full resource name, for example one ending in
    // "id/rv_chest_menus".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  public static PanelEditChestBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // The parent is never attached by the inflater itself. It only shapes the layout params, and a
    // true attachToParent requires a non-null parent for addView.
    View root = inflater.inflate(R.layout.panel_edit_chest, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
