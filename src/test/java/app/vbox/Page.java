package app.vbox;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The page's side for tests: action messages it posts, payloads the app dispatched to it, its requests. */
final class Page {
    private static final String DISPATCH = "window.__dispatchFromAndroid(";

    private Page() {}

    static String action(String type, String action, String data) {
        return "{\"channel\":\"action\",\"payload\":{\"type\":\"" + type + "\",\"action\":\"" + action
                + "\",\"data\":" + data + "}}";
    }

    /** Payloads dispatched to the page with the given action (or type, for those without one), oldest first. */
    static List<JSONObject> messages(String name) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (String s : RecordingWebView.scripts) {
            if (!s.startsWith(DISPATCH)) continue;
            String json = (String) new JSONTokener(s.substring(DISPATCH.length(), s.length() - 1)).nextValue();
            JSONObject payload = new JSONObject(json).getJSONObject("payload");
            if (name.equals(payload.optString("action", payload.optString("type")))) out.add(payload);
        }
        return out;
    }

    /** The page's GET request for the URL, as the WebView hands it to its client. */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }
}
