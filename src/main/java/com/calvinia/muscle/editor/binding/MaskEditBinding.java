/*
 * Binds the mask edit screen's layout. bind finds ten required child views by ID, in order, and
 * exposes the root plus six of them through final fields. If any lookup comes back null, the
 * method stops there and throws with that view's resource name, so a returned binding never holds
 * a null field.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.calvinia.muscle.aimuscle.view.MaskControlView;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.view.AdjustSeekBar3;

public final class MaskEditBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageView ivBtnBack;

    @NonNull
    public final ImageView ivErase;

    @NonNull
    public final ImageView ivPencil;

    /**
     * Typed as MaskControlView, so the layout's view with this ID must be of that class for the
     * assignment in bind to succeed.
     */
    @NonNull
    public final MaskControlView maskControlView;

    @NonNull
    public final AdjustSeekBar3 sbSize;

    @NonNull
    public final TextView tvCreate;

    /**
     * clTopNav, llBottom, tvNavTitle and tvSize are passed in only because bind requires them to
     * exist; they are not kept.
     */
    private MaskEditBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout clTopNav,
            @NonNull ImageView ivBtnBack, @NonNull ImageView ivErase,
            @NonNull ImageView ivPencil, @NonNull LinearLayout llBottom,
            @NonNull MaskControlView maskControlView, @NonNull AdjustSeekBar3 sbSize,
            @NonNull TextView tvCreate, @NonNull TextView tvNavTitle, @NonNull TextView tvSize) {
        this.rootView = rootView;
        this.ivBtnBack = ivBtnBack;
        this.ivErase = ivErase;
        this.ivPencil = ivPencil;
        this.maskControlView = maskControlView;
        this.sbSize = sbSize;
        this.tvCreate = tvCreate;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MaskEditBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes a null parent with attachToParent set to false, which is the one combination
        // where a null parent is allowed.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MaskEditBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attach set to false and adding the root afterwards means the root gets
        // layout params derived from the parent even before it is attached.
        View root = inflater.inflate(R.layout.activity_aimuscle_mask_edit, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MaskEditBinding bind(@NonNull View rootView) {
        int id;
        // Each lookup writes its ID into id first. A null result breaks out of this block,
        // skipping the return, and the throw below reports the ID held at that moment.
        missingId: {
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

            id = R.id.ivErase;
            ImageView ivErase = rootView.findViewById(id);
            if (ivErase == null) {
                break missingId;
            }

            id = R.id.ivPencil;
            ImageView ivPencil = rootView.findViewById(id);
            if (ivPencil == null) {
                break missingId;
            }

            id = R.id.llBottom;
            LinearLayout llBottom = rootView.findViewById(id);
            if (llBottom == null) {
                break missingId;
            }

            id = R.id.maskControlView;
            MaskControlView maskControlView = rootView.findViewById(id);
            if (maskControlView == null) {
                break missingId;
            }

            id = R.id.sbSize;
            AdjustSeekBar3 sbSize = rootView.findViewById(id);
            if (sbSize == null) {
                break missingId;
            }

            id = R.id.tvCreate;
            TextView tvCreate = rootView.findViewById(id);
            if (tvCreate == null) {
                break missingId;
            }

            id = R.id.tvNavTitle;
            TextView tvNavTitle = rootView.findViewById(id);
            if (tvNavTitle == null) {
                break missingId;
            }

            id = R.id.tvSize;
            TextView tvSize = rootView.findViewById(id);
            if (tvSize == null) {
                break missingId;
            }

            // Reached only when all ten views exist. The root is cast here, so a root that is not
            // a ConstraintLayout fails with ClassCastException after the lookups.
            return new MaskEditBinding((ConstraintLayout) rootView, clTopNav, ivBtnBack, ivErase,
                    ivPencil, llBottom, maskControlView, sbSize, tvCreate, tvNavTitle, tvSize);
        }
        // For example, a missing tvCreate yields a message ending in that ID's full resource name,
        // made of its package, the type id and the entry name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
