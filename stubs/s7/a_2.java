package s7;

import java.util.concurrent.Executor;

/** Stand-in for the direct executor of kotlinx-coroutines-play-services under its short name: j runs at once. */
public final class a_2 {
    public static final Executor j = Runnable::run;

    private a_2() {}
}
