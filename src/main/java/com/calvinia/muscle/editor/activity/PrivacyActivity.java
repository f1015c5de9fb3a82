/*
 * Shows either the privacy policy or the terms of use in a WebView. A "type" extra of 0 (also the
 * default) picks the privacy title and page, and any other value picks the agreement page; the
 * page is loaded from webBaseUrl with JavaScript on.
 */
package com.calvinia.muscle.editor.activity;

import android.os.Bundle;
import android.webkit.WebViewClient;

import com.calvinia.muscle.editor.binding.ActivityPrivacyBinding;
import com.calvinia.muscle.editor.cn.R;

public class PrivacyActivity extends RedirectActivity {

    /**
     * The page name is appended directly, so the base must end with a slash.
     */
    public static String webBaseUrl = "https://res.example/common/web/";

    private ActivityPrivacyBinding binding;

    private void initView() {
        int type = getIntent().getIntExtra("type", 0);
        binding.tvTitle.setText(type == 0 ? R.string.privacy_policy : R.string.terms_of_use);
        String url = webBaseUrl + (type == 0 ? "privacy.html" : "agreement.html");
        binding.wbView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to a browser.
        binding.wbView.setWebViewClient(new WebViewClient());
        binding.wbView.loadUrl(url);
        binding.ivBack.setOnClickListener(v -> onBackPressed());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityPrivacyBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        binding.wbView.destroy();
    }
}
