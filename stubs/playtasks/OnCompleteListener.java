package playtasks;

/** Stand-in for Play Core's OnCompleteListener (com.google.android.play.core.tasks). */
public interface OnCompleteListener {
    void onComplete(Task task);
}
