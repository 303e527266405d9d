/*
 * Sends every URL load in this client's WebView to an external ACTION_VIEW activity. It returns
 * true in both paths, so the WebView never loads the page itself, even when no app can open the
 * link.
 */
package app.vbox;

import android.content.Intent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.sentry.android.core.SentryLogcatAdapter;

public final class ExternalLinkWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, webResourceRequest.getUrl());
            webView.getContext().startActivity(intent);
            return true;
        } catch (Exception e) {
            SentryLogcatAdapter.e("MainActivity", "Failed to open new window link in browser", e);
            return true;
        }
    }
}
