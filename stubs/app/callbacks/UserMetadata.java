package app.callbacks;

/** Stand-in for Firebase Crashlytics' UserMetadata (collector = its MetaDataStore, name = session id). */
public class UserMetadata {
    public Object collector;
    public Object name;
}
