/*
 * Tests the consent dialog shown on launch and the agreement page. The first test taps each link
 * in the dialog's text and title through tapLink and checks where each one leads. The dialog must
 * stay open, and UserSettings must still report no agreement. The second test opens
 * PrivacyActivity with type 1. It checks that the WebView loaded the agreement URL on the class's
 * MockWebServer, then fetches that URL with OkHttp to read the page title.
 */
package com.calvinia.muscle.editor.agreement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.calvinia.muscle.editor.CdnServer;
import com.calvinia.muscle.editor.Flow;
import com.calvinia.muscle.editor.UserSettings;
import com.calvinia.muscle.editor.activity.IndividuationActivity;
import com.calvinia.muscle.editor.activity.PrivacyActivity;
import com.calvinia.muscle.editor.cn.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.vip.WxPayApi;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class AgreementHelperTest {

    private static MockWebServer cdn;

    @BeforeClass
    public static void startCdn() throws Exception {
        cdn = CdnServer.start();
        // Set once before any test, so payment requests go to the mock server under /pay/.
        WxPayApi.baseUrl = cdn.url("/pay/").toString();
    }

    @AfterClass
    public static void stopCdn() throws Exception {
        cdn.shutdown();
    }

    /**
     * Finds the first place the words occur and collects the clickable spans over their first
     * character. Exactly one span must be found, and it must cover the words exactly; for words at
     * index 20 of length 7, the span must run from 20 to 27. If the words are missing, indexOf
     * returns −1 and the count check fails with the words as its message. The span's onClick is
     * called directly, with no touch event.
     */
    private static Intent tapLink(Activity splash, TextView text, String words) {
        Spanned spanned = (Spanned) text.getText();
        int at = spanned.toString().indexOf(words);
        ClickableSpan[] links = spanned.getSpans(at, at + 1, ClickableSpan.class);
        assertEquals(words, 1, links.length);
        assertEquals(at, spanned.getSpanStart(links[0]));
        assertEquals(at + words.length(), spanned.getSpanEnd(links[0]));
        links[0].onClick(text);
        // getNextStartedActivity removes the intent it returns, so each tapLink call sees only the
        // activity its own tap started.
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void consentLinksOpenTheDocumentsAndTheSwitchBeforeAnyAgreement() {
        Activity splash = Flow.launch();
        Dialog consent = ShadowDialog.getLatestDialog();
        TextView content = consent.findViewById(R.id.tvTipContent);
        TextView title = consent.findViewById(R.id.tvTips);

        Intent privacy = tapLink(splash, content, splash.getString(R.string.agreement_privacy_name));
        Intent terms = tapLink(splash, content, splash.getString(R.string.agreement_term_name));
        Intent individuation = tapLink(splash, content, splash.getString(R.string.agreement_individuation_name));
        // The title's link is found by a different string resource than the one used in the body
        // text.
        Intent titleTerms = tapLink(splash, title, splash.getString(R.string.term_name));

        assertEquals(PrivacyActivity.class.getName(), privacy.getComponent().getClassName());
        // The −1 default tells a missing extra apart from type 0, the privacy document; both terms
        // links carry type 1.
        assertEquals(0, privacy.getIntExtra("type", -1));
        assertEquals(1, terms.getIntExtra("type", -1));
        assertEquals(1, titleTerms.getIntExtra("type", -1));
        assertEquals(IndividuationActivity.class.getName(), individuation.getComponent().getClassName());
        assertTrue(consent.isShowing());
        // Opening the documents must not count as agreeing.
        assertFalse(UserSettings.isAgreePolicies());
    }

    @Test
    public void policyAndTermsPagesLoadFromTheLoopbackStandIn() throws Exception {
        Flow.launch();
        Intent terms = new Intent(RuntimeEnvironment.getApplication(), PrivacyActivity.class).putExtra("type", 1);

        WebView page = Flow.start(terms).findViewById(R.id.wbView);

        String url = shadowOf(page).getLastLoadedUrl();
        // The page must load from the mock server's agreement path.
        assertEquals(cdn.url("/common/web/agreement.html").toString(), url);
        // A real HTTP fetch of the same URL; try-with-resources closes the response.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertTrue(response.body().string().contains("<title>Terms of use</title>"));
        }
    }
}
