package f3;

/**
 * Stand-in for the Play services Task (com.google.android.gms.tasks.Task):
 * g() is isSuccessful, d() getException, e() getResult.
 */
public abstract class Task {
    public abstract boolean g();

    public abstract Exception d();

    public abstract Object e();
}
