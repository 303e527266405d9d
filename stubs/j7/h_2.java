package j7;

import b6.x_2;

/** Stand-in for kotlinx-coroutines' CancellableContinuationImpl under its short name (not rebuilt: never suspends). */
public class h_2 {
    public final int resumeMode;
    public final x_2 delegate;

    public h_2(int resumeMode, x_2 delegate) {
        this.resumeMode = resumeMode;
        this.delegate = delegate;
    }

    public void u() {
    }

    public Object t() {
        return null;
    }
}
