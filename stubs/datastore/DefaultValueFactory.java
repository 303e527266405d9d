package datastore;

/** Stand-in for a DataStore corruption handler's default-value factory (kind). */
public final class DefaultValueFactory {
    public final int kind;

    public DefaultValueFactory(int kind) {
        this.kind = kind;
    }
}
