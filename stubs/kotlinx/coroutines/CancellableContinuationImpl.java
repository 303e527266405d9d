package kotlinx.coroutines;

import kotlin.coroutines.Continuation;

/** Stand-in for kotlinx-coroutines' CancellableContinuationImpl (not rebuilt: never suspends). */
public class CancellableContinuationImpl {
    public final int resumeMode;
    public final Continuation delegate;

    public CancellableContinuationImpl(int resumeMode, Continuation delegate) {
        this.resumeMode = resumeMode;
        this.delegate = delegate;
    }

    public void initCancellability() {
    }

    public Object getResult() {
        return null;
    }
}
