/*
 * Reads one JSON value with JSONTokener and rebuilds it recursively. Objects are copied with their
 * keys inserted in sorted order, arrays keep their element order, and scalars pass through. The
 * result is then printed with String.valueOf.
 */
package com.google.android.gms.internal.measurement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** App helpers. */
public final class JsonNormalizer {
    private JsonNormalizer() {}

    /**
     * JSON text in one form for comparison: object keys sorted at every level, no whitespace.
     * Throws JSONException for text that is not JSON.
     */
    public static String normalize(String json) throws JSONException {
        // Only the first value is read, so text after it is ignored. A top-level scalar is printed
        // as is, and JSONObject.NULL gives "null".
        return String.valueOf(sorted(new JSONTokener(json).nextValue()));
    }

    private static Object sorted(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject in = (JSONObject) value;
            List<String> keys = new ArrayList<>();
            for (Iterator<String> it = in.keys(); it.hasNext(); ) {
                keys.add(it.next());
            }
            // Natural String order compares UTF-16 code units, so "B" sorts before "a". For
            // example, {"b":1,"a":{"d":2,"c":3}} becomes {"a":{"c":3,"d":2},"b":1}.
            Collections.sort(keys);
            JSONObject out = new JSONObject();
            for (String key : keys) {
                out.put(key, sorted(in.get(key)));
            }
            return out;
        }
        if (value instanceof JSONArray) {
            JSONArray in = (JSONArray) value;
            JSONArray out = new JSONArray();
            for (int i = 0; i < in.length(); i++) {
                // Element order is meaningful and is kept. Only objects nested inside are
                // reordered.
                out.put(sorted(in.get(i)));
            }
            return out;
        }
        return value;
    }
}
