package appcore;

/** Stand-in for Firebase's FirebaseApp (com.google.firebase:firebase-common): the default app instance. */
public final class CoreApp {
    private static final CoreApp DEFAULT = new CoreApp();

    private CoreApp() {}

    public static CoreApp defaultInstance() {
        return DEFAULT;
    }
}
