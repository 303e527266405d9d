package clock;

/** Stand-in for the Play services Clock interface (com.google.android.gms.common.util). */
public interface Clock {
}
