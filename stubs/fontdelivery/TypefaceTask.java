package fontdelivery;

import android.graphics.Typeface;

import bridge.SharedBridge;

/** Stand-in for AndroidX core's typeface delivery runnable (does nothing here). */
public final class TypefaceTask implements Runnable {
    public final SharedBridge callback;
    public final int kind;
    public final Typeface typeface;

    public TypefaceTask(SharedBridge callback, int kind, Typeface typeface) {
        this.callback = callback;
        this.kind = kind;
        this.typeface = typeface;
    }

    @Override
    public void run() {
    }
}
