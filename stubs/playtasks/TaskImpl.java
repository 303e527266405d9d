package playtasks;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play Core's task implementation: completed once through setResult/setException;
 * addOnCompleteListener adds a completion listener, run at once when the task is already complete.
 */
public final class TaskImpl extends Task {
    private final List<OnCompleteListener> listeners = new ArrayList<>();
    private boolean complete;
    private Object result;
    private Exception exception;

    @Override
    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    @Override
    public synchronized Exception getException() {
        return exception;
    }

    /**
     * Returns the stored result even when the task is incomplete or failed, where Play Core's task
     * throws.
     */
    @Override
    public synchronized Object getResult() {
        return result;
    }

    public void setResult(Object value) {
        finish(value, null);
    }

    public void setException(Exception e) {
        finish(null, e);
    }

    public TaskImpl addOnCompleteListener(OnCompleteListener listener) {
        synchronized (this) {
            if (!complete) {
                listeners.add(listener);
                return this;
            }
        }
        // Called on this thread, not Play Core's main-thread executor.
        listener.onComplete(this);
        return this;
    }

    private void finish(Object value, Exception e) {
        List<OnCompleteListener> ready;
        synchronized (this) {
            complete = true;
            result = value;
            exception = e;
            ready = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (OnCompleteListener listener : ready) {
            listener.onComplete(this);
        }
    }
}
