/*
 * Chrome client for MainActivity's WebView. It drops console messages and gives popup windows a
 * detached WebView that forwards their URL to an external app. JS alerts and prompts are handled
 * on the UI thread through posted runnables. Fullscreen custom views are added over the decor view
 * with immersive flags; onShowCustomView saves the previous system UI flags, and onHideCustomView
 * restores them. customView, customViewCallback and systemUiVisibility are shared by those two
 * methods, so only one custom view is shown at a time.
 */
package app.vbox;

import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.emoji2.text.AppRunnable;

import io.sentry.android.core.SentryLogcatAdapter;

public final class MainChromeClient extends WebChromeClient {
    public final MainActivity activity;
    public View customView;
    public CustomViewCallback customViewCallback;
    public int systemUiVisibility;

    public MainChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Returning true marks every console message as handled, so none are passed on.
        return true;
    }

    @Override
    public boolean onCreateWindow(final WebView webView, boolean isDialog, boolean isUserGesture, Message message) {
        // The popup WebView is never added to a layout; it exists only so its client can pass its
        // first URL on.
        WebView popupView = new WebView(webView.getContext());
        popupView.setWebViewClient(new ExternalLinkWebViewClient());
        ((WebView.WebViewTransport) message.obj).setWebView(popupView);
        message.sendToTarget();
        return true;
    }

    @Override
    public void onHideCustomView() {
        SentryLogcatAdapter.d("MainActivity", "onHideCustomView");
        FrameLayout frameLayout = (FrameLayout) this.activity.getWindow().getDecorView();
        frameLayout.removeView(this.customView);
        this.customView = null;
        frameLayout.setSystemUiVisibility(this.systemUiVisibility);
        // The callback can be null when no view was shown, so it is checked before use.
        if (this.customViewCallback != null) {
            this.customViewCallback.onCustomViewHidden();
        }
        this.customViewCallback = null;
    }

    @Override
    public boolean onJsAlert(WebView webView, String url, String message, JsResult result) {
        // Returning true tells the WebView this client answers the result itself; the page stays
        // blocked until the result is confirmed or cancelled.
        this.activity.runOnUiThread(new AppRunnable(this, result, message, 8));
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView webView, String url, String message, String defaultValue, JsPromptResult result) {
        // The input field is built here, prefilled with the page's default value, and handed to
        // the runnable with the prompt result.
        EditText editText = new EditText(this.activity);
        editText.setSingleLine();
        if (defaultValue != null) {
            editText.setText(defaultValue);
        }
        this.activity.runOnUiThread(new io.sentry.android.replay.JobRunnable(this, result, message, editText, 3));
        return true;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback customViewCallback) {
        SentryLogcatAdapter.d("MainActivity", "onShowCustomView");
        // A second custom view is refused at once through its own callback while one is still
        // showing.
        if (this.customView != null) {
            customViewCallback.onCustomViewHidden();
            return;
        }
        this.customView = view;
        this.customViewCallback = customViewCallback;
        FrameLayout frameLayout = (FrameLayout) this.activity.getWindow().getDecorView();
        // These flags are saved so that onHideCustomView can put back the exact prior state.
        this.systemUiVisibility = frameLayout.getSystemUiVisibility();
        // MATCH_PARENT in both directions, so the view covers the whole decor view.
        frameLayout.addView(this.customView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Hides the status and navigation bars while keeping the layout stable for the fullscreen
        // view.
        frameLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }
}
