package playtasks;

/** Stand-in for Play Core's Task (com.google.android.play.core.tasks): outcome of a finished task. */
public abstract class Task {
    public abstract boolean isSuccessful();

    public abstract Exception getException();

    public abstract Object getResult();
}
