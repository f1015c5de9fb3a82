/*
 * Runs HttpHelper.request() and DownloadHelper against a local MockWebServer that
 * CdnServer.start() starts once for the class and shuts down after all tests. request() turns the
 * callback into a queue, and each test polls it with a five-second limit to get either a parsed
 * VersionBean or an ApiError. Downloads are judged by their final state and by which files are
 * left in the app's cache directory.
 */
package com.calvinia.muscle.editor.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvinia.muscle.editor.CdnServer;
import com.calvinia.muscle.editor.bean.VersionBean;
import com.calvinia.muscle.editor.net.error.ApiError;
import com.calvinia.muscle.editor.net.error.ErrorConstants;
import com.calvinia.muscle.editor.utils.download.DownloadHelper;
import com.calvinia.muscle.editor.utils.download.DownloadState;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {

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
     * Each call gets its own queue, so the answers to separate requests cannot mix; the callback
     * adds either the error or the parsed bean.
     */
    private static BlockingQueue<Object> request(String path) {
        BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
        HttpHelper.request(cdn.url(path).toString(), VersionBean.class, new HttpHelper.ResultCallback<VersionBean>() {
            @Override
            public void onError(ApiError error) {
                answers.add(error);
            }

            @Override
            public void onSuccess(VersionBean data) {
                answers.add(data);
            }
        });
        return answers;
    }

    @Test
    public void requestParsesTheJsonAndReportsAMissingOrBrokenAnswerAsServerError() throws Exception {
        // poll() gives null if no answer arrives within five seconds, and the assertions below
        // then fail.
        Object config = request("/config/version_config.json").poll(5, TimeUnit.SECONDS);
        Object missing = request("/config/none.json").poll(5, TimeUnit.SECONDS);
        // A font file cannot be parsed as a VersionBean. Like the path the server does not have,
        // it is expected to come back as serverError.
        Object broken = request("/font/Poppins-Bold.ttf").poll(5, TimeUnit.SECONDS);

        assertTrue(((VersionBean) config).showRateUs);
        assertEquals(ErrorConstants.serverError.getCode(), ((ApiError) missing).getCode());
        assertEquals(ErrorConstants.serverError.getCode(), ((ApiError) broken).getCode());
    }

    @Test
    public void downloadKeepsTheFileOnlyWhenTheServerHasIt() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File got = new File(dir, "filter_config.json");
        File lost = new File(dir, "none.json");
        BlockingQueue<DownloadState> states = new LinkedBlockingQueue<>();
        // ING progress updates are dropped, so the queue receives only the final state of each
        // download.
        DownloadHelper.DownloadListener listener = (tag, current, total, state) -> {
            if (state != DownloadState.ING) {
                states.add(state);
            }
        };

        // The second download starts only after the first one's final state has been taken, so the
        // two states arrive in order.
        DownloadHelper.getInstance().download("", cdn.url("/config/filter_config.json").toString(), got, listener);
        assertEquals(DownloadState.SUCCESS, states.poll(5, TimeUnit.SECONDS));
        DownloadHelper.getInstance().download("", cdn.url("/config/none.json").toString(), lost, listener);
        assertEquals(DownloadState.FAIL, states.poll(5, TimeUnit.SECONDS));

        // The downloaded bytes must equal the asset at this source path, which is read relative to
        // the working directory.
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/config/filter_config.json").toPath()),
                Files.readAllBytes(got.toPath()));
        assertFalse(lost.exists());
        // A failed download is expected to leave neither the target file nor a file with "temp"
        // appended to its name.
        assertFalse(new File(dir, "none.jsontemp").exists());
    }
}
