/*
 * Shows crash logs in a RecyclerView. setData stores the caller's list itself, not a copy, and
 * rebinds every row; onCreateViewHolder inflates one row layout; onBindViewHolder passes each
 * CrashLog to its holder's bind. bind fills in the time, the count, the resolved state, and either
 * the exception or the ANR text, and strikes through resolved entries. A tap on the time, the name
 * or the content area reports the item to the listener. A tap on the checkbox first flips the
 * log's resolved flag in place, then reports it.
 */
package app.crash.ui;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prilaren.crash.bean.AnrLog;
import com.prilaren.crash.bean.CrashLog;
import com.prilaren.crash.bean.ExceptionLog;

import app.debug.res.ViewIds;
import app.debug.res.LayoutIds;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CrashLogAdapter extends RecyclerView.Adapter<CrashLogAdapter.CrashLogViewHolder> {

    /**
     * Both callbacks get the adapter position captured at bind time and the same CrashLog object
     * that sits in the list.
     */
    public interface OnItemActionListener {
        public void onItemClick(int position, CrashLog crashLog);
        public void onResolveToggled(int position, CrashLog crashLog);
    }

    /**
     * Set only by setData and may be null; getItemCount then reports zero rows.
     */
    private List<CrashLog> logs;
    private OnItemActionListener listener;
    /**
     * Formats lastCrashTime as month-day hour:minute, with no year or seconds, in the default time
     * zone.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");

    @Override
    public void onBindViewHolder(CrashLogViewHolder holder, int position) {
        // logs is not null-checked here, because this is only reached when getItemCount returned a
        // positive count, which needs a list to be set.
        holder.bind(position, logs.get(position));
    }

    @Override
    public CrashLogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false because RecyclerView attaches the row itself; parent is still
        // passed so the row gets layout params.
        return new CrashLogViewHolder(inflater.inflate(LayoutIds.item_crash_log, parent, false));
    }

    public void setListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return logs != null ? logs.size() : 0;
    }

    public void setData(List<CrashLog> logs) {
        this.logs = logs;
        // Rebinds every visible row with no diffing, so item animations don't run.
        notifyDataSetChanged();
    }

    /**
     * Non-static so that bind can read the adapter's dateFormat and its current listener.
     */
    class CrashLogViewHolder extends RecyclerView.ViewHolder {

        private TextView timeView;

        private TextView countView;

        private CheckBox resolveCheckBox;

        private TextView exceptionNameView;

        private TextView exceptionTraceView;

        private LinearLayout contentLayout;

        /**
         * Looks the row's views up once per holder, so bind can reuse them each time the holder is
         * recycled for another log.
         */
        public CrashLogViewHolder(View itemView) {
            super(itemView);
            timeView = itemView.findViewById(ViewIds.tv_time);
            countView = itemView.findViewById(ViewIds.tv_count);
            resolveCheckBox = itemView.findViewById(ViewIds.cb_resolve);
            exceptionNameView = itemView.findViewById(ViewIds.tv_exception_name);
            exceptionTraceView = itemView.findViewById(ViewIds.tv_exception_trace);
            contentLayout = itemView.findViewById(ViewIds.ll_exception_content);
        }

        public void bind(int position, CrashLog log) {
            timeView.setText(dateFormat.format(new Date(log.lastCrashTime)));
            countView.setText("" + log.crashCount);
            resolveCheckBox.setChecked(log.resolved);
            // type 0 is an exception log, anything else an ANR log
            if (log.type == 0) {
                // A missing exception or ANR detail is shown as empty text, so a recycled row
                // never keeps the previous item's values.
                exceptionNameView.setText(log.exception != null ? log.exception.exceptionClass : "");
                exceptionTraceView.setText(log.exception != null ? log.exception.getStackTraceContent() : "");
            } else {
                exceptionNameView.setText(log.anr != null ? log.anr.activity : "");
                exceptionTraceView.setText(log.anr != null ? log.anr.getStackTraceContent() : "");
            }
            // The flags are set to strike-through or 0 on every bind, which clears the strike from
            // a recycled row; this also replaces any other paint flags the TextViews had.
            exceptionNameView.setPaintFlags(log.resolved ? Paint.STRIKE_THRU_TEXT_FLAG : 0);
            exceptionTraceView.setPaintFlags(log.resolved ? Paint.STRIKE_THRU_TEXT_FLAG : 0);
            // One listener is shared by three views. It reads listener at click time, so a
            // listener set after binding still receives taps.
            View.OnClickListener onDetailClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(position, log);
                    }
                }
            };
            timeView.setOnClickListener(onDetailClick);
            exceptionNameView.setOnClickListener(onDetailClick);
            contentLayout.setOnClickListener(onDetailClick);

            // A click listener does not fire from setChecked above, so rebinding a row never
            // toggles resolved.
            resolveCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Changes the shared CrashLog directly. The checkbox has already changed its
                    // own checked state, and the strike-through changes only when this row is
                    // bound again.
                    log.resolved = !log.resolved;
                    if (listener != null) {
                        listener.onResolveToggled(position, log);
                    }
                }
            });
        }
    }
}
