/*
 * Checks the tutorial list screen and the tutorial popup against a mock CDN. The CDN answers any
 * path under /tutorials/ with fixed bytes and sends everything else to the regular asset
 * dispatcher. The list test goes from home through settings to the tutorials screen, waits for the
 * first visible tutorial's video, and compares the file with VIDEO byte for byte. The popup test
 * builds a TutorialDialog by hand on the home screen and checks its texts and its done callback.
 */
package com.calvinia.muscle.editor.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvinia.muscle.editor.CdnServer;
import com.calvinia.muscle.editor.Flow;
import com.calvinia.muscle.editor.bean.TutorialBean;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.dialog.TutorialDialog;
import com.calvinia.muscle.editor.manager.TutorialManager;
import com.calvinia.muscle.editor.utils.download.DownloadState;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import app.vip.WxPayApi;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    /**
     * The fixed body every tutorial download receives, so a finished file can be compared byte for
     * byte.
     */
    private static final byte[] VIDEO = "tutorial video bytes".getBytes(StandardCharsets.UTF_8);

    private static MockWebServer cdn;

    /** The loopback CDN of the app's assets, plus the tutorial videos it hosts under tutorials/. */
    @BeforeClass
    public static void startCdn() throws Exception {
        cdn = CdnServer.start();
        WxPayApi.baseUrl = cdn.url("/pay/").toString();
        // The CdnServer dispatcher is kept and wrapped: only /tutorials/ paths are answered here,
        // and every other request still goes to it.
        final Dispatcher assets = cdn.getDispatcher();
        cdn.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                if (request.getRequestUrl().encodedPath().startsWith("/tutorials/")) {
                    return new MockResponse().setBody(new Buffer().write(VIDEO));
                }
                return assets.dispatch(request);
            }
        });
    }

    @AfterClass
    public static void stopCdn() throws Exception {
        cdn.shutdown();
    }

    @Test
    public void tutorialsListTheConfigAndFetchTheVideoFromTheCdn() throws Exception {
        MainActivity home = Flow.home();
        Flow.click(home.findViewById(R.id.ivBtnSetting));
        Activity settings = Flow.next(home);
        Flow.click(settings.findViewById(R.id.rlBtnTutorials));
        Activity tutorials = Flow.next(settings);
        RecyclerView list = tutorials.findViewById(R.id.rv_tutorial);
        // The download runs in the background, so the test waits for a SUCCESS state and an
        // existing file, then idles before reading the list.
        TutorialBean first = TutorialManager.getVisibleTutorials().get(0);
        File video = TutorialManager.getTutorialFile(first);
        Flow.await(() -> first.downloadState == DownloadState.SUCCESS && video.isFile());
        Flow.idle(1000);

        // The list must hold two items, and the first row's title must read Body.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Body", ((TextView) list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(com.weltetec.moledetect.R.id.tv_title)).getText().toString());
        assertEquals(DownloadState.SUCCESS, first.downloadState);
        assertArrayEquals(VIDEO, Files.readAllBytes(video.toPath()));
        assertTrue(cdn.getRequestCount() > 0);

        Flow.click(tutorials.findViewById(R.id.ivBtnCancel));
        assertTrue(tutorials.isFinishing());
    }

    @Test
    public void editorTutorialPopupShowsTheTutorialAndDoneCloses() {
        MainActivity screen = Flow.home();
        // The second visible tutorial is expected to be the one titled Face.
        TutorialBean face = TutorialManager.getVisibleTutorials().get(1);
        // One-element array so the listener lambda can record the position; -1 means the listener
        // never ran.
        int[] result = {-1};
        TutorialDialog dialog = new TutorialDialog(screen);
        dialog.setTutorial(face);
        dialog.setListener((d, position) -> result[0] = position);

        dialog.show();
        Flow.idle(300);
        // The face video file must exist before the checks; the wait covers a download still
        // running.
        Flow.await(() -> TutorialManager.getTutorialFile(face).isFile());

        assertEquals("Face", ((TextView) dialog.findView(com.weltetec.moledetect.R.id.tv_title)).getText().toString());
        assertEquals("Retouch the face and skin.", ((TextView) dialog.findView(R.id.tv_tip)).getText().toString());
        assertTrue(TutorialManager.getTutorialFile(face).isFile());

        // Done must report position 0 to the listener and dismiss the dialog.
        Flow.click(dialog.findView(R.id.tv_done));
        assertEquals(0, result[0]);
        assertFalse(dialog.isShowing());
    }
}
