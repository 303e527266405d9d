package app.support;

/** Stand-in for firebase-messaging's SharedPreferencesQueue: items, prefs, key, separator. */
public class SharedPreferencesQueue {
    public Object items;
    public Object prefs;
    public Object key;
    public Object separator;
}
