package di;

/** Stand-in for a Firebase components instance holder: value is the held instance. */
public final class InstanceHolder {
    public Object value;
}
