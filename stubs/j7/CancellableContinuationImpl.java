package j7;

import kotlin.coroutines.Continuation;

/** Stand-in for kotlinx-coroutines' CancellableContinuationImpl, in a package of its own: the real class, which Robolectric brings onto the test class path, has another constructor (not rebuilt: never suspends). */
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
