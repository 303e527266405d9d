package metadata;

import org.json.JSONObject;

/** Stand-in for Firebase Crashlytics' user-data JSON object. */
public class UserDataJson extends JSONObject {
}
