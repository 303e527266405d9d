package c4;

/** Stand-in for Play In-App Update's component holder. */
public final class AppUpdateComponentHolder {
    public static AppUpdateComponent a_3;

    private AppUpdateComponentHolder() {}
}
