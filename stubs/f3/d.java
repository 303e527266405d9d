package f3;

/** Stand-in for the Play services OnCompleteListener (com.google.android.gms.tasks) under its short name. */
public interface d {
    void onComplete(Task task);
}
