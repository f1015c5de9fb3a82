/*
 * Shows a list of VersionEvent items, each with its event name, a colored marker for its active
 * flag and a bottom divider shown only on the last row. Tapping a row flips that event's active
 * flag on the object itself, redraws just that row and then passes the event to the listener set
 * through setListener. The list given to setData is kept by reference, so the flipped flag is
 * visible wherever else that list or event object is used.
 */
package debug.version.view;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.debug.res.LayoutIds;
import app.debug.res.ViewIds;

import com.prilaren.googleanalysis.debug.bean.VersionEvent;

import java.util.List;

/**
 * 事件临时变量操作适配器
 */
public class EventOptionAdapter extends RecyclerView.Adapter<EventOptionAdapter.EventOptionHolder> {

    /**
     * Called after the row's active flag has already been flipped, so the event passed in carries
     * its new state.
     */
    public interface EventSelectListener {
        void onEventSelected(VersionEvent event);
    }

    private EventSelectListener listener;

    @Override
    public EventOptionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(LayoutIds.item_event_option, parent, false);
        return new EventOptionHolder(itemView);
    }

    @Override
    public void onBindViewHolder(EventOptionHolder holder, int position) {
        // Only reached after setData with a non-null list, because getItemCount reports 0 while
        // the list is null.
        holder.bind(position, events.get(position));
    }

    public void setListener(EventSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return events != null ? events.size() : 0;
    }

    /**
     * 是否是最后一个条目
     */
    public boolean isLastItem(int position) {
        // True only for the final index; with an empty list size minus one is -1, so no position
        // matches.
        return events != null && events.size() - 1 == position;
    }

    class EventOptionHolder extends RecyclerView.ViewHolder {
        private TextView eventText;
        private View selectView;
        private View lineBottom;

        public EventOptionHolder(View view) {
            super(view);
            eventText = view.findViewById(ViewIds.tv_event);
            selectView = view.findViewById(ViewIds.view_select);
            lineBottom = view.findViewById(ViewIds.view_line_bottom);
        }

        public void bind(final int position, final VersionEvent event) {
            eventText.setText(event.event);
            // Green when the event is active, grey otherwise.
            selectView.setBackgroundColor(Color.parseColor(
                    event.active ? "#06B106" : "#838282"
            ));
            lineBottom.setVisibility(
                    EventOptionAdapter.this.isLastItem(position) ? View.VISIBLE : View.GONE
            );
            // The click listener is replaced on every bind so it captures the current position and
            // event, and a recycled view never acts on the row it showed before.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    event.active = !event.active;
                    // Rebinds only this row so its marker color follows the new flag.
                    notifyItemChanged(position);
                    if (listener != null) {
                        listener.onEventSelected(event);
                    }
                }
            });
        }
    }

//------------------------ Data ----------------------------

    private List<VersionEvent> events;

    public void setData(List<VersionEvent> list) {
        // Keeps the caller's list itself; later changes to it only appear after another notify
        // call.
        this.events = list;
        notifyDataSetChanged();
    }
}
