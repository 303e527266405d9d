package androidx.emoji2.text;

import bridge.SharedBridge;

/** Stand-in for a merged library runnable; (callback, status, 1) delivers a font request failure (does nothing here). */
public final class h_2 implements Runnable {
    public final SharedBridge callback;
    public final int status;
    public final int kind;

    public h_2(SharedBridge callback, int status, int kind) {
        this.callback = callback;
        this.status = status;
        this.kind = kind;
    }

    @Override
    public void run() {
    }
}
