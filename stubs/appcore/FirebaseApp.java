package appcore;

/** Stand-in for Firebase's FirebaseApp (com.google.firebase:firebase-common): the default app instance. */
public final class FirebaseApp {
    private static final FirebaseApp DEFAULT = new FirebaseApp();

    private FirebaseApp() {}

    public static FirebaseApp getInstance() {
        return DEFAULT;
    }
}
