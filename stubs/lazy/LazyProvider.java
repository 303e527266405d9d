package lazy;

/** Stand-in for a Firebase components lazy provider. */
public interface LazyProvider {
    Object get();
}
