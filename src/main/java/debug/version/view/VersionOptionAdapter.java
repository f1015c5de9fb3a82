/*
 * Shows a list of VersionRecord items, each with its label, an active marker and a nested list of
 * its events drawn by an EventOptionAdapter that the row creates once and reuses. Tapping the
 * label or the marker toggles the version through activeEvents, redraws the row and its nested
 * events and tells the listener. Taps on a nested event are passed up together with the version
 * that owns it. Flags are changed on the objects in the list given to setData.
 */
package debug.version.view;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.debug.res.LayoutIds;
import app.debug.res.ViewIds;

import com.prilaren.googleanalysis.debug.bean.VersionEvent;
import com.prilaren.googleanalysis.debug.bean.VersionRecord;

import java.util.List;

/**
 * 版本和事件临时变量操作适配器
 */
public class VersionOptionAdapter extends RecyclerView.Adapter<VersionOptionAdapter.VersionOptionHolder> {

    /**
     * onVersionSelected follows a whole-version toggle; onEventSelected follows a single event
     * toggle inside a version.
     */
    public interface VersionOptionListener {

        void onVersionSelected(VersionRecord version);

        void onEventSelected(VersionRecord version, VersionEvent event);
    }

    private VersionOptionListener listener;

    @Override
    public VersionOptionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(LayoutIds.item_version_option, parent, false);
        return new VersionOptionHolder(itemView);
    }

    @Override
    public void onBindViewHolder(VersionOptionHolder holder, int position) {
        holder.bind(position, versions.get(position));
    }

    public void setListener(VersionOptionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return versions != null ? versions.size() : 0;
    }

    class VersionOptionHolder extends RecyclerView.ViewHolder {
        private TextView versionText;
        private View selectView;
        private RecyclerView eventList;
        private EventOptionAdapter eventAdapter;

        public VersionOptionHolder(View view) {
            super(view);
            versionText = view.findViewById(ViewIds.tv_version);
            selectView = view.findViewById(ViewIds.view_select);
            eventList = view.findViewById(ViewIds.rv_events);
            // 事件列表
            eventAdapter = new EventOptionAdapter();
            eventList.setLayoutManager(new LinearLayoutManager(view.getContext(),
                    RecyclerView.VERTICAL, false));
            ((SimpleItemAnimator) eventList.getItemAnimator()).setSupportsChangeAnimations(false);
            eventList.setAdapter(eventAdapter);
        }

        public void bind(final int position, final VersionRecord version) {
            String text = "old_version".equals(version.version) ?
                    version.version : "v" + version.version;
            versionText.setText(text);
            selectView.setBackgroundColor(Color.parseColor(
                    version.active ? "#06B106" : "#838282"
            ));
            // Passes the version's own event list, so event toggles flip flags on that version's
            // events.
            eventAdapter.setData(version.eventList);

            versionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Label taps reuse the marker's click handler so both run the same toggle.
                    selectView.callOnClick();
                }
            });

            selectView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the opposite of the version's current flag.
                    version.activeEvents(!version.active);
                    notifyItemChanged(position);
                    // The nested list is redrawn in full so its rows reflect the state after the
                    // toggle.
                    eventAdapter.notifyDataSetChanged();
                    if (listener != null) {
                        listener.onVersionSelected(version);
                    }
                }
            });

            // Replaced on every bind so the callback reports the version now shown in this row,
            // not one from an earlier bind.
            eventAdapter.setListener(new EventOptionAdapter.EventSelectListener() {
                @Override
                public void onEventSelected(VersionEvent event) {
                    if (listener != null) {
                        listener.onEventSelected(version, event);
                    }
                }
            });
        }
    }

    //------------------------ Data ----------------------------

    private List<VersionRecord> versions;

    public void setData(List<VersionRecord> list) {
        this.versions = list;
        notifyDataSetChanged();
    }
}
