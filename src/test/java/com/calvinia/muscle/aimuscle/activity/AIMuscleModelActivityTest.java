/*
 * Reaches the AI muscle type page the way a user does, by tapping the home screen's auto-paging
 * banner, and checks what a gender pick leads to. findPager locates the banner's ViewPager2 in
 * home's view tree, and shownPage reports the page at rest under the finger. openFromBanner
 * retries taps across banner pages until one launches AIMuscleModelActivity. A guest picking man
 * gets the WeChat sign-in dialog, which shows a no-WeChat toast when used. A signed-in user with
 * storage permission picking woman goes to the album with an AI muscle destination and a prompt
 * that refers to her. Login state lives in the BillingCache singleton, so tearDown resets it.
 */
package com.calvinia.muscle.aimuscle.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.calvinia.muscle.aimuscle.AiServer;
import com.calvinia.muscle.editor.Flow;
import com.calvinia.muscle.editor.activity.AlbumActivity;
import com.calvinia.muscle.editor.activity.MainActivity;
import com.calvinia.muscle.editor.bean.EditIntent;
import com.calvinia.muscle.editor.cn.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.data.AIMuscleAccess;
import app.dialog.WechatLoginTipDialog;
import app.dorratra.BillingCache;

@RunWith(RobolectricTestRunner.class)
public class AIMuscleModelActivityTest {

    private AiServer ai;
    private MainActivity home;

    @Before
    public void setUp() throws Exception {
        ai = AiServer.start();
        home = Flow.home();
    }

    @After
    public void tearDown() throws Exception {
        // BillingCache is a process-wide singleton and the woman test sets login to true, so it is
        // cleared here before the next test.
        BillingCache.getInstance().setLogin(false);
        ai.shutdown();
    }

    /**
     * Depth-first search that returns the first ViewPager2 met in child order, the view itself
     * included, or null when the tree has none.
     */
    private static ViewPager2 findPager(View view) {
        if (view instanceof ViewPager2) {
            return (ViewPager2) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ViewPager2 pager = findPager(((ViewGroup) view).getChildAt(i));
                if (pager != null) {
                    return pager;
                }
            }
        }
        return null;
    }

    /** The banner page at rest in the pager's window, the one a finger taps; null while the banner moves. */
    private static View shownPage(ViewPager2 pager, RecyclerView list) {
        if (pager.isFakeDragging() || list.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
            return null;
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            // A left edge of 0 means the page sits flush with the list's start, so it is the page
            // filling the pager's window rather than a neighbour.
            if (list.getChildAt(i).getLeft() == 0) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Pages the home banner along until its tap opens the AI muscle page (menuId 49). */
    private Activity openFromBanner() {
        // The banner pager is somewhere inside displayView, not the view itself, so the tree is
        // searched.
        ViewPager2 pager = findPager(home.findViewById(R.id.displayView));
        // ViewPager2 holds its pages in a RecyclerView as its first child; that list's scroll
        // state and children show which page is at rest.
        RecyclerView list = (RecyclerView) pager.getChildAt(0);
        // The banner fills from data loaded after home opens, so tapping before it has any pages
        // would find nothing.
        Flow.await(() -> list.getAdapter().getItemCount() > 0);
        // At most six taps, each on a different banner page, before giving up with the error
        // below.
        for (int i = 0; i < 6; i++) {
            // past the banner tap's throttle, which an earlier tap in this process may have started
            AiServer.pastThrottle();
            // the banner pages itself along every 2.8 s: a user taps the next page once it has moved in
            for (int w = 0; w < 40 && !pager.isFakeDragging(); w++) {
                Flow.idle(100);
            }
            // Another 4 s at most for that move to settle, until shownPage finds a page at rest.
            for (int w = 0; w < 40 && shownPage(pager, list) == null; w++) {
                Flow.idle(100);
            }
            View page = shownPage(pager, list);
            if (page == null) {
                throw new AssertionError("no banner page shown");
            }
            try {
                Flow.click(page);
            } catch (AssertionError movedOn) {
                // the banner moved on under the finger: the user taps again
                continue;
            }
            // peek leaves the intent queued so Flow.next below can still take it as the opened
            // activity.
            Intent next = shadowOf(home).peekNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(AIMuscleModelActivity.class.getName())) {
                return Flow.next(home);
            }
            // Drops whatever a non-matching banner launched, so the next attempt's peek sees only
            // its own tap.
            shadowOf(home).clearNextStartedActivities();
        }
        throw new AssertionError("no banner opens the AI muscle page");
    }

    @Test
    public void bannerOpensTypePageWhichAsksAGuestToSignInWithWechatFirst() {
        Activity model = openFromBanner();
        assertTrue(model instanceof AIMuscleModelActivity);

        // A guest picks man; the page must show a dialog instead of moving on.
        Flow.click(model.findViewById(R.id.clMan));

        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip instanceof WechatLoginTipDialog);
        assertTrue(tip.isShowing());
        assertEquals("请先登录", ((TextView) tip.findViewById(R.id.tv_title)).getText().toString());
        // No activity starts while the sign-in tip is up.
        assertNull(shadowOf(model).getNextStartedActivity());

        AiServer.pastThrottle();
        Flow.click(tip.findViewById(R.id.btn_wxlogin));
        // With no WeChat app on the test device, the WeChat login button only shows the
        // cn_no_wxapp toast.
        assertEquals(model.getString(R.string.cn_no_wxapp), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signedInUserPicksWomanAndReachesTheAlbum() {
        // Signed in, and with storage already granted, picking a gender goes straight to the album
        // with no permission prompt.
        BillingCache.getInstance().setLogin(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity model = openFromBanner();

        Flow.click(model.findViewById(R.id.clWomen));

        Intent album = shadowOf(model).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
        EditIntent edit = album.getParcelableExtra("editIntent");
        // The album is told that a picked photo is headed for AI muscle.
        assertEquals(EditIntent.TO_AI_MUSCLE, edit.destination);
        // Picking woman leaves a prompt in the shared config that contains her.
        assertTrue(AIMuscleAccess.getConfigParams().prompt.contains("her"));
    }
}
