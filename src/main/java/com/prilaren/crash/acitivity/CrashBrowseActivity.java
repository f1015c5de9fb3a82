/*
 * Screen that lists recorded crash logs in four tabs and shows one log's text in a dialog.
 * selectedTab drives loadLogs, which recolours the tabs and asks CrashRecorder for the matching
 * logs; the answer is posted to the UI thread before it reaches the adapter. Toggling an item's
 * resolved state flushes the recorder and reloads the current tab.
 */
package com.prilaren.crash.acitivity;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prilaren.crash.bean.CrashLog;

import java.util.List;

import app.crash.Callback;
import app.crash.CrashRecorder;
import app.crash.ui.CrashLogAdapter;
import app.debug.res.LayoutIds;
import app.debug.res.ViewIds;

public class CrashBrowseActivity extends AppCompatActivity {

    private CrashLogAdapter adapter;
    private TextView[] tabs;
    /**
     * Index into tabs, 0 to 3; starts at 0, so the first tab loads on open.
     */
    private int selectedTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_crash_browse);
        findViewById(ViewIds.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        RecyclerView list = findViewById(ViewIds.rv_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CrashLogAdapter();
        list.setAdapter(adapter);
        adapter.setListener(new CrashLogAdapter.OnItemActionListener() {
            @Override
            public void onItemClick(int position, CrashLog crashLog) {
                showLog(crashLog);
            }

            @Override
            public void onResolveToggled(int position, CrashLog crashLog) {
                // The list is rebuilt from a fresh query rather than updated in place.
                CrashRecorder.getInstance().flush();
                loadLogs();
            }
        });
        // Order matters: each view's index is its tab number, and loadLogs derives both query
        // flags from it.
        tabs = new TextView[]{findViewById(ViewIds.tv_unresolved), findViewById(ViewIds.tv_resolved),
                findViewById(ViewIds.tv_anr_unresolved), findViewById(ViewIds.tv_anr_resolved)};
        for (int i = 0; i < tabs.length; i++) {
            final int index = i;
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedTab = index;
                    loadLogs();
                }
            });
        }
        loadLogs();
    }

    private void loadLogs() {
        for (int i = 0; i < tabs.length; i++) {
            // The selected tab gets the first colour, all others the second.
            tabs[i].setTextColor(i == selectedTab ? Color.parseColor("#06B106") : Color.parseColor("#838282"));
        }
        CrashRecorder.getInstance().queryLogs(new Callback<List<CrashLog>>() {
            @Override
            public void onResult(final List<CrashLog> value) {
                // The result may arrive off the main thread, so the adapter is updated on the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setData(value);
                    }
                });
            }
        }, selectedTab % 2 == 1, selectedTab < 2);
    }

    private void showLog(CrashLog crashLog) {
        View view = getLayoutInflater().inflate(LayoutIds.dialog_crash_log, null);
        TextView text = view.findViewById(ViewIds.tv_crash_log);
        // Type 0 with an exception shows the class and trace, message first if any; otherwise any
        // ANR shows its activity and trace; with neither, the text is left unset.
        if (crashLog.type == 0 && crashLog.exception != null) {
            text.setText(crashLog.exception.exceptionClass + "\n" + crashLog.exception.getStackTraceContent());
        } else if (crashLog.anr != null) {
            text.setText(crashLog.anr.activity + "\n" + crashLog.anr.getStackTraceContent());
        }
        // A single OK button dismisses the dialog; no reference to it is kept.
        new AlertDialog.Builder(this).setView(view).setPositiveButton(android.R.string.ok, null).show();
    }
}
