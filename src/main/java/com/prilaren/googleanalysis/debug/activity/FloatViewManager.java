/*
 * Keeps one floating overlay window on top of other apps, made of a square "Data" label above a
 * status text line. show builds the window from the application context and remembers the calling
 * service. showText updates the status line from any thread, and touches either drag the window
 * or, on a short tap, open the event browse screen. release removes the window and clears the
 * stored instance, so the next getInstance creates a fresh one.
 */
package com.prilaren.googleanalysis.debug.activity;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilaren.utils.AppContext;
import app.debug.res.DrawableIds;

public class FloatViewManager {

    private static FloatViewManager instance;
    private Service service;
    private WindowManager windowManager;
    private LinearLayout floatLayout;
    private WindowManager.LayoutParams layoutParams;
    private TextView dataTextView;
    private TextView statusTextView;


    /**
     * Touch state shared between the listener and onDrag: the last pointer position in screen
     * coordinates, the time the finger went down, and whether the gesture counts as a drag.
     */
    private int lastRawX;
    private int lastRawY;
    private long downTime;
    private boolean moved;

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastRawX = (int) event.getRawX();
                    lastRawY = (int) event.getRawY();
                    moved = false;
                    downTime = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_MOVE:
                    onDrag(event);
                    // A gesture counts as a drag by elapsed time, not distance. Once a move
                    // arrives more than 120 ms after the down, releasing no longer opens the
                    // browse screen, while a 100 ms tap with slight movement still opens it.
                    moved = (System.currentTimeMillis() - downTime > 120);
                    break;
                case MotionEvent.ACTION_UP:
                    if (!moved) {
                        openBrowse();
                    }
                    break;
            }
            return false;
        }
    };

    private FloatViewManager(){
    }

    /**
     * Converts dp to pixels with rounding; with no application context it returns the dp value
     * truncated. For example, 70 dp at density 2.0 gives 140.5, which truncates to 140.
     */
    private static int dp2px(float dp) {
        final Context context = AppContext.context;
        if (context == null) {
            return (int) dp;
        }
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    public synchronized static FloatViewManager getInstance(){
        if (instance == null) {
            instance = new FloatViewManager();
        }
        return instance;
    }

    private void openBrowse(){
        if (service == null) {
            return;
        }
        Intent intent = new Intent(service, EventBrowseActivity.class);
        // Starting an activity from a service context requires the new-task flag.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        service.startActivity(intent);
    }

    /**
     * Moves the window by the change since the previous event and stores the new position, so each
     * move applies only its own step rather than the total since the down.
     */
    private void onDrag(MotionEvent event) {
        int rawX = (int) event.getRawX();
        int rawY = (int) event.getRawY();
        int dx = rawX - lastRawX;
        int dy = rawY - lastRawY;
        lastRawX = rawX;
        lastRawY = rawY;
        layoutParams.x += dx;
        layoutParams.y+= dy;
        windowManager.updateViewLayout(floatLayout, layoutParams);
    }

    /**
     * Horizontal padding is twice the vertical, so 2 dp gives 2 dp at the top and bottom and 4 dp
     * at the sides, each converted to pixels.
     */
    private void updatePadding(float v){
        int padding = dp2px(v);
        statusTextView.setPadding(padding * 2, padding, padding * 2, padding);
    }

    public void release(){
        if (windowManager != null && floatLayout != null) {
            windowManager.removeView(floatLayout);
        }
        instance = null;
        service = null;
    }

    /**
     * Posts to the status view, so callers need not be on the UI thread; it does nothing before
     * show has run. Null is shown as empty text, and empty text removes the padding so the line
     * collapses.
     */
    public void showText(final String text){
        if (statusTextView != null) {
            statusTextView.post(new Runnable() {
                @Override
                public void run() {
                    statusTextView.setText(text == null ? "" : text);
                    updatePadding(TextUtils.isEmpty(text) ? 0 : 2);
                }
            });
        }
    }

    /**
     * Returns early when there is no application context. The window type depends on the SDK: the
     * application overlay type from Android O, the older phone type below it. Not focusable lets
     * key input stay with the app underneath.
     */
    public void show(Service service){
        if (AppContext.context == null) {
            return;
        }
        this.service = service;
        windowManager = (WindowManager) AppContext.context.getSystemService(Context.WINDOW_SERVICE);
        Point dm = new Point();
        windowManager.getDefaultDisplay().getSize(dm);
        // init float view
        floatLayout = new LinearLayout(AppContext.context);
        layoutParams = new WindowManager.LayoutParams();
        // param
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }else{
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        layoutParams.x = 0;
        // With centered gravity, x and y are offsets from the screen center; on a 2000 px tall
        // screen the window starts 800 px below center.
        layoutParams.y = (int)(dm.y * 0.4f);

        layoutParams.gravity = Gravity.CENTER;
        floatLayout.setGravity(Gravity.CENTER);
        floatLayout.setOrientation(LinearLayout.VERTICAL);
        windowManager.addView(floatLayout, layoutParams);
        // add view
        dataTextView = new TextView(AppContext.context);
        dataTextView.setText("Data");
        dataTextView.setBackground(AppContext.context.getResources().getDrawable(DrawableIds.shape_event_float_bg));
        dataTextView.setTextColor(Color.BLACK);
        dataTextView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp2px(70), dp2px(70));
        floatLayout.addView(dataTextView, params);

        statusTextView = new TextView(AppContext.context);
        statusTextView.setBackgroundColor(Color.parseColor("#FFEB3B"));
        statusTextView.setTextColor(Color.BLACK);
        statusTextView.setGravity(Gravity.CENTER);
        // Status text wraps at 60% of the screen width.
        statusTextView.setMaxWidth((int) (dm.x * 0.6f));
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        floatLayout.addView(statusTextView, params);

        floatLayout.setOnTouchListener(touchListener);
    }
}
