/*
 * Builds its label and arrow in code, so it needs no layout file. The whole bar is clickable and
 * forwards taps to an optional CallBack; the host then reports state back through updateFolderName
 * and updateSelectIcon.
 */
package com.prilaren.album.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilaren.album.R;
import com.prilaren.album.bean.MediaFolder;
import com.prilaren.album.util.AlbumPxUtil;

// Top bar of the album: the name of the current folder and an arrow that opens the folder list.
public class SimpleAllMenusView extends LinearLayout {

    public interface CallBack {
        void onClick();
    }

    private final TextView folderNameTv;
    private final ImageView arrowIv;
    private CallBack callBack;

    public SimpleAllMenusView(Context context) {
        this(context, null);
    }

    public SimpleAllMenusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        folderNameTv = new TextView(context);
        // Starts with the localized "all" label until a folder is given.
        folderNameTv.setText(R.string.all);
        addView(folderNameTv);
        arrowIv = new ImageView(context);
        arrowIv.setImageResource(android.R.drawable.arrow_down_float);
        // The arrow is 16 dp square and sits 4 dp to the right of the label.
        int size = AlbumPxUtil.dp2px(context, 16);
        LayoutParams params = new LayoutParams(size, size);
        params.leftMargin = AlbumPxUtil.dp2px(context, 4);
        addView(arrowIv, params);
        // The listener is on the bar itself, so tapping either the label or the arrow counts; with
        // no callback set, taps do nothing.
        setOnClickListener(v -> {
            if (callBack != null) {
                callBack.onClick();
            }
        });
    }

    public void setCallBack(CallBack callBack) {
        this.callBack = callBack;
    }

    public void updateFolderName(MediaFolder folder) {
        // A null folder leaves the current label unchanged.
        if (folder == null) {
            return;
        }
        // Only a folder named "All" with id -1 gets the localized string; any other folder shows
        // its name as is.
        if ("All".equals(folder.getName()) && folder.getId() == -1) {
            folderNameTv.setText(R.string.all);
        } else {
            folderNameTv.setText(folder.getName());
        }
    }

    public void updateSelectIcon(boolean foldersVisible) {
        // 180 degrees flips the down arrow to point up while the folder list is shown.
        arrowIv.setRotation(foldersVisible ? 180 : 0);
    }
}
