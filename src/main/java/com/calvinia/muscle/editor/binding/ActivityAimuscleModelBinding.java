/*
 * Wraps the activity_aimuscle_model layout. inflate builds the view tree from that resource and
 * passes it to bind. bind looks up every required child by id and fails fast on the first one that
 * is absent; otherwise it returns an object whose public final fields give typed access to several
 * of those views. The root must be a ConstraintLayout, because bind casts it before constructing
 * the result. Fields are set once in the private constructor, so a binding always reflects the
 * tree it was built from, and a new tree needs a new bind call.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.calvinia.muscle.editor.cn.R;

public final class ActivityAimuscleModelBinding implements ViewBinding {
  public final CardView cardMan;
  public final CardView cardWoman;

  public final ConstraintLayout clMan;

  public final ConstraintLayout clWomen;

  public final ImageView ivBtnBack;

  public final ImageView ivProMan;

  public final ImageView ivProWoman;

  /**
   * Returned by getRoot and typed as the layout's top-level container, so callers get the
   * ConstraintLayout without casting.
   */
  private final ConstraintLayout rootView;

  /**
   * Private, so instances come only from bind, which calls it only after every lookup has returned
   * a non-null view.
   */
  private ActivityAimuscleModelBinding(@NonNull ConstraintLayout rootView, @NonNull CardView cardMan,
      @NonNull CardView cardWoman, @NonNull ConstraintLayout clBtnMan,
      @NonNull ConstraintLayout clBtnWoman, @NonNull ConstraintLayout clMan,
      @NonNull ConstraintLayout clTopNav, @NonNull ConstraintLayout clWomen,
      @NonNull ImageView ivBtnBack, @NonNull ImageView ivMan, @NonNull ImageView ivProMan,
      @NonNull ImageView ivProWoman, @NonNull ImageView ivWoman, @NonNull TextView tvMan,
      @NonNull TextView tvMan2, @NonNull TextView tvManTry, @NonNull TextView tvNavTitle,
      @NonNull TextView tvWoman, @NonNull TextView tvWoman2, @NonNull TextView tvWomanTry) {
    this.rootView = rootView;
    this.cardMan = cardMan;
    this.cardWoman = cardWoman;
    this.clMan = clMan;
    this.clWomen = clWomen;
    this.ivBtnBack = ivBtnBack;
    this.ivProMan = ivProMan;
    this.ivProWoman = ivProWoman;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAimuscleModelBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater produces a root without container layout params, and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAimuscleModelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is always passed to the inflater, so the parent only supplies layout params for the
    // root; attaching happens through addView below. With a null parent, no such params are
    // produced.
    View root = inflater.inflate(R.layout.activity_aimuscle_model, parent, false);
    // attachToParent true requires a non-null parent, otherwise addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Both inflate paths end in bind, so an absent view is reported the same way whether or not
    // the root was attached.
    return bind(root);
  }

  @NonNull
  public static ActivityAimuscleModelBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    // id is written before each lookup, so when a lookup returns null the break leaves id holding
    // exactly that view's id. Example: if cardMan is found but cardWoman is not, the block exits
    // with id equal to R.id.cardWoman and no later lookups run.
    missingId: {
      id = R.id.cardMan;
      CardView cardMan = rootView.findViewById(id);
      if (cardMan == null) {
        break missingId;
      }

      id = R.id.cardWoman;
      CardView cardWoman = rootView.findViewById(id);
      if (cardWoman == null) {
        break missingId;
      }

      id = R.id.clBtnMan;
      ConstraintLayout clBtnMan = rootView.findViewById(id);
      if (clBtnMan == null) {
        break missingId;
      }

      id = R.id.clBtnWoman;
      ConstraintLayout clBtnWoman = rootView.findViewById(id);
      if (clBtnWoman == null) {
        break missingId;
      }

      id = R.id.clMan;
      ConstraintLayout clMan = rootView.findViewById(id);
      if (clMan == null) {
        break missingId;
      }

      id = R.id.clTopNav;
      ConstraintLayout clTopNav = rootView.findViewById(id);
      if (clTopNav == null) {
        break missingId;
      }

      id = R.id.clWomen;
      ConstraintLayout clWomen = rootView.findViewById(id);
      if (clWomen == null) {
        break missingId;
      }

      id = R.id.ivBtnBack;
      ImageView ivBtnBack = rootView.findViewById(id);
      if (ivBtnBack == null) {
        break missingId;
      }

      id = R.id.ivMan;
      ImageView ivMan = rootView.findViewById(id);
      if (ivMan == null) {
        break missingId;
      }

      id = R.id.ivProMan;
      ImageView ivProMan = rootView.findViewById(id);
      if (ivProMan == null) {
        break missingId;
      }

      id = R.id.ivProWoman;
      ImageView ivProWoman = rootView.findViewById(id);
      if (ivProWoman == null) {
        break missingId;
      }

      id = R.id.ivWoman;
      ImageView ivWoman = rootView.findViewById(id);
      if (ivWoman == null) {
        break missingId;
      }

      id = R.id.tvMan;
      TextView tvMan = rootView.findViewById(id);
      if (tvMan == null) {
        break missingId;
      }

      id = R.id.tvMan2;
      TextView tvMan2 = rootView.findViewById(id);
      if (tvMan2 == null) {
        break missingId;
      }

      id = R.id.tvManTry;
      TextView tvManTry = rootView.findViewById(id);
      if (tvManTry == null) {
        break missingId;
      }

      id = R.id.tvNavTitle;
      TextView tvNavTitle = rootView.findViewById(id);
      if (tvNavTitle == null) {
        break missingId;
      }

      id = R.id.tvWoman;
      TextView tvWoman = rootView.findViewById(id);
      if (tvWoman == null) {
        break missingId;
      }

      id = R.id.tvWoman2;
      TextView tvWoman2 = rootView.findViewById(id);
      if (tvWoman2 == null) {
        break missingId;
      }

      id = R.id.tvWomanTry;
      TextView tvWomanTry = rootView.findViewById(id);
      if (tvWomanTry == null) {
        break missingId;
      }

      // Reached only when all twenty lookups succeeded; the cast throws ClassCastException if the
      // layout's root is not a ConstraintLayout.
      return new ActivityAimuscleModelBinding((ConstraintLayout) rootView, cardMan, cardWoman,
          clBtnMan, clBtnWoman, clMan, clTopNav, clWomen, ivBtnBack, ivMan, ivProMan, ivProWoman,
          ivWoman, tvMan, tvMan2, tvManTry, tvNavTitle, tvWoman, tvWoman2, tvWomanTry);
    }
    // getResourceName gives the full package:type/entry form, so the example above yields a name
    // ending in id/cardWoman.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here with the name means a layout that lost a view breaks at bind time, not later at
    // first field access.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
