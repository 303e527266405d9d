package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import listeners.OnFailureListener;
import listeners.OnSuccessListener;

/**
 * Stand-in for the Play services task implementation (com.google.android.gms.tasks).
 * Completed once through setResult/setException; listeners added later run at once.
 * addOnCompleteListener(listener) adds a completion listener run on the main thread.
 */
public class CompletableTask extends Task {
    private final List<Runnable> pending = new ArrayList<>();
    private boolean complete;
    private Object result;
    private Exception exception;
    /** Whether the task was cancelled (never set here). */
    public boolean canceled;

    /** Whether the task is complete. */
    public synchronized boolean isComplete() {
        return complete;
    }

    /** Adds a completion listener run on executor. */
    public CompletableTask addOnCompleteListener(Executor executor, OnCompleteListener listener) {
        whenDone(executor, () -> listener.onComplete(this));
        return this;
    }

    /**
     * Play services also counts a cancelled task as unsuccessful, but canceled is never read here.
     */
    @Override
    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    @Override
    public synchronized Exception getException() {
        return exception;
    }

    /**
     * Unlike Play services, which throws RuntimeExecutionException for a failed task and
     * IllegalStateException for an unfinished one, this stub throws IllegalStateException on
     * failure and returns null before completion.
     */
    @Override
    public synchronized Object getResult() {
        if (exception != null) {
            throw new IllegalStateException(exception);
        }
        return result;
    }

    public void setResult(Object value) {
        finish(value, null);
    }

    public void setException(Exception e) {
        finish(null, e);
    }

    /** Completes with the value unless already complete; tells whether it did. */
    public boolean trySetResult(Object value) {
        synchronized (this) {
            if (complete) {
                return false;
            }
        }
        try {
            setResult(value);
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public CompletableTask addOnSuccessListener(Executor executor, OnSuccessListener listener) {
        whenDone(executor, () -> {
            if (isSuccessful()) {
                listener.onSuccess(result);
            }
        });
        return this;
    }

    public CompletableTask addOnFailureListener(Executor executor, OnFailureListener listener) {
        whenDone(executor, () -> {
            if (!isSuccessful()) {
                listener.onFailure(exception);
            }
        });
        return this;
    }

    /** addOnFailureListener on the main thread. */
    public CompletableTask addOnFailureListener(OnFailureListener listener) {
        return addOnFailureListener(TaskExecutors.MAIN_THREAD, listener);
    }

    public CompletableTask addOnCompleteListener(OnCompleteListener listener) {
        whenDone(TaskExecutors.MAIN_THREAD, () -> listener.onComplete(this));
        return this;
    }

    private void finish(Object value, Exception e) {
        List<Runnable> ready;
        synchronized (this) {
            if (complete) {
                throw new IllegalStateException("Task is already complete");
            }
            complete = true;
            result = value;
            exception = e;
            ready = new ArrayList<>(pending);
            pending.clear();
        }
        for (Runnable r : ready) {
            r.run();
        }
    }

    private void whenDone(Executor executor, Runnable action) {
        Runnable call = () -> executor.execute(action);
        synchronized (this) {
            if (!complete) {
                pending.add(call);
                return;
            }
        }
        call.run();
    }
}
