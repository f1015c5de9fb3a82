/*
 * Holds the image view and bubble mask frame of an image message row, whose bind only runs the
 * base reset and stores the message.
 */
package com.prilaren.feedback.message.holder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.prilaren.feedback.message.Message;
import com.prilaren.feedback.view.BubbleMaskFrame;

import app.debug.res.ViewIds;

public class MessageImageHolder extends MessageHolder {

    private ImageView contentImageView;
    private BubbleMaskFrame maskFrame;

    private double ratio;
    private String url;
    private String bigUrl;

    public MessageImageHolder(View itemView) {
        super(itemView);
        this.contentImageView = itemView.findViewById(ViewIds.chat_item_image);
        this.maskFrame = itemView.findViewById(ViewIds.chat_item_bubble_frame);

        // The click handler is attached once here, so rebinding the holder does not replace it.
        this.contentImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }


    /**
     * Hands the stored ratio to the mask frame, then copies the frame's width and height fields
     * into the image's layout params, so the image takes the frame's size. The ratio field must be
     * assigned before this runs, or the frame receives 0.0.
     */
    private void setMaskSize() {
        maskFrame.setRatio(ratio);

        ViewGroup.LayoutParams params = contentImageView.getLayoutParams();
        params.width = maskFrame.width;
        params.height = maskFrame.height;
        contentImageView.setLayoutParams(params);
    }

    @Override
    public void resetWithData(Message message) {
        super.resetWithData(message);
    }
}
