/*
 * Base view holder for chat message rows. Subclasses call resetWithData first, so the shared
 * message field is set and the time label is hidden before they fill their own views.
 */
package com.prilaren.feedback.message.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prilaren.feedback.message.Message;

import app.debug.res.ViewIds;

public abstract class MessageHolder extends RecyclerView.ViewHolder {

    protected Message message;

    private TextView timeLabel;


    public MessageHolder(View itemView) {
        super(itemView);

        timeLabel = itemView.findViewById(ViewIds.time_label);
    }

    public void resetWithData(Message message) {
        this.message = message;
        // findViewById returns null for layouts without a time label, hence the check.
        if (timeLabel != null) {
            timeLabel.setVisibility(View.GONE);
        }
    }
}
