package session;

/** Stand-in for Firebase Crashlytics' UserMetadata: store = its MetaDataStore, userId = the user id reference. */
public class UserMetadata {
    public Object store;
    public Object userId;
}
