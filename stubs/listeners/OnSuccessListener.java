package listeners;

/** Stand-in for the Play services OnSuccessListener (com.google.android.gms.tasks): gets a task's result. */
public interface OnSuccessListener {
    void onSuccess(Object result);
}
