package c4;

/** Stand-in for Play In-App Update's AppUpdateOptions under its short name. */
public final class l_2 {
}
