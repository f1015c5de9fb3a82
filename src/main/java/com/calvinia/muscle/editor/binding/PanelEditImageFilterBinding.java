/*
 * Binds the filter panel layout, R.layout.panel_edit_image_filter, whose root must be a
 * ConstraintLayout. Only the three-argument inflate exists, and it attaches the root to the parent
 * when asked before handing it to bind. bind finds seven child views by their snake_case ids and
 * builds the binding only when all exist. At the first missing id it throws with that id's
 * resource name.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.calvinia.muscle.editor.cn.R;

public final class PanelEditImageFilterBinding implements ViewBinding {
  private final ConstraintLayout rootView;

  public final RelativeLayout btnFilterNone;

  public final ImageView ivBtnCancel;

  public final ImageView ivBtnDone;

  public final RecyclerView rvFilter;

  public final RecyclerView rvFilterTab;

  private PanelEditImageFilterBinding(ConstraintLayout rootView, RelativeLayout btnFilterNone,
      ConstraintLayout clFilter, ConstraintLayout clRoot, ImageView ivBtnCancel, ImageView ivBtnDone,
      ImageView ivFilterNone, RecyclerView rvFilter, RecyclerView rvFilterTab) {
    this.rootView = rootView;
    this.btnFilterNone = btnFilterNone;
    this.ivBtnCancel = ivBtnCancel;
    this.ivBtnDone = ivBtnDone;
    this.rvFilter = rvFilter;
    this.rvFilterTab = rvFilterTab;
  }

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static PanelEditImageFilterBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // The parent supplies layout params; attaching is left to addView so bind receives the panel's
    // own root.
    View root = inflater.inflate(R.layout.panel_edit_image_filter, parent, false);
    // parent must be non-null when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static PanelEditImageFilterBinding bind(View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {

      // findViewById searches only under this root, so ids such as iv_btn_cancel, which R shares
      // with other panels, find this panel's own views.
      id = R.id.btn_filter_none;
      RelativeLayout btnFilterNone = rootView.findViewById(id);
      if (btnFilterNone == null) {
        break missingId;
      }

      id = R.id.cl_filter;
      ConstraintLayout clFilter = rootView.findViewById(id);
      if (clFilter == null) {
        break missingId;
      }

      // Cast from the root instead of looked up, so it is never the reported missing id. It comes
      // after the cl_filter check, so a missing cl_filter breaks out before this cast runs.
      ConstraintLayout clRoot = (ConstraintLayout) rootView;

      id = R.id.iv_btn_cancel;
      ImageView ivBtnCancel = rootView.findViewById(id);
      if (ivBtnCancel == null) {
        break missingId;
      }

      id = R.id.iv_btn_done;
      ImageView ivBtnDone = rootView.findViewById(id);
      if (ivBtnDone == null) {
        break missingId;
      }

      // Required to exist: its absence makes bind throw.
      id = R.id.iv_filter_none;
      ImageView ivFilterNone = rootView.findViewById(id);
      if (ivFilterNone == null) {
        break missingId;
      }

      id = R.id.rv_filter;
      RecyclerView rvFilter = rootView.findViewById(id);
      if (rvFilter == null) {
        break missingId;
      }

      id = R.id.rv_filter_tab;
      RecyclerView rvFilterTab = rootView.findViewById(id);
      if (rvFilterTab == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeeded.
      return new PanelEditImageFilterBinding((ConstraintLayout) rootView, btnFilterNone, clFilter,
          clRoot, ivBtnCancel, ivBtnDone, ivFilterNone, rvFilter, rvFilterTab);
    }
    // For example, if rv_filter_tab is the only missing id, id is R.id.rv_filter_tab and the
    // message ends in :id/rv_filter_tab.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
