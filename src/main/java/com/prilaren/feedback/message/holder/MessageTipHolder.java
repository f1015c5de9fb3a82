/*
 * Binds a tip message by running the base reset and showing the message's content as plain text in
 * its single text view.
 */
package com.prilaren.feedback.message.holder;

import android.view.View;
import android.widget.TextView;

import com.prilaren.feedback.message.Message;

import app.debug.res.ViewIds;

public class MessageTipHolder extends MessageHolder {

    private TextView tv;

    public MessageTipHolder(View itemView) {
        super(itemView);
        tv = itemView.findViewById(ViewIds.text_view);
    }

    @Override
    public void resetWithData(Message message) {
        super.resetWithData(message);
        tv.setText(message.getContent());
    }
}
