/*
 * One object serves several asynchronous hooks for MainActivity: the splash-screen keep condition,
 * a window-insets listener, the success callback of an app update query, and the delivery of
 * server test results to the web app. The action code passed at construction picks which variant
 * of the update and test-result handling runs. Its only shared state is the activity reference,
 * whose startUrlLoaded flag decides how long the splash stays visible.
 */
package app.vbox;

import android.view.View;

import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import io.sentry.android.core.SentryLogcatAdapter;
import listeners.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callback for MainActivity asynchronous events
 */
public final class ActivityCallback implements SplashScreen.KeepOnScreenCondition, OnApplyWindowInsetsListener, OnSuccessListener {

    public final int action;
    public final MainActivity activity;

    public ActivityCallback(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public boolean shouldKeepOnScreen() {
        // The splash stays up until the start URL has loaded; MainActivityTask action 1 forces
        // that load after a timeout, so the splash cannot hang for good.
        return !activity.startUrlLoaded;
    }

    @Override
    public void onSuccess(Object result) {
        // The success result must be an AppUpdateInfo; any other object throws ClassCastException
        // here.
        AppUpdateInfo updateInfo = (AppUpdateInfo) result;
        switch (action) {
            case 4:
                if (updateInfo.updateAvailability == 2) {
                    byte mask = 0 | 1 | 2;
                    if (mask == 3) {
                        // The update flow needs the update intent, so an availability of 2 without
                        // one starts nothing.
                        if (updateInfo.intent != null) {
                            activity.startPlayStoreUpdate(updateInfo);
                        }
                    } else {
                        StringBuilder sb = new StringBuilder();
                        if ((mask & 1) == 0) sb.append(" appUpdateType");
                        if ((mask & 2) == 0) sb.append(" allowAssetPackDeletion");
                        throw new IllegalStateException("Missing required properties:" + sb.toString());
                    }
                }
                break;
            default:
                // Every action other than 4 starts the update only for availability code 3, and
                // does not check the intent first.
                if (updateInfo.updateAvailability == 3) {
                    activity.startPlayStoreUpdate(updateInfo);
                }
                break;
        }
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        activity.updateNavigationBarInset();
        // The insets are returned unchanged, so they are not consumed and still reach child views.
        return insets;
    }

    /**
     * Both branches send the same message to the web app: type "VPN", action
     * "server_test_results", and the results under "data".
     */
    public void sendServerTestResults(JSONObject allResults) {
        switch (action) {
            case 2:
                try {
                    activity.dispatchToWebApp("WebApp",
                            new JSONObject()
                                    .put("type", "VPN")
                                    .put("action", "server_test_results")
                                    .put("data", allResults));
                } catch (JSONException e) {
                    // With action 2, a JSON failure is only printed to standard error; the default
                    // branch also logs success and failure through the logcat adapter.
                    e.printStackTrace();
                }
                break;
            default:
                try {
                    activity.dispatchToWebApp("WebApp",
                            new JSONObject()
                                    .put("type", "VPN")
                                    .put("action", "server_test_results")
                                    .put("data", allResults));
                    SentryLogcatAdapter.d("MainActivity", "Sent test results to WebView: "
                            + allResults.toString());
                } catch (JSONException e) {
                    SentryLogcatAdapter.e("MainActivity", "Error sending test results", e);
                }
                break;
        }
    }
}
