/*
 * Shows recorded debug events in a scrolling list, with buttons to go back, to open the event
 * selection screen, and to clear the records. onCreate inflates the layout, wires the views and
 * starts the first asynchronous load through DebugRecordManager, then calls its flush. Each load
 * hands its list to the adapter on the UI thread.
 */
package com.prilaren.googleanalysis.debug.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prilaren.googleanalysis.debug.bean.EventRecord;
import app.debug.event.core.Callback;
import app.debug.event.core.DebugRecordManager;
import debug.version.view.EventRecordAdapter;
import app.debug.res.LayoutIds;
import app.debug.res.ViewIds;

import java.util.List;

public class EventBrowseActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private EventRecordAdapter adapter;

    /**
     * Asks the shared DebugRecordManager for the stored event records. The result is applied on
     * the UI thread because views may only be changed there, and it is skipped if the adapter does
     * not exist yet.
     */
    private void loadEvents(){
        DebugRecordManager.getInstance().getEventRecords(new Callback<List<EventRecord>>() {
            @Override
            public void onResult(final List<EventRecord> records) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter != null) {
                            adapter.setData(records);
                        }
                    }
                });
            }
        });
    }

    private void initViews(){
        findViewById(ViewIds.tv_back)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
        findViewById(ViewIds.tv_setting)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(EventBrowseActivity.this, EventSelectActivity.class);
                        EventBrowseActivity.this.startActivity(intent);
                        // Finishing here replaces this screen with the selection screen instead of
                        // stacking it underneath.
                        EventBrowseActivity.this.finish();
                    }
                });
        adapter = new EventRecordAdapter();
        recyclerView = findViewById(ViewIds.rv_events);
        recyclerView.setLayoutManager(new LinearLayoutManager(EventBrowseActivity.this, RecyclerView.VERTICAL, false));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        // The adapter is attached before this first load, so the callback finds it non-null and
        // shows the result.
        loadEvents();

        // clear
        findViewById(ViewIds.btn_clear)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reloading after the clear makes the list show what the manager now holds
                        // rather than the old records.
                        DebugRecordManager.getInstance().clearEventRecords();
                        loadEvents();
                    }
                });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_event_browse);
        initViews();
        DebugRecordManager.getInstance().flush();
    }
}
