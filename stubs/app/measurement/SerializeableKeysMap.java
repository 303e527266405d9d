package app.measurement;

/** Stand-in for Firebase Crashlytics' UserMetadata.SerializeableKeysMap. */
public class SerializeableKeysMap {
    public Object pendingRef;
    public Object state;
    public Object task;
    public boolean key;
}
