/*
 * Shows a read-only list of EventRecord items, each as its event name and its record time
 * formatted as hours, minutes and seconds. Data arrives only through setData, which swaps the list
 * and redraws every row.
 */
package debug.version.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.debug.res.LayoutIds;
import app.debug.res.ViewIds;

import com.prilaren.googleanalysis.debug.bean.EventRecord;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 事件记录适配器
 */
public class EventRecordAdapter extends RecyclerView.Adapter<EventRecordAdapter.EventRecordHolder> {

    /**
     * 24-hour clock time with a trailing space, in the device's default time zone; the date is
     * dropped, so records from different days can show the same time.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss ");

    @Override
    public EventRecordHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(LayoutIds.item_event_record, parent, false);
        return new EventRecordHolder(itemView);
    }

    @Override
    public void onBindViewHolder(EventRecordHolder holder, int position) {
        holder.bind(position, records.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list, before setData is called, counts as empty.
        return records != null ? records.size() : 0;
    }

    class EventRecordHolder extends RecyclerView.ViewHolder {
        private TextView eventText;
        private TextView timeText;

        public EventRecordHolder(View view) {
            super(view);
            eventText = view.findViewById(ViewIds.tv_event);
            timeText = view.findViewById(ViewIds.tv_time);
        }

        public void bind(final int position, final EventRecord record) {
            eventText.setText(record.event);
            // recordTime is read as epoch milliseconds, as the Date constructor expects, and only
            // its time of day is shown.
            timeText.setText(dateFormat.format(new Date(record.recordTime)));
        }
    }

//------------------------ Data ----------------------------

    private List<EventRecord> records;

    public void setData(List<EventRecord> list) {
        this.records = list;
        // Stores the given list by reference and redraws all rows, since any item may have
        // changed.
        notifyDataSetChanged();
    }
}
