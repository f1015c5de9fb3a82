/*
 * Robolectric tests for the home screen's banner pager, MainDisplayView, opened through
 * MainActivity with the banner config served by a MockWebServer started once for the class.
 * homeBanner records the names of selected and clicked banners. The pager is the display's first
 * child, and its visible page comes from the ViewPager2's inner RecyclerView. The tests let time
 * pass to check auto-scroll timing, wraparound over the three banners and the pause after a touch.
 */
package com.calvinia.muscle.editor.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.calvinia.muscle.editor.CdnServer;
import com.calvinia.muscle.editor.Flow;
import com.calvinia.muscle.editor.activity.MainActivity;
import com.calvinia.muscle.editor.bean.BannerConfig;
import com.calvinia.muscle.editor.cn.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class MainDisplayViewTest {

    /**
     * Shared by all tests in the class; started before the first and shut down after the last.
     */
    private static MockWebServer cdn;

    @BeforeClass
    public static void startCdn() throws Exception {
        cdn = CdnServer.start();
    }

    @AfterClass
    public static void stopCdn() throws Exception {
        cdn.shutdown();
    }

    /**
     * Names from onBannerSelected, in order.
     */
    private final List<String> selected = new ArrayList<>();
    private final List<String> clicked = new ArrayList<>();

    private MainDisplayView homeBanner() {
        MainActivity home = Flow.home();
        MainDisplayView display = home.findViewById(R.id.displayView);
        display.setPagerListener(new MainDisplayView.PagerListener() {
            @Override
            public void onBannerClicked(BannerConfig.BannerBean bean) {
                clicked.add(bean.name);
            }

            @Override
            public void onBannerSelected(int position, BannerConfig.BannerBean bean) {
                selected.add(bean.name);
            }
        });
        return display;
    }

    private static ViewPager2 pager(MainDisplayView display) {
        return (ViewPager2) display.getChildAt(0);
    }

    private static View pageView(ViewPager2 pager) {
        RecyclerView list = (RecyclerView) pager.getChildAt(0);
        // ViewPager2 keeps its pages in a RecyclerView at child 0, and the holder at the current
        // item gives the page on screen.
        return list.findViewHolderForAdapterPosition(pager.getCurrentItem()).itemView;
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void bannersFromTheConfigPageOnByThemselvesWrapAroundAndReportTaps() {
        MainDisplayView display = homeBanner();
        ViewPager2 pager = pager(display);
        int start = pager.getCurrentItem();
        // The endless pager starts far from position 0, at a multiple of 3, so item % 3 picks the
        // banner and the first page is 'body'.
        assertTrue("the endless pager starts with pages on both sides", start > 1000);
        assertEquals(0, start % 3);
        String[] names = {"body", "face", "aimuscle"};
        List<String> onScreen = new ArrayList<>();

        // Each round clicks the visible page and then waits 2900 ms; four rounds give four page
        // advances.
        for (int i = 0; i < 4; i++) {
            onScreen.add(names[pager.getCurrentItem() % 3]);
            assertTrue(pageView(pager).performClick());
            Flow.idle(2900);
        }

        assertEquals(start + 4, pager.getCurrentItem());
        // Selection is reported only for each new page, so the list starts at the second banner,
        // and after 'aimuscle' the pages wrap back to 'body'.
        assertEquals(Arrays.asList("face", "aimuscle", "body", "face"), selected);
        assertEquals(Arrays.asList("body", "face", "aimuscle", "body"), onScreen);
        // Each click reports the banner that was on screen at the time.
        assertEquals(onScreen, clicked);
    }

    @Test
    public void aTouchRestartsTheAutoScrollPause() {
        MainDisplayView display = homeBanner();
        ViewPager2 pager = pager(display);
        // Lets part of the auto-scroll pause pass before the touch.
        Flow.idle(1500);
        int start = pager.getCurrentItem();

        // A down and up at the centre restart the pause: 1500 ms had already passed, yet 2700 ms
        // later the page has not moved, and it moves within the next 1000 ms.
        touch(display, MotionEvent.ACTION_DOWN);
        touch(display, MotionEvent.ACTION_UP);
        Flow.idle(2700);
        assertEquals(start, pager.getCurrentItem());

        Flow.idle(1000);
        assertEquals(start + 1, pager.getCurrentItem());
    }
}
