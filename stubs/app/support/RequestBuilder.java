package app.support;

/** Stand-in for firebase-messaging's SharedPreferencesQueue: items, prefs, key, separator. */
public class RequestBuilder {
    public Object items;
    public Object prefs;
    public Object key;
    public Object separator;
}
