/*
 * Binds the arms panel layout. It inflates the layout, looks up five required child views by ID,
 * and returns a binding that exposes the root and four of them. If any view is absent it throws
 * instead. Lookups run in a fixed order and stop at the first miss.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.prilaren.album.view.SmartRecyclerView;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.view.CustomBoldTextView;

public final class ArmsPanelBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageView ivArmsCancel;

    @NonNull
    public final ImageView ivArmsDone;

    @NonNull
    public final ImageView ivArmsTutorial;

    @NonNull
    public final SmartRecyclerView rvArmsMenus;

    /**
     * The root arrives twice, as rootView and rootLayout. Only the root and the four exposed views
     * are kept; the title view is only required to exist.
     */
    private ArmsPanelBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout rootLayout,
            @NonNull ImageView ivArmsCancel, @NonNull ImageView ivArmsDone,
            @NonNull ImageView ivArmsTutorial, @NonNull SmartRecyclerView rvArmsMenus,
            @NonNull CustomBoldTextView tvArmsTitle) {
        this.rootView = rootView;
        this.ivArmsCancel = ivArmsCancel;
        this.ivArmsDone = ivArmsDone;
        this.ivArmsTutorial = ivArmsTutorial;
        this.rvArmsMenus = rvArmsMenus;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ArmsPanelBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Always inflates detached and adds the root to the parent afterwards, so parent must be
        // non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.panel_edit_arms, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ArmsPanelBinding bind(@NonNull View rootView) {
        // The cast fails with ClassCastException if the layout's root is not a ConstraintLayout,
        // and it runs before any lookup.
        ConstraintLayout rootLayout = (ConstraintLayout) rootView;
        int id;
        // Each break leaves the block with id still holding the ID that was just missed; the code
        // after the block turns that ID into its resource name.
        missingId: {
            id = R.id.iv_arms_cancel;
            ImageView ivArmsCancel = rootView.findViewById(id);
            if (ivArmsCancel == null) {
                break missingId;
            }

            id = R.id.iv_arms_done;
            ImageView ivArmsDone = rootView.findViewById(id);
            if (ivArmsDone == null) {
                break missingId;
            }

            id = R.id.iv_arms_tutorial;
            ImageView ivArmsTutorial = rootView.findViewById(id);
            if (ivArmsTutorial == null) {
                break missingId;
            }

            id = R.id.rv_arms_menus;
            SmartRecyclerView rvArmsMenus = rootView.findViewById(id);
            if (rvArmsMenus == null) {
                break missingId;
            }

            id = R.id.tv_arms_title;
            CustomBoldTextView tvArmsTitle = rootView.findViewById(id);
            if (tvArmsTitle == null) {
                break missingId;
            }

            return new ArmsPanelBinding(rootLayout, rootLayout, ivArmsCancel, ivArmsDone,
                    ivArmsTutorial, rvArmsMenus, tvArmsTitle);
        }
        String missingId = rootView.getResources().getResourceName(id);
        // Any missing view surfaces as a NullPointerException naming the first absent ID. For
        // example, if iv_arms_done is missing, the message ends with that ID's full resource name.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
