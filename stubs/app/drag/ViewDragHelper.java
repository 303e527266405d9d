package app.drag;

/** Stand-in for androidx.customview's ViewDragHelper (continueSettling). */
public class ViewDragHelper {
    public boolean isOngoing() {
        return false;
    }
}
