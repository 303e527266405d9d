package c4;

/** Stand-in for Play In-App Update's component holder under its short name. */
public final class b {
    public static AppUpdateComponent a_3;

    private b() {}
}
