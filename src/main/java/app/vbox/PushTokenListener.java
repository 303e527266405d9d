/*
 * Completes a push token fetch. On success the token is saved under push_token in codebox_prefs;
 * on failure the error is logged and the last saved token is used, or null if none was saved. In
 * both cases the token goes to MainActivity.injectAndroidParams with the owner's activity and this
 * WebView.
 */
package app.vbox;

import android.content.Context;
import android.webkit.WebView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import io.sentry.android.core.SentryLogcatAdapter;

public final class PushTokenListener implements OnCompleteListener {
    public final MainWebViewClient owner;
    public final WebView webView;

    public PushTokenListener(MainWebViewClient owner, WebView webView) {
        this.owner = owner;
        this.webView = webView;
    }

    @Override
    public void onComplete(Task task) {
        MainActivity activity = owner.activity;
        String pushToken;
        if (!task.isSuccessful()) {
            SentryLogcatAdapter.w("MainActivity", "Fetching FCM registration token failed", task.getException());
            pushToken = activity.getSharedPreferences("codebox_prefs", Context.MODE_PRIVATE).getString("push_token", null);
        } else {
            pushToken = (String) task.getResult();
            // apply() writes to disk asynchronously, so the injection below does not wait on
            // storage.
            activity.getSharedPreferences("codebox_prefs", Context.MODE_PRIVATE).edit().putString("push_token", pushToken).apply();
        }
        MainActivity.injectAndroidParams(activity, webView, pushToken);
    }
}
