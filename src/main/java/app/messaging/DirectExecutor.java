/*
 * An Executor that runs each task at once on the calling thread; the two shared instances differ
 * only in kind.
 */
package app.messaging;

import java.util.concurrent.Executor;

public final class DirectExecutor
    implements Executor
{
    public static final DirectExecutor immediate = new DirectExecutor(0);
    public static final DirectExecutor inline = new DirectExecutor(1);
    public final int kind;

    public final void execute(Runnable runnable)
    {
        // Both branches call run synchronously, so anything the task throws reaches the caller of
        // execute.
        switch (kind)
        {
        default:
            runnable.run();
            return;

        case 0:
            runnable.run();
            break;
        }
    }

    public DirectExecutor(int kind)
    {
        this.kind = kind;
    }
}
