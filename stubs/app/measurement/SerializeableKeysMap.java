package app.measurement;

/** Stand-in for Firebase Crashlytics' UserMetadata.SerializeableKeysMap. */
public class SerializeableKeysMap {
    public Object queuedSerializer;
    public Object keys;
    public Object userMetadata;
    public boolean isInternal;
}
