package f3;

/**
 * Stand-in for the Play services Task (com.google.android.gms.tasks.Task) under its short name:
 * g() is isSuccessful, d() getException, e() getResult.
 */
public abstract class i_2 {
    public abstract boolean g();

    public abstract Exception d();

    public abstract Object e();
}
