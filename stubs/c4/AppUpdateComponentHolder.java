package c4;

/** Stand-in for Play In-App Update's component holder. */
public final class AppUpdateComponentHolder {
    public static AppUpdateComponent component;

    private AppUpdateComponentHolder() {}
}
