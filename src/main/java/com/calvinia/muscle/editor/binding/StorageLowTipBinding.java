/*
 * Binds the low-storage tip dialog's layout, whose root is a FrameLayout. It requires six child
 * views and exposes the root plus three bold text views. The layout comes from one generated R
 * class, while the IDs are drawn from three different R classes. Each of those IDs must still be
 * found inside this layout's inflated tree.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.prilaren.album.R;
import com.calvinia.muscle.editor.view.CustomBoldTextView;

public final class StorageLowTipBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final CustomBoldTextView tvNo;

    @NonNull
    public final CustomBoldTextView tvTip;

    @NonNull
    public final CustomBoldTextView tvYes;

    /**
     * Only the root, tvNo, tvTip and tvYes are stored; rlContain, rlTitle and viewBg are only
     * checked for presence.
     */
    private StorageLowTipBinding(@NonNull FrameLayout rootView, @NonNull RelativeLayout rlContain,
            @NonNull RelativeLayout rlTitle, @NonNull CustomBoldTextView tvNo,
            @NonNull CustomBoldTextView tvTip, @NonNull CustomBoldTextView tvYes,
            @NonNull View viewBg) {
        this.rootView = rootView;
        this.tvNo = tvNo;
        this.tvTip = tvTip;
        this.tvYes = tvYes;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static StorageLowTipBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static StorageLowTipBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated detached, then added by hand when attachToParent is true, which requires a
        // non-null parent.
        View root = inflater.inflate(com.calvinia.muscle.editor.cn.R.layout.dialog_storage_low_tip, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static StorageLowTipBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // The unqualified R refers to the imported album library's R class; findViewById
            // matches only the integer, whichever class supplies it.
            id = R.id.rlContain;
            RelativeLayout rlContain = rootView.findViewById(id);
            if (rlContain == null) {
                break missingId;
            }

            id = com.calvinia.muscle.editor.cn.R.id.rlTitle;
            RelativeLayout rlTitle = rootView.findViewById(id);
            if (rlTitle == null) {
                break missingId;
            }

            // tvNo and tvYes use snake_case IDs from another R class, while the fields keep
            // camel-case names.
            id = com.weltetec.moledetect.R.id.tv_no;
            CustomBoldTextView tvNo = rootView.findViewById(id);
            if (tvNo == null) {
                break missingId;
            }

            id = com.calvinia.muscle.editor.cn.R.id.tvTip;
            CustomBoldTextView tvTip = rootView.findViewById(id);
            if (tvTip == null) {
                break missingId;
            }

            id = com.weltetec.moledetect.R.id.tv_yes;
            CustomBoldTextView tvYes = rootView.findViewById(id);
            if (tvYes == null) {
                break missingId;
            }

            id = R.id.viewBg;
            View viewBg = rootView.findViewById(id);
            if (viewBg == null) {
                break missingId;
            }

            // The FrameLayout cast runs only after all six lookups succeed.
            return new StorageLowTipBinding((FrameLayout) rootView, rlContain, rlTitle, tvNo, tvTip,
                    tvYes, viewBg);
        }
        // The message names the first missing ID in lookup order; for example, viewBg is named
        // only when the other five were all found.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
