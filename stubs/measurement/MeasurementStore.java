package measurement;

import android.util.SparseArray;

/** Stand-in for GMS measurement's persisted state: trigger URI sources and their stored bundle. */
public final class MeasurementStore {
    private final SparseArray sources = new SparseArray();
    public final BundlePref uriSourcesPref = new BundlePref();

    public SparseArray getTriggerUriSources() {
        return sources;
    }
}
