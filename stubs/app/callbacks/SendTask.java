package app.callbacks;

/** Stand-in for Firebase Crashlytics' UserMetadata (collector = its MetaDataStore, name = session id). */
public class SendTask {
    public Object collector;
    public Object name;
}
