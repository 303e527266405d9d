package serialization;

/** Stand-in for a DataStore serializer object. */
public final class DataSerializer {
    public static final DataSerializer INSTANCE = new DataSerializer();

    private DataSerializer() {}
}
