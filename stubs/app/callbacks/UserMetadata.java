package app.callbacks;

/** Stand-in for Firebase Crashlytics' UserMetadata (metaDataStore = its MetaDataStore, sessionIdentifier = the session id). */
public class UserMetadata {
    public Object metaDataStore;
    public Object sessionIdentifier;
}
