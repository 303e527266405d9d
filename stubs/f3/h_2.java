package f3;

/** Stand-in for the Play services SuccessContinuation (com.google.android.gms.tasks) under its short name: j is then. */
public interface h_2 {
    Task j(Object result);
}
