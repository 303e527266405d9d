package recycler;

import android.view.View;

import app.measurement.AbstractComponent;

import locator.ComponentConfig;

/** Stand-in for the RecyclerView horizontal/vertical OrientationHelper (androidx.recyclerview). */
public class OrientationHelper extends AbstractComponent {
    public final LayoutHost layoutHost;
    public final int orientation;

    public OrientationHelper(LayoutHost layoutHost, int orientation) {
        super(0);
        this.layoutHost = layoutHost;
        this.orientation = orientation;
    }

    @Override
    public void applyConfig(ComponentConfig config) {
    }

    @Override
    public int getMaxSize() {
        return 0;
    }

    @Override
    public int getMinSize() {
        return 0;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public int getSpan() {
        return 0;
    }

    @Override
    public int getViewEnd(View view) {
        return 0;
    }

    /**
     * Gives 0 in this stub, whereas OrientationHelper measures the view's decorated edge from its
     * LayoutManager.
     */
    @Override
    public int getViewStart(View view) {
        return 0;
    }
}
