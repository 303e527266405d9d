package j7;

import kotlin.coroutines.Continuation;

/** Stand-in for kotlinx-coroutines' CancellableContinuationImpl under its short name (not rebuilt: never suspends). */
public class h_2 {
    public final int resumeMode;
    public final Continuation delegate;

    public h_2(int resumeMode, Continuation delegate) {
        this.resumeMode = resumeMode;
        this.delegate = delegate;
    }

    public void u() {
    }

    public Object t() {
        return null;
    }
}
