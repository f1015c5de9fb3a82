/*
 * Binds a yes/no prompt message: after the base reset, each bind attaches click handlers to the
 * two buttons, which forward true or false to the registered listener. The listener is read at
 * click time, so it may be set before or after binding, and with none set taps do nothing.
 */
package com.prilaren.feedback.message.holder;

import android.view.View;
import android.widget.TextView;

import com.prilaren.feedback.message.Message;

import app.debug.res.ViewIds;

public class MessageAskHolder extends MessageHolder {

    private AskClickListener listener;

    private TextView yesBtn, noBtn;

    public MessageAskHolder(View itemView) {
        super(itemView);
        yesBtn = itemView.findViewById(ViewIds.tv_yes);
        noBtn  = itemView.findViewById(ViewIds.tv_no);
    }

    @Override
    public void resetWithData(Message message) {
        super.resetWithData(message);
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onClick(true);
                }
            }
        });
        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onClick(false);
                }
            }
        });
    }

    /**
     * Replaces any earlier listener; bound buttons pick up the new one on their next tap.
     */
    public void setAskListenr(AskClickListener listenr) {
        this.listener = listenr;
    }

    /**
     * Receives true from the yes button and false from the no button.
     */
    public interface AskClickListener {
        void onClick(boolean isOk);
    }
}
