/*
 * Themed activity that loads the URL from its launching intent's data into a WebView with
 * JavaScript enabled. Links using the mask scheme are not loaded; they are handed to the system as
 * a VIEW intent, and this activity then finishes. A progress view stays visible while loading is
 * below 100 percent.
 */
package com.jalmetor.mask.web;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalmetor.mask.R;
import com.jalmetor.mask.ThemeManager;
import com.jalmetor.mask.activities.ChildActivity;

public class SimpleWebViewActivity extends ChildActivity {

    WebView mWebview;
    View mProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);

        initWebView();

        mProgress = findViewById(R.id.progress);
    }

    private void initWebView() {
        mWebview = findViewById(R.id.webview);
        mWebview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // String overload for older platform versions; it tests a prefix, so any URL
                // starting with mask matches, while the request overload below compares the parsed
                // scheme exactly.
                if (url.startsWith("mask")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    finish();
                    // Returning true stops the WebView from loading the URL itself.
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if ("mask".equals(request.getUrl().getScheme())) {
                    startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
                    finish();
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, request);
                }
            }
        });
        mWebview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Hidden once progress reaches 100 and shown again when a new load reports less.
                mProgress.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });
        mWebview.loadUrl(getIntent().getDataString());
    }

    @Override
    protected int getTheme(String themeName) {
        return ThemeManager.getInstance().getTheme(themeName, true);
    }

    @Override
    protected boolean isThemed() {
        return true;
    }
}
