package di;

/** Stand-in for a Firebase components provider interface: get() builds the instance. */
public interface InstanceFactory {
    Object get();
}
