package executors;

/** Stand-in for Firebase common's DelegatingScheduledFuture completer. */
public class ResultFuture {
    public void complete(Object value) {
    }

    public void fail(Throwable error) {
    }
}
