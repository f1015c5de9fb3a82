/*
 * Shows a checklist of VersionRecord items and keeps which ones are checked in a set owned by the
 * adapter, so check marks survive view recycling and list refreshes. Each row shows the version
 * label, a checkbox and a divider under the last row only. A tap on the row is forwarded to the
 * checkbox, whose change listener updates the set and then reports the version and its new state
 * through the listener given to setListener.
 */
package debug.version.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.debug.res.LayoutIds;
import app.debug.res.ViewIds;

import com.prilaren.googleanalysis.debug.bean.VersionRecord;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 版本筛选适配器
 */
public class VersionFilterAdapter extends RecyclerView.Adapter<VersionFilterAdapter.VersionFilterHolder> {

    public interface VersionCheckListener {
        void onVersionChecked(VersionRecord version, boolean checked);
    }

    private VersionCheckListener listener;

    /**
     * Membership uses VersionRecord equality and hashing; setData does not clear it, so versions
     * in a new list that compare equal to checked ones show as checked.
     */
    private final Set<VersionRecord> checkedVersions = new HashSet<>();

    @Override
    public VersionFilterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(LayoutIds.item_version_filter, parent, false);
        return new VersionFilterHolder(itemView);
    }

    @Override
    public void onBindViewHolder(VersionFilterHolder holder, int position) {
        holder.bind(position, versions.get(position));
    }

    public void setListener(VersionCheckListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return versions != null ? versions.size() : 0;
    }

    /**
     * 是否是最后一个条目
     */
    public boolean isLastItem(int position) {
        // True only for the final index; an empty or null list matches no position.
        return versions != null && versions.size() - 1 == position;
    }

    class VersionFilterHolder extends RecyclerView.ViewHolder {
        private TextView versionText;
        private CheckBox checkBox;
        private View lineBottom;

        public VersionFilterHolder(View view) {
            super(view);
            versionText = view.findViewById(ViewIds.tv_version);
            checkBox = view.findViewById(ViewIds.cb_select);
            lineBottom = view.findViewById(ViewIds.view_line_bottom);
        }

        public void bind(final int position, final VersionRecord version) {
            // The literal "old_version" is shown as is; any other value gets a "v" prefix, so
            // "1.2" shows as "v1.2".
            String text = "old_version".equals(version.version) ?
                    version.version : "v" + version.version;
            versionText.setText(text);
            lineBottom.setVisibility(
                    VersionFilterAdapter.this.isLastItem(position) ? View.VISIBLE : View.GONE
            );
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Routes row taps through the checkbox so both paths run the same change
                    // listener below.
                    checkBox.performClick();
                }
            });
            // The previous listener must be detached before setChecked, or restoring a recycled
            // row's state would fire the old row's listener and add or remove the wrong version.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(checkedVersions.contains(version));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The set is updated before the callback, so the listener already sees the new
                    // selection.
                    if (isChecked) {
                        checkedVersions.add(version);
                    } else {
                        checkedVersions.remove(version);
                    }
                    if (listener != null) {
                        listener.onVersionChecked(version, isChecked);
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
