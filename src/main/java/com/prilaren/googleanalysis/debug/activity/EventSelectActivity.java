/*
 * Lets the user turn event recording on or off, toggle the floating newest-event display, and
 * choose which versions and events are tracked. onCreate closes the screen unless the debug menu
 * trigger is enabled, then looks up the views and wires them. Every query goes through the shared
 * DebugRecordManager asynchronously, and its result is applied to the version adapter on the UI
 * thread. The recording switch drives both the float switch and the overlay service: turning it on
 * sends a stop broadcast and then starts the service, while turning it off only sends the stop.
 * The filter dialog and the keyword search both replace the list with the matching version
 * records.
 */
package com.prilaren.googleanalysis.debug.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prilaren.googleanalysis.debug.bean.VersionEvent;
import com.prilaren.googleanalysis.debug.bean.VersionRecord;
import com.prilaren.googleanalysis.debug.service.FloatViewService;
import com.prilaren.utils.PermissionHelper;
import app.debug.event.core.Callback;
import app.debug.event.core.DebugRecordManager;
import debug.version.view.VersionOptionAdapter;
import app.debug.menu.DebugMenuTrigger;
import app.debug.res.LayoutIds;
import app.debug.res.ViewIds;

import java.util.List;

public class EventSelectActivity extends AppCompatActivity {

    private TextView backView;
    private View debugSwitch;
    private View newestEventSwitch;

    private TextView filterView;
    private EditText keywordEdit;
    private Button searchButton;

    private RecyclerView versionsRecycler;
    private VersionOptionAdapter versionAdapter;
    private VersionFilterDialog filterDialog;


    /**
     * Must run after setContentView, since every lookup reads the inflated layout. Clearing focus
     * drops any initial focus from the keyword field when the screen opens.
     */
    private void findViews(){
        backView = findViewById(ViewIds.tv_back);
        debugSwitch = findViewById(ViewIds.view_debug_switch_state);
        newestEventSwitch = findViewById(ViewIds.view_newest_event_state);
        filterView = findViewById(ViewIds.tv_filter);
        versionsRecycler = findViewById(ViewIds.rv_versions);
        keywordEdit = findViewById(ViewIds.et_keyword);
        searchButton = findViewById(ViewIds.btn_search);
        keywordEdit.clearFocus();
    }

    /**
     * Paints each switch with one color when selected and another when not. It is called after
     * every state change because selection alone does not change the background here.
     */
    private void refreshSwitchColors(){
        debugSwitch.setBackgroundColor(
                debugSwitch.isSelected() ? Color.parseColor("#06B106") : Color.parseColor("#838282")
        );
        newestEventSwitch.setBackgroundColor(
                newestEventSwitch.isSelected() ? Color.parseColor("#06B106") : Color.parseColor("#838282")
        );
    }
    /**
     * Requires findViews to have run first. Both switches take their state from the manager's
     * stored flags before their listeners are attached, and the colors are refreshed once at the
     * end so the first frame matches those flags.
     */
    private void initViews(){
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // debug
        debugSwitch.setSelected(DebugRecordManager.getInstance().isRecording());
        // Without the overlay permission, a click only requests it and changes nothing; the user
        // has to tap again once it is granted.
        debugSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // need permission
                if (!PermissionHelper.hasOverlayPermission(EventSelectActivity.this)) {
                    PermissionHelper.requestPermission(EventSelectActivity.this, Manifest.permission.SYSTEM_ALERT_WINDOW, 0);
                    return;
                }
                //switch
                boolean needOpen = !debugSwitch.isSelected();
                // Turning on activates the first version and turning off deactivates all events.
                // Both finish asynchronously and then only rebind the list items the adapter
                // already holds.
                if (needOpen) {
                    // to activate first
                    DebugRecordManager.getInstance().activateFirstVersion(new Callback() {
                        @Override
                        public void onResult(Object obj) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (versionAdapter != null) {
                                        versionAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                    });
                }else{
                    // to deactivate all
                    DebugRecordManager.getInstance().deactivateAllEvents(new Callback() {
                        @Override
                        public void onResult(Object obj) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (versionAdapter != null) {
                                        versionAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                    });
                }
                // set flag
                DebugRecordManager.getInstance().setRecording(needOpen);
                // The recording flag and the switch are updated at once, before the asynchronous
                // call above reports back.
                debugSwitch.setSelected(needOpen);
                refreshSwitchColors();
                // Keeps the float switch in step with recording: callOnClick runs that switch's
                // listener, which flips and saves the float flag. For example, turning recording
                // on while the float switch is off gives needOpen true and a float state of false,
                // so one click turns the float switch on.
                if (needOpen != newestEventSwitch.isSelected()) {
                    // trigger the newest event clicked
                    newestEventSwitch.callOnClick();
                }
                //set service op
                sendStopBroadcast();
                // The stop broadcast goes out on every toggle. So turning on stops any running
                // overlay service before starting it again, and turning off only stops it.
                if (needOpen) {
                    // start service
                    startFloatService();
                }
            }
        });
        // newest event switch
        newestEventSwitch.setSelected(DebugRecordManager.getInstance().isFloatEnabled());
        // Only flips and saves the float flag; it does not start or stop the overlay service
        // itself.
        newestEventSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean needOpen = !newestEventSwitch.isSelected();
                DebugRecordManager.getInstance().setFloatEnabled(needOpen);
                newestEventSwitch.setSelected(needOpen);
                refreshSwitchColors();
            }
        });
        refreshSwitchColors();
        setupVersionList();
        setupFilter();
    }

    /**
     * Creates the dialog once and reuses it. Both the versions chosen in the dialog and the
     * keyword search replace the adapter's whole data set with the records the manager returns.
     */
    private void setupFilter(){
        if (filterDialog == null) {
            filterDialog = new VersionFilterDialog(this);
        }
        filterDialog.setListener(new VersionFilterDialog.VersionSelectListener() {
            @Override
            public void onVersionsSelected(List<String> versions) {
                DebugRecordManager.getInstance().getVersionRecordsByVersions(versions, new Callback<List<VersionRecord>>() {
                    @Override
                    public void onResult(final List<VersionRecord> versionRecords) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (versionAdapter != null) {
                                    versionAdapter.setData(versionRecords);
                                }
                            }
                        });
                    }
                });
            }
        });
        filterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterDialog.show();
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyword is passed exactly as typed, without trimming.
                String keyword = keywordEdit.getText().toString();
                DebugRecordManager.getInstance().searchEvents(keyword, new Callback<List<VersionRecord>>() {
                    @Override
                    public void onResult(final List<VersionRecord> versionRecords) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (versionAdapter != null) {
                                    versionAdapter.setData(versionRecords);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Builds the version list, routes checkbox changes to the manager, then fills the list with
     * all version records.
     */
    private void setupVersionList(){
        versionAdapter = new VersionOptionAdapter();
        versionsRecycler.setAdapter(versionAdapter);
        versionsRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // turn off item change animations
        ((androidx.recyclerview.widget.SimpleItemAnimator) versionsRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        versionsRecycler.setAdapter(versionAdapter);
        versionAdapter.setListener(new VersionOptionAdapter.VersionOptionListener() {
            @Override
            public void onEventSelected(VersionRecord versionRecord, VersionEvent event) {
                // An event is tracked only when both it and its version are active; any other
                // combination removes it.
                if (versionRecord.active && event.active) {
                    DebugRecordManager.getInstance().addVersionEvent(event);
                }else{
                    DebugRecordManager.getInstance().removeVersionEvent(event);
                }
            }

            @Override
            public void onVersionSelected(VersionRecord versionRecord) {
                // An active version adds only the events that getActiveEvents returns. An inactive
                // version removes every tracked event of that version, matched by its version
                // string.
                if (versionRecord.active) {
                    // to add all
                    DebugRecordManager.getInstance().addVersionEvents(versionRecord.getActiveEvents());
                }else{
                    // to remove all
                    DebugRecordManager.getInstance().removeVersionEventsByVersion(versionRecord.version);
                }
            }
        });
        // fill list
        DebugRecordManager.getInstance().getVersionRecords(new Callback<List<VersionRecord>>() {
            @Override
            public void onResult(final List<VersionRecord> versionRecords) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (versionAdapter == null) {
                            return;
                        }
                        versionAdapter.setData(versionRecords);
                    }
                });
            }
        });
    }

    private void startFloatService(){
        final Intent intent = new Intent(this, FloatViewService.class);
        startService(intent);
    }

    /**
     * Sends the stop request as a boolean extra on the named action. Whatever listens for that
     * action decides what to do with it, so this screen needs no reference to the running service.
     */
    private void sendStopBroadcast(){
        Intent intent = new Intent();
        intent.setAction("action_float_service_op");
        intent.putExtra("stop", true);
        sendBroadcast(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_event_filter);
        // The layout is set first, but when the debug menu trigger is off the screen closes at
        // once and none of the views are wired.
        if (!DebugMenuTrigger.isEnabled()) {
            finish();
            return;
        }

        findViews();
        initViews();
    }

    @Override
    protected void onDestroy() {
        // A visible dialog is dismissed before the activity goes away, because a dialog left
        // showing would outlive the window it is attached to.
        if (filterDialog != null && filterDialog.isShowing()) {
            filterDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Checks the current state of the first requested permission rather than grantResults. If
        // it is still denied, a long toast asks the user to enable the floating window permission
        // by hand, and the system overlay settings screen is opened.
        if (permissions != null && permissions.length > 0
                && androidx.core.content.ContextCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_DENIED) {
            Toast.makeText(this, "悬浮窗权限申请失败，请手动开启", Toast.LENGTH_LONG).show();
            // 打开悬浮窗设置页面
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
        }
    }
}
