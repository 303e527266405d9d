package app.drag;

/** Stand-in for androidx.customview's ViewDragHelper (continueSettling). */
public class DragHelper {
    public boolean isOngoing() {
        return false;
    }
}
