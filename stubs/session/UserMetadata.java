package session;

/**
 * Stand-in for Firebase Crashlytics' UserMetadata: metaDataStore = its MetaDataStore, sessionIdentifier = the session
 * id, userId = the user id reference.
 */
public class UserMetadata {
    public Object metaDataStore;
    public Object sessionIdentifier;
    public Object userId;
}
