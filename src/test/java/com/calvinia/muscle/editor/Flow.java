package com.calvinia.muscle.editor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

import com.calvinia.muscle.editor.activity.MainActivity;
import com.calvinia.muscle.editor.activity.PrivacyActivity;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.dialog.SplashDialog;
import com.prilaren.feedback.manager.FeedbackManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import app.cdn.CdnManager;
import app.vip.WxPayApi;

/** Drives the app as a user does: its launcher entry, taps on its own views, the activities it starts. */
public final class Flow {

    private Flow() {
    }

    /** Starts the manifest's MAIN/LAUNCHER activity, with every server address the app uses on loopback stand-ins. */
    public static Activity launch() {
        loopback();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(intent);
    }

    /** From a first start: agrees to the privacy terms, pages through the guide and returns the home screen. */
    public static MainActivity home() {
        Activity splash = launch();
        Dialog consent = ShadowDialog.getLatestDialog();
        // The consent dialog only appears on a first start; a later start skips it.
        if (consent != null && consent.isShowing() && consent.findViewById(R.id.tvActive) != null) {
            click(consent.findViewById(R.id.ivTipsPoint));
            click(consent.findViewById(R.id.tvActive));
        }
        // Only the guide dialog is paged; other shown dialogs are passed over.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof SplashDialog) {
                while (!splash.isFinishing()) {
                    click(dialog.findViewById(R.id.llBtnNext));
                }
            }
        }
        return (MainActivity) next(splash);
    }

    /** Starts the loopback CDN and billing stand-ins unless the test has its own, so nothing leaves the machine. */
    static void loopback() {
        try {
            if (!CdnManager.useTestHost) {
                CdnServer.start();
            }
            if (!isLoopback(WxPayApi.baseUrl)) {
                BillingServer.start();
            }
            if (!isLoopback(FeedbackManager.baseUrl)) {
                FeedbackServer.start();
            }
            PrivacyActivity.webBaseUrl = CdnManager.testBaseUrl + "common/web/";
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isLoopback(String url) {
        return url.startsWith("http://localhost:") || url.startsWith("http://127.");
    }

    /** The activity that {@code from} started last, created and resumed. */
    public static Activity next(Activity from) {
        // Robolectric removes the intent it returns, so each call consumes one started activity.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
        }
        return start(intent);
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            // The intent must name its component; an intent with only an action has none, and this
            // line throws.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Surfaces are announced after setup, once views are laid out and have their real
            // width and height.
            showSurfaces(activity.getWindow().getDecorView());
            idle(300);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** As Android does once a window shows: each SurfaceView's holder callbacks hear of its surface and size. */
    private static void showSurfaces(View view) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
            // Iterates over a copy, since a callback may add or remove callbacks while it runs.
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                showSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Taps a view, past the app's double-tap throttles. */
    public static void click(View view) {
        // Advancing the looper clock passes throttles that read SystemClock; the real 120 ms sleep
        // passes those that read the wall clock.
        idle(600);
        try {
            Thread.sleep(120);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!view.hasOnClickListeners()) {
            throw new AssertionError("view " + view + " has no click listener");
        }
        // as a user scrolls a list or page to bring the view on screen first
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        idle(0);
        // a finger's tap at the view's centre, dispatched to its window; performClick announces the click it made
        final boolean[] clicked = new boolean[1];
        // performClick sends TYPE_VIEW_CLICKED, so wrapping the delegate shows whether the tap
        // reached the click; the old delegate still gets every event and is restored in finally.
        final View.AccessibilityDelegate before = view.getAccessibilityDelegate();
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void sendAccessibilityEvent(View host, int eventType) {
                if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                    clicked[0] = true;
                }
                if (before != null) {
                    before.sendAccessibilityEvent(host, eventType);
                }
            }
        });
        try {
            int[] at = new int[2];
            view.getLocationInWindow(at);
            // Window coordinates of the centre, dispatched to the root so that a view covering
            // this one takes the tap, as on a device.
            float x = at[0] + view.getWidth() / 2f;
            float y = at[1] + view.getHeight() / 2f;
            View root = view.getRootView();
            long down = SystemClock.uptimeMillis();
            MotionEvent event = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0);
            root.dispatchTouchEvent(event);
            event.recycle();
            // The finger lifts 50 ms after touching down, well short of a long press.
            event = MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0);
            root.dispatchTouchEvent(event);
            event.recycle();
            // the click that the tap posts runs now, then what it schedules within 300 ms
            idle(0);
            idle(300);
        } finally {
            view.setAccessibilityDelegate(before);
        }
        if (!clicked[0]) {
            throw new AssertionError("a tap at the centre of " + view + " (" + view.getWidth() + "x"
                    + view.getHeight() + ", shown " + view.isShown() + ") did not reach its click");
        }
    }

    /**
     * Runs the main looper (and its clock) until {@code condition} holds, as work on other threads (render, detection,
     * loopback servers, downloads, the video engine) lands; gives up after 20 s of wall clock, which holds on a loaded
     * machine.
     */
    public static void await(BooleanSupplier condition) {
        // The deadline uses the wall clock, because idle moves the looper clock forward faster
        // than real time.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after 20 s");
            }
            try {
                // The real sleep gives other threads time to post results; each pass then advances
                // the looper 50 ms, and one more pass runs after the condition holds.
                Thread.sleep(30);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            idle(50);
        }
        idle(50);
    }

    /** A touchscreen's event of one finger or more, at {@code xy} (the x and y of each finger, in order). */
    public static MotionEvent fingers(long downTime, int action, float... xy) {
        // Two values per finger, so 4 values give 2 pointers with ids 0 and 1; an odd last value
        // is ignored.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[i * 2];
            coords[i].y = xy[i * 2 + 1];
            coords[i].pressure = 1f;
            coords[i].size = 1f;
        }
        // The caller's down time is kept while the event time is now; for a second finger the
        // caller passes the action with its pointer index.
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count, properties, coords, 0, 0, 1f, 1f,
                0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** Lets the main looper run what is due within {@code ms}. */
    public static void idle(long ms) {
        // The clock moves first so that tasks due within ms are run by idle.
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
