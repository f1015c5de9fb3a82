/*
 * Dialog that lists all version records with checkboxes and, when OK is pressed, closes and hands
 * the checked version strings to its listener. onCreate builds the list, which is filled
 * asynchronously through DebugRecordManager, with the result posted through the owner activity's
 * UI thread. The selection list is kept for as long as the dialog instance lives, so it persists
 * across repeated shows.
 */
package com.prilaren.googleanalysis.debug.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prilaren.googleanalysis.debug.bean.VersionRecord;

import app.debug.event.core.Callback;
import app.debug.event.core.DebugRecordManager;
import debug.version.view.VersionFilterAdapter;
import app.debug.res.DebugStyles;
import app.debug.res.LayoutIds;
import app.debug.res.ViewIds;

import java.util.LinkedList;
import java.util.List;

public class VersionFilterDialog extends Dialog {

    public interface VersionSelectListener{
        void onVersionsSelected(List<String> versions);
    }

    private List<String> selectedVersions;
    private VersionSelectListener listener;
    private VersionFilterAdapter adapter;
    private RecyclerView recyclerView;

    public VersionFilterDialog(Context context) {
        this(context, 0);
    }

    /**
     * The context must be an Activity, because it is cast and stored as the owner that is later
     * used to reach the UI thread. The style always comes from DebugStyles.Dialog.
     */
    public VersionFilterDialog(Context context, int themeResId) {
        super(context, DebugStyles.Dialog);
        setOwnerActivity((Activity) context);
    }

    private void initViews(){
        findViewById(ViewIds.btn_ok)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener receives the live list, or null if no box was ever toggled.
                        dismiss();
                        if (listener != null) {
                            listener.onVersionsSelected(selectedVersions);
                        }
                    }
                });
        adapter = new VersionFilterAdapter();
        recyclerView = (RecyclerView) findViewById(ViewIds.rv_versions);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        adapter.setListener(new VersionFilterAdapter.VersionCheckListener() {
            @Override
            public void onVersionChecked(VersionRecord v, boolean select) {
                // The list is created on the first toggle. Checking adds a version only once even
                // if it is reported twice, and unchecking removes it.
                if (selectedVersions == null) {
                    selectedVersions = new LinkedList<>();
                }
                if (select && !selectedVersions.contains(v.version)) {
                    selectedVersions.add(v.version);
                }else if(!select) {
                    selectedVersions.remove(v.version);
                }
            }
        });
        // load data
        DebugRecordManager.getInstance().getVersionRecords(new Callback<List<VersionRecord>>() {
            @Override
            public void onResult(final List<VersionRecord> versions) {
                // Without an owner activity there is no way to reach the UI thread, so the result
                // is dropped.
                if (getOwnerActivity() == null) {
                    return;
                }
                getOwnerActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter == null) {
                            return;
                        }
                        adapter.setData(versions);
                    }
                });
            }
        });
    }

    /**
     * Can be set before or after the dialog is shown, since it is read only when OK is pressed.
     */
    public void setListener(VersionSelectListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.dialog_version_filter);
        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
