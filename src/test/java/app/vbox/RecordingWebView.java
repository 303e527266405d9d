package app.vbox;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The WebView's part in the host: keeps every script and URL the app hands to the page, in order. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public static final List<String> scripts = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        scripts.add("loadUrl " + url);
        super.loadUrl(url);
    }
}
