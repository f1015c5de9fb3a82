/*
 * Covers the refund form against a loopback desk. One test checks the validation messages for
 * missing and short details. The other makes a full submission: it picks a reason, fills the
 * fields, attaches three pictures through the system picker, sends one refund order and opens the
 * progress page. Taps go through tap(), which waits out the form's click throttle, and pictures go
 * through pick(), which answers the picker with a freshly written PNG. The test then reads what
 * the desk recorded and checks the progress page, reached from the form and again from the chat's
 * refund entry.
 */
package com.prilaren.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvinia.muscle.editor.FeedbackServer;
import com.calvinia.muscle.editor.Flow;
import com.calvinia.muscle.editor.cn.R;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** The refund form the chat's refund button opens, and the progress page it leads to, against a loopback desk. */
@RunWith(RobolectricTestRunner.class)
public class RefundFormActivityTest {

    /**
     * Its uploads and refunds lists hold what the form sent, and the full-form test reads them
     * under the desk's monitor.
     */
    private FeedbackServer desk;

    @Before
    public void startDesk() throws Exception {
        desk = FeedbackServer.start();
    }

    @After
    public void stopDesk() throws Exception {
        desk.server.shutdown();
    }

    /** The form's own throttle (ClickUtils) counts 500 ms of wall-clock time between taps. */
    private static void tap(View view) throws InterruptedException {
        // Four sleeps of 150 ms make 600 ms, more than the 500 ms the throttle needs, so every tap
        // registers.
        for (int i = 0; i < 4; i++) {
            Thread.sleep(150);
        }
        Flow.click(view);
    }

    private static void fill(Activity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /** Taps a picture's add button and answers the picker with a new PNG {@code width} pixels wide. */
    private static void pick(Activity form, int button, int area, int width) throws Exception {
        ViewGroup pictures = form.findViewById(area);
        int before = pictures.getChildCount();
        tap(form.findViewById(button));
        // The tap must have started an activity for result, and the assertion checks that it is a
        // GET_CONTENT picker.
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The width is part of the file name, so the 40, 50 and 60 pixel picks write three
        // distinct files.
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture" + width + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(width, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Answers the picker as if the user chose the PNG, passing its file URI back to the form.
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // The picture counts as added only once its area grows by one child.
        Flow.await(() -> pictures.getChildCount() == before + 1);
    }

    @Test
    public void emptyDetailsAskToFillInAndShortDetailsAskForTenCharacters() throws Exception {
        Activity form = Flow.start(new Intent(RuntimeEnvironment.getApplication(), RefundFormActivity.class));
        TextView remind = form.findViewById(R.id.tv_remind_details);

        tap(form.findViewById(R.id.tv_submit));
        assertEquals("Please fill in the details", remind.getText().toString());

        // "Too short" has 9 characters, one below the ten the form asks for.
        fill(form, R.id.et_details_content, "Too short");
        tap(form.findViewById(R.id.tv_submit));
        assertEquals("Please describe the problem in at least 10 characters", remind.getText().toString());
    }

    @Test
    public void completeFormUploadsEachPictureOnceSubmitsOneOrderAndShowsTheProgress() throws Exception {
        Flow.home();
        Activity form = Flow.start(new Intent(RuntimeEnvironment.getApplication(), RefundFormActivity.class));
        ViewGroup reasons = form.findViewById(R.id.ll_refund_reason_menu_add);
        // The reason menu fills in asynchronously, and two entries are expected before one is
        // chosen.
        Flow.await(() -> reasons.getChildCount() == 2);
        tap(form.findViewById(R.id.rl_reason_bar));
        // Picks the second reason, whose text then shows in the reason bar.
        tap(reasons.getChildAt(1));
        assertEquals("其他原因", ((TextView) form.findViewById(R.id.tv_refund_reason)).getText().toString());
        fill(form, R.id.et_details_content, "The watermark stayed after I paid");
        fill(form, R.id.et_order_num, "4200001234");
        fill(form, R.id.et_refund_num, "18");
        fill(form, R.id.et_vx_num, "wxid_fan");

        tap(form.findViewById(R.id.tv_submit));
        // All text fields are filled but no pictures are attached, so submit shows the
        // order-details reminder and sends nothing.
        assertEquals(View.VISIBLE, form.findViewById(R.id.tv_remind_order_details).getVisibility());
        assertTrue(desk.refunds.isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pick(form, R.id.cv_details_empty, R.id.ll_order_details_bar, 40);
        pick(form, R.id.cv_details_empty, R.id.ll_order_details_bar, 50);
        pick(form, R.id.cv_evidence_empty, R.id.ll_evi_img_area, 60);
        assertTrue(form.findViewById(R.id.tv_submit).isSelected());

        tap(form.findViewById(R.id.tv_submit));
        // The confirm button appearing marks the end of the submission; only then are the desk's
        // lists checked.
        Flow.await(() -> form.findViewById(R.id.tv_sure) != null);
        // Locks the desk object while reading lists that its server thread fills.
        synchronized (desk) {
            // Three pictures give three uploads, each sent once, and a single submit gives a
            // single refund order.
            assertEquals(3, desk.uploads.size());
            assertEquals(1, desk.refunds.size());
            JsonNode refund = desk.refunds.get(0);
            assertEquals(RuntimeEnvironment.getApplication().getPackageName(), refund.path("appId").asText());
            assertEquals("4200001234", refund.path("wxorderNum").asText());
            assertEquals("其他原因", refund.path("refundReason").asText());
            assertEquals("wxid_fan", refund.path("wxid").asText());
            // The two order-detail pictures land in dealPics and the evidence picture lands in
            // otherPics.
            assertEquals(2, refund.path("dealPics").size());
            assertEquals(1, refund.path("otherPics").size());
        }
        tap(form.findViewById(R.id.tv_sure));

        Activity progress = Flow.next(form);
        RecyclerView list = progress.findViewById(R.id.rv_refund_progress);
        // Waits for the progress list to hold the one order, then lays the list out so its first
        // row exists to be read.
        Flow.await(() -> list.getAdapter().getItemCount() == 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 4000);
        assertEquals("4200001234", ((TextView) list.getChildAt(0).findViewById(R.id.tv_order_num)).getText().toString());
        assertEquals(progress.getString(R.string.text_wait_check_title),
                ((TextView) list.getChildAt(0).findViewById(R.id.tv_check_status)).getText().toString());

        // The chat opened after the submission shows its refund entry, and tapping that entry
        // reaches a progress page listing the same single order.
        Activity chat = Flow.start(new Intent(RuntimeEnvironment.getApplication(), FeedbackActivity.class));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.ll_refund_entry).getVisibility());
        Flow.click(chat.findViewById(R.id.ll_refund_entry));
        RecyclerView again = Flow.next(chat).findViewById(R.id.rv_refund_progress);
        Flow.await(() -> again.getAdapter().getItemCount() == 1);
    }
}
