package c4;

/** Stand-in for Play In-App Update's AppUpdateOptions. */
public final class AppUpdateOptions {
}
