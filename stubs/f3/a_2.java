package f3;

/** Stand-in for the Play services Continuation (com.google.android.gms.tasks) under its short name: c is then. */
public interface a_2 {
    Object c(Task task) throws Exception;
}
