/*
 * Fetches one video's thumbnail off the main thread and sets it on an ImageView when ready. The
 * constructor captures the view weakly and takes its content resolver, so the background step
 * never touches the view. Call setTopCrop before executing the task, because doInBackground reads
 * the flag. The result is dropped when the view is gone, the load gave nothing or the task was
 * cancelled.
 */
package com.prilaren.album.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Size;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

// Loads the MediaStore thumbnail of one video into an ImageView.
public class VideoThumbnailTask extends AsyncTask<Void, Void, Bitmap> {

    /**
     * Weak so a pending task does not keep a recycled or destroyed view alive.
     */
    private final WeakReference<ImageView> imageViewRef;
    private final ContentResolver resolver;
    private final int mediaId;
    private boolean topCrop;

    public VideoThumbnailTask(ImageView imageView, int mediaId) {
        this.imageViewRef = new WeakReference<>(imageView);
        this.resolver = imageView.getContext().getContentResolver();
        this.mediaId = mediaId;
    }

    public void setTopCrop(boolean topCrop) {
        this.topCrop = topCrop;
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
        Bitmap bitmap = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android Q on, the content URI for the id is asked for a thumbnail near 512
                // by 384; older versions use the MINI_KIND lookup by id.
                bitmap = resolver.loadThumbnail(
                        ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaId),
                        new Size(512, 384), null);
            } else {
                bitmap = MediaStore.Video.Thumbnails.getThumbnail(resolver, mediaId,
                        MediaStore.Video.Thumbnails.MINI_KIND, null);
            }
        } catch (Exception e) {
            // Any failure leaves bitmap null, which onPostExecute ignores.
            e.printStackTrace();
        }
        if (bitmap != null && topCrop && bitmap.getHeight() > bitmap.getWidth()) {
            // Portrait frames are cut to a square from the top edge: 384 by 512 becomes 384 by
            // 384, keeping rows 0 to 383.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getWidth());
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        ImageView imageView = imageViewRef.get();
        if (imageView != null && bitmap != null && !isCancelled()) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
