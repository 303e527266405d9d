package tasks;

/** Stand-in for a merged measurement runnable chosen by index (not rebuilt: does nothing). */
public final class IndexedRunnable implements Runnable {
    public final int index;
    public final Object target;

    public IndexedRunnable(int index, Object target) {
        this.index = index;
        this.target = target;
    }

    @Override
    public void run() {
    }
}
