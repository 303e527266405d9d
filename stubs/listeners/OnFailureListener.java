package listeners;

/** Stand-in for the Play services OnFailureListener (com.google.android.gms.tasks): gets a task's failure. */
public interface OnFailureListener {
    void onFailure(Exception e);
}
