/*
 * Binds the image edit screen's layout: inflate builds the view tree, then bind finds 17 required
 * child views by ID in a fixed order. If all of them exist, it returns a binding that exposes the
 * root and 11 of those views as final fields. The first missing view aborts the call with an
 * exception naming its ID. Callers then use the fields instead of repeated findViewById calls.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.view.AdjustSeekBar3;

public final class ImageEditBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageView ivBtnBack;

    @NonNull
    public final ImageView ivBtnContrast;

    @NonNull
    public final ImageView ivBtnEdit;

    @NonNull
    public final ImageView ivBtnRedo;

    @NonNull
    public final ImageView ivBtnSave;

    @NonNull
    public final ImageView ivBtnUndo;

    @NonNull
    public final ImageView ivBtnVip;

    /**
     * bind assigns each found view to the type declared here, so a layout view of another class
     * fails with ClassCastException.
     */
    @NonNull
    public final AdjustSeekBar3 sbMatte;

    @NonNull
    public final AdjustSeekBar3 sbVibrance;

    @NonNull
    public final SurfaceView svRender;

    @NonNull
    public final TextView tvEditTip;

    /**
     * Receives every looked-up view but keeps only the root and the 11 exposed ones. barrierTexts,
     * clBot, clTopNav, ivTitle, tvMatte and tvSat must exist, yet they are not stored.
     */
    private ImageEditBinding(@NonNull ConstraintLayout rootView, @NonNull Barrier barrierTexts,
            @NonNull ConstraintLayout clBot, @NonNull ConstraintLayout clTopNav,
            @NonNull ImageView ivBtnBack, @NonNull ImageView ivBtnContrast,
            @NonNull ImageView ivBtnEdit, @NonNull ImageView ivBtnRedo,
            @NonNull ImageView ivBtnSave, @NonNull ImageView ivBtnUndo,
            @NonNull ImageView ivBtnVip, @NonNull ImageView ivTitle,
            @NonNull AdjustSeekBar3 sbMatte, @NonNull AdjustSeekBar3 sbVibrance,
            @NonNull SurfaceView svRender, @NonNull TextView tvEditTip,
            @NonNull TextView tvMatte, @NonNull TextView tvSat) {
        this.rootView = rootView;
        this.ivBtnBack = ivBtnBack;
        this.ivBtnContrast = ivBtnContrast;
        this.ivBtnEdit = ivBtnEdit;
        this.ivBtnRedo = ivBtnRedo;
        this.ivBtnSave = ivBtnSave;
        this.ivBtnUndo = ivBtnUndo;
        this.ivBtnVip = ivBtnVip;
        this.sbMatte = sbMatte;
        this.sbVibrance = sbVibrance;
        this.svRender = svRender;
        this.tvEditTip = tvEditTip;
    }

    /**
     * Returns the inflated layout's root, which is the view a caller places on screen.
     */
    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Shorthand for a detached inflate with no parent, leaving the caller to attach the root.
     */
    @NonNull
    public static ImageEditBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ImageEditBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToParent is handled by a manual addView after a detached inflate, so parent may be
        // null only when attachToParent is false. bind then runs on the new root.
        View root = inflater.inflate(R.layout.activity_aimuscle_image_edit, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ImageEditBinding bind(@NonNull View rootView) {
        // id is updated before each lookup, so when a lookup returns null, the break leaves the
        // labelled block with the missing view's ID still in id.
        int id;
        missingId: {
            // A Barrier is a ConstraintLayout helper, yet it is looked up and required like any
            // other view.
            id = R.id.barrierTexts;
            Barrier barrierTexts = rootView.findViewById(id);
            if (barrierTexts == null) {
                break missingId;
            }

            id = R.id.clBot;
            ConstraintLayout clBot = rootView.findViewById(id);
            if (clBot == null) {
                break missingId;
            }

            id = R.id.clTopNav;
            ConstraintLayout clTopNav = rootView.findViewById(id);
            if (clTopNav == null) {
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

            id = R.id.ivBtnEdit;
            ImageView ivBtnEdit = rootView.findViewById(id);
            if (ivBtnEdit == null) {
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

            id = R.id.ivTitle;
            ImageView ivTitle = rootView.findViewById(id);
            if (ivTitle == null) {
                break missingId;
            }

            id = R.id.sbMatte;
            AdjustSeekBar3 sbMatte = rootView.findViewById(id);
            if (sbMatte == null) {
                break missingId;
            }

            id = R.id.sbVibrance;
            AdjustSeekBar3 sbVibrance = rootView.findViewById(id);
            if (sbVibrance == null) {
                break missingId;
            }

            // Order matters only for the error message: if both svRender and tvSat were missing,
            // the message would name svRender, because it is checked first.
            id = R.id.svRender;
            SurfaceView svRender = rootView.findViewById(id);
            if (svRender == null) {
                break missingId;
            }

            id = R.id.tvEditTip;
            TextView tvEditTip = rootView.findViewById(id);
            if (tvEditTip == null) {
                break missingId;
            }

            id = R.id.tvMatte;
            TextView tvMatte = rootView.findViewById(id);
            if (tvMatte == null) {
                break missingId;
            }

            id = R.id.tvSat;
            TextView tvSat = rootView.findViewById(id);
            if (tvSat == null) {
                break missingId;
            }

            // Reached only when all 17 lookups succeed. The root cast assumes the layout's root is
            // a ConstraintLayout.
            return new ImageEditBinding((ConstraintLayout) rootView, barrierTexts, clBot, clTopNav,
                    ivBtnBack, ivBtnContrast, ivBtnEdit, ivBtnRedo, ivBtnSave, ivBtnUndo, ivBtnVip,
                    ivTitle, sbMatte, sbVibrance, svRender, tvEditTip, tvMatte, tvSat);
        }
        // getResourceName turns the integer ID into its package:type/name form for the exception
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
