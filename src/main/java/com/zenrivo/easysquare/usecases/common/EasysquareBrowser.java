/*
 * Loads the URI from the intent into a full-screen WebView; a missing URI leaves the page blank.
 */
package com.zenrivo.easysquare.usecases.common;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The in-app browser for links into the app's own server (IntentUtils.getInAppBrowserIntent):
 * shows the page of the intent's data and follows its links in place.
 */
public class EasysquareBrowser extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        // With a WebViewClient set, links load in this WebView instead of being handed to another
        // app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        Uri uri = getIntent().getData();
        if (uri != null) {
            webView.loadUrl(uri.toString());
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page history first and closes the activity only when no earlier
        // page is left.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
