package app.executors;

import java.util.concurrent.Executor;

/** Stand-in for a library serial executor; tasks run in order on the calling thread. */
public class SerialExecutor implements Executor {
    @Override
    public void execute(Runnable task) {
        task.run();
    }
}
