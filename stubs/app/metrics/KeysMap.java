package app.metrics;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Firebase Crashlytics' KeysMap. */
public class KeysMap {
    public final Map values = new HashMap();
}
