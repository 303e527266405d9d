/*
 * Performs one background job for MainActivity, chosen by the action code: run JavaScript in the
 * WebView, hand a box code to the web app, show a toast, or check an update endpoint. The update
 * check fetches JSON from the payload URL and compares "apk" and "html" versions against 1.2.0
 * with compareVersions. A newer APK hands control to UpdateTask on the UI thread and skips the
 * HTML check; a newer HTML bundle starts UpdateTask on a new thread.
 */
package app.vbox;

import android.widget.Toast;

import java.util.concurrent.TimeUnit;

import io.sentry.android.core.SentryLogcatAdapter;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Generic background worker for MainActivity tasks, switched by action code.
 */
public final class MainActivityJob implements Runnable {
    /** Selector for the task to perform */
    public final int action;
    /** Reference to the host activity */
    public final MainActivity activity;
    /** Data payload (JS, message, box code, or URL) */
    public final String payload;

    public MainActivityJob(MainActivity activity, String payload, int action) {
        this.action = action;
        this.activity = activity;
        this.payload = payload;
    }

    /** Compares dotted versions part by part as numbers, so 1.10.0 is newer than 1.2.0. */
    static int compareVersions(String a, String b) {
        // Non-digits are stripped from each part and a missing part counts as 0, so "1.2" equals
        // "1.2.0" and "2b" reads as 2.
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i].replaceAll("\\D", "") : "", q = i < y.length ? y[i].replaceAll("\\D", "") : "";
            // A part with too many digits for a long makes parseLong throw NumberFormatException.
            int d = Long.compare(p.isEmpty() ? 0 : Long.parseLong(p), q.isEmpty() ? 0 : Long.parseLong(q));
            if (d != 0) return d;
        }
        // Zero means every part matched numerically, for example "01.2" against "1.2.0".
        return 0;
    }

    @Override
    public void run() {
        switch (action) {
            case 0: // webView.evaluateJavascript(payload, null)
                activity.webView.evaluateJavascript(payload, null);
                break;

            case 1: // webView.evaluateJavascript(payload, null)
                activity.webView.evaluateJavascript(payload, null);
                break;

            case 2: // pass the box code to the web app
                // JSONObject.quote escapes the code as a JSON string, which is also a valid
                // JavaScript string literal, so quotes or backslashes in the payload cannot break
                // the script.
                if (activity.webView != null) {
                    // Quoted as a JavaScript string literal
                    String code = JSONObject.quote(payload);
                    String js = "if(window.app) {" +
                            "    window.app.code = " + code + ";" +
                            "    window.app.getBox(" + code + ");" +
                            " }";
                    activity.webView.evaluateJavascript(js, null);
                }
                break;

            case 3: // toast message display
                // Toast.show must run on a thread with a Looper, so this action is meant to be
                // posted to the UI thread.
                Toast.makeText(activity, payload, Toast.LENGTH_SHORT).show();
                break;

             // Here the payload is the URL of the update manifest; the blocking execute call must
             // stay off the main thread.
             default: // checkForUpdates
                try {
                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    builder.connectTimeout(10L, TimeUnit.SECONDS);
                    builder.readTimeout(10L, TimeUnit.SECONDS);
                    OkHttpClient client = builder.build();

                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(payload);
                    Request request = requestBuilder.build();
                    Response response = client.newCall(request).execute();

                    // A failed response or one without a body is closed and nothing more happens.
                    if (response.isSuccessful() && response.body() != null) {
                        String body = response.body().string();
                        JSONObject json = new JSONObject(body);

                        // 1. Check for APK update (native)
                        if (!activity.isPlayStoreInstall()) {
                            JSONObject apk = json.optJSONObject("apk");
                            if (apk != null) {
                                String version = apk.optString("version");
                                String url = apk.optString("url");

                                // optString returns an empty string for a missing version, which
                                // compares as 0 and so never counts as newer than 1.2.0.
                                if (version != null && compareVersions(version, "1.2.0") > 0) {
                                    SentryLogcatAdapter.d("Update", "New APK version available: " + version);
                                    // The return skips the HTML check, so one manifest triggers at
                                    // most one update.
                                    activity.runOnUiThread(new UpdateTask(activity, version, url, 1));
                                    return;
                                }
                            }
                        }

                        // 2. Check for HTML update (web asset)
                        JSONObject html = json.optJSONObject("html");
                        if (html != null) {
                            String version = html.optString("version");
                            String url = html.optString("url");

                            if (version != null && compareVersions(version, "1.2.0") > 0) {
                                SentryLogcatAdapter.d("Update", "New HTML version available: " + version);
                                // UpdateTask takes a different argument order and action code here
                                // than in the APK branch.
                                new Thread(new UpdateTask(activity, url, version, 2)).start();
                            }
                        }
                    } else {
                        response.close();
                    }
                } catch (Exception e) {
                    // Network, HTTP, JSON and number-parsing failures all end up here and are only
                    // logged.
                    SentryLogcatAdapter.e("Update", "Failed to check updates", e);
                }
                break;
        }
    }
}
