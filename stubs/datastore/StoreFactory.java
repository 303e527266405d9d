package datastore;

import bridge.SharedBridge;
import kotlinx.coroutines.CoroutineScope;
import serialization.DataSerializer;

/** Stand-in for AndroidX DataStoreFactory; DataStore is not rebuilt, so no store is made. */
public final class StoreFactory {
    private StoreFactory() {}

    public static Object create(DataSerializer serializer, SharedBridge corruptionHandler, CoroutineScope scope, FileProducer producer) {
        return null;
    }
}
