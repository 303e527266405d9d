/*
 * The checks throw only on a null argument, and the fields start non-null.
 */
package measurement;

/** Stand-in for GMS measurement's service container: store, config, log and app identity. */
public final class MeasurementService {
    public MeasurementStore store = new MeasurementStore();
    public MeasurementConfig config = new MeasurementConfig();
    public MeasurementLog log = new MeasurementLog();
    private final AppIdentity identity = new AppIdentity();

    public static void checkStore(MeasurementStore store) {
        if (store == null) {
            throw new IllegalStateException("Component not created");
        }
    }

    public static void checkLog(MeasurementLog log) {
        if (log == null) {
            throw new IllegalStateException("Component not created");
        }
    }

    public AppIdentity getAppIdentity() {
        return identity;
    }
}
