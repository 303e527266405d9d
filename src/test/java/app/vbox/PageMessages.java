package app.vbox;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The page's side of the bridge for tests: action messages it posts, payloads the app dispatched to it. */
final class PageMessages {
    private static final String DISPATCH = "window.__dispatchFromAndroid(";

    private PageMessages() {}

    static String action(String type, String action, String data) {
        return "{\"channel\":\"action\",\"payload\":{\"type\":\"" + type + "\",\"action\":\"" + action
                + "\",\"data\":" + data + "}}";
    }

    /** Payloads dispatched to the page whose type or action is the given name, oldest first. */
    static List<JSONObject> named(String name) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (String s : RecordingWebView.scripts) {
            if (!s.startsWith(DISPATCH)) continue;
            String json = new JSONArray("[" + s.substring(DISPATCH.length(), s.length() - 1) + "]").getString(0);
            JSONObject payload = new JSONObject(json).getJSONObject("payload");
            if (name.equals(payload.optString("type")) || name.equals(payload.optString("action"))) out.add(payload);
        }
        return out;
    }
}
