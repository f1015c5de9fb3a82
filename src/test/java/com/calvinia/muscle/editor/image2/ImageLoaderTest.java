/*
 * Loads a CDN picture through ImageLoader into an ImageView on the home screen and checks the HTTP
 * request it sends and the drawable it shows. A Glide RequestListener stores either the exception
 * or the drawable. The test reads the recorded request from the loopback server, then waits for
 * the listener.
 */
package com.calvinia.muscle.editor.image2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.calvinia.muscle.editor.CdnServer;
import com.calvinia.muscle.editor.Flow;
import com.calvinia.muscle.editor.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

    private MockWebServer cdn;

    @Before
    public void startCdn() throws Exception {
        cdn = CdnServer.start();
    }

    @After
    public void stopCdn() throws Exception {
        cdn.shutdown();
    }

    @Test
    public void cdnImageIsFetchedWithTheAppUserAgent() throws Exception {
        MainActivity home = Flow.home();
        ImageView view = new ImageView(home);
        ((FrameLayout) home.findViewById(android.R.id.content)).addView(view, new FrameLayout.LayoutParams(100, 100));
        AtomicReference<Object> outcome = new AtomicReference<>();
        String path = "/banner/banner_aimuscle.png";

        ImageLoader.ofUrl(cdn.url(path).toString()).withListener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirst) {
                outcome.set(e);
                // Returning false in both callbacks lets Glide go on and put the result on the
                // view, which the last assertion relies on.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource source,
                                           boolean isFirst) {
                outcome.set(resource);
                return false;
            }
        }).into(view);

        RecordedRequest request = cdn.takeRequest(5, TimeUnit.SECONDS);
        // The home screen may fetch other CDN files as well, so requests are drained until the
        // banner path shows up; a five-second timeout without it yields null and fails the
        // assertion below.
        while (request != null && !path.equals(request.getPath())) {
            request = cdn.takeRequest(5, TimeUnit.SECONDS);
        }
        assertNotNull(request);
        String agent = request.getHeader("User-Agent");
        // The agent must be 32 lowercase hexadecimal characters, then a space and the fixed
        // product token.
        assertTrue(agent, agent.matches("[0-9a-f]{32} Xiaochaihu/1\\.0\\.20201228"));
        Flow.await(() -> outcome.get() != null);
        assertTrue(String.valueOf(outcome.get()), outcome.get() instanceof Drawable);
        // The drawable the listener received must be the one now set on the view.
        assertEquals(outcome.get(), view.getDrawable());
    }
}
