package app.vbox;

import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.List;

import runtime.AppRuntime;

/** The page's side for the tests: its bridge object and the messages the app dispatched to it. */
final class Page {
    private static final String DISPATCH = "window.__dispatchFromAndroid(";

    private Page() {}

    /**
     * Drops what a test leaves in this JVM's statics (singletons holding its application, live
     * activities, a running Xray), as the end of the app's process would.
     */
    static void reset() {
        App.activities.clear();
        ConnectActivity.vpnListeners.clear();
        GenericWrapper.instance = null;
        MirrorManager.instance = null;
        UnifiedXrayManager.getInstance().stopXray();
        AppRuntime runtime = AppRuntime.getInstance();
        runtime.listeners.clear();
        runtime.boundContext = null;
        runtime.service = null;
    }

    static WebAppBridge bridge(Host host) {
        return (WebAppBridge) shadowOf(host.webView()).getJavascriptInterface("AndroidBridge");
    }

    /** Payloads of every window.__dispatchFromAndroid call so far, in order. */
    static List<JSONObject> messages() throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (String s : RecordingWebView.scripts) {
            if (!s.startsWith(DISPATCH)) continue;
            String json = (String) new JSONTokener(s.substring(DISPATCH.length(), s.length() - 1)).nextValue();
            out.add(new JSONObject(json).getJSONObject("payload"));
        }
        return out;
    }

    /** Payloads with the given action (or type, for messages without one). */
    static List<JSONObject> messages(String action) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : messages()) {
            if (action.equals(m.optString("action", m.optString("type")))) out.add(m);
        }
        return out;
    }
}
