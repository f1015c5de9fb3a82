/*
 * Debug menu dialog with three buttons: two dismiss it and open the event-selection screen or the
 * crash-browse screen, and the third only dismisses it.
 */
package app.debug.menu;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.prilaren.crash.acitivity.CrashBrowseActivity;
import com.prilaren.googleanalysis.debug.activity.EventSelectActivity;

import app.debug.res.ViewIds;
import app.debug.res.LayoutIds;
import app.debug.res.DebugStyles;

public class DebugMenuDialog extends Dialog {
    public DebugMenuDialog(Context context) {
        this(context, 0);
    }

    /**
     * Each handler dismisses the dialog before starting the activity, so the dialog is gone when
     * the user comes back.
     */
    private void setupButtons() {
        findViewById(ViewIds.tv_event_debug).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContext() == null) {
                    return;
                }
                dismiss();
                // The dialog's context wraps the one it was built with, so this start works
                // without FLAG_ACTIVITY_NEW_TASK only when that context is an Activity.
                Intent intent = new Intent(getContext(), EventSelectActivity.class);
                getContext().startActivity(intent);
            }
        });
        findViewById(ViewIds.tv_crash_debug).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                Intent intent = new Intent(getContext(), CrashBrowseActivity.class);
                getContext().startActivity(intent);
            }
        });

        findViewById(ViewIds.tv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must come before setupButtons, or findViewById returns null and attaching
        // the listeners throws.
        setContentView(LayoutIds.dialog_debug_menu);
        setupButtons();
    }

    // the theme argument is ignored; the dialog always uses its own style
    public DebugMenuDialog(Context context, int themeResId) {
        super(context, DebugStyles.Dialog);
    }
}
