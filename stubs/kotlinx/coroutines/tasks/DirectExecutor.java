package kotlinx.coroutines.tasks;

import java.util.concurrent.Executor;

/** Stand-in for the direct executor of kotlinx-coroutines-play-services: INSTANCE runs at once. */
public final class DirectExecutor {
    public static final Executor INSTANCE = Runnable::run;

    private DirectExecutor() {}
}
