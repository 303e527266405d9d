package app.measurement;

import android.app.BroadcastOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/** Stand-in for the measurement library's API 34 broadcast helper. */
public final class BroadcastHelper {
    private BroadcastHelper() {}

    public static void sendBroadcast(Context context, Intent intent, Bundle options) {
    }

    public static BroadcastOptions configure(BroadcastOptions options) {
        return options;
    }
}
