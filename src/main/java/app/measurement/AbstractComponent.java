/*
 * Base type with two roles. It is a ServiceProvider whose service getters here all throw a
 * NullPointerException, and a layout component whose size, span and view-edge queries are left
 * abstract. The host field holds whatever the chosen constructor gives it: a MeasurementRuntime, a
 * new LinkedHashMap, or nothing. newOrientedComponent builds the orientation subclass.
 * dispatchTask works only when host is a MeasurementRuntime.
 */
package app.measurement;

import android.content.Context;
import android.view.View;

import java.util.LinkedHashMap;

import checks.Preconditions;
import clock.Clock;
import locator.ComponentConfig;
import recycler.LayoutHost;
import recycler.OrientationHelper;
import stats.Stats;

public abstract class AbstractComponent implements ServiceProvider {
    /**
     * Untyped on purpose: each constructor stores a different kind of object here, so any code
     * that casts it must know which constructor built the instance.
     */
    public Object host;

    public abstract void applyConfig(ComponentConfig config);

    @Override // app.measurement.ServiceProvider
    public Context getContext() {
        throw null;
    }

    public abstract int getMaxSize();

    public abstract int getMinSize();

    public abstract String getName();

    @Override // app.measurement.ServiceProvider
    public Clock getClock() {
        throw null;
    }

    @Override // app.measurement.ServiceProvider
    public Stats getStats() {
        throw null;
    }

    public abstract int getSpan();

    public abstract int getViewEnd(View view);

    public abstract int getViewStart(View view);

    @Override // app.measurement.ServiceProvider
    public Logger getLogger() {
        throw null;
    }

    @Override // app.measurement.ServiceProvider
    public Scheduler getTaskRunner() {
        throw null;
    }

    public AbstractComponent(MeasurementRuntime runtime) {
        Preconditions.checkNotNull(runtime);
        this.host = runtime;
    }

    /**
     * Only orientations 0 and 1 are accepted, and each is passed through unchanged to
     * OrientationHelper. For example, 2 or -1 throws IllegalArgumentException.
     */
    public static AbstractComponent newOrientedComponent(LayoutHost layoutHost, int orientation) {
        if (orientation == 0) {
            return new OrientationHelper(layoutHost, 0);
        }
        if (orientation == 1) {
            return new OrientationHelper(layoutHost, 1);
        }
        throw new IllegalArgumentException("invalid orientation");
    }

    /**
     * Casts host to MeasurementRuntime to reach its scheduler. With a LinkedHashMap host this
     * throws ClassCastException; with a null host the field access throws NullPointerException.
     */
    public void dispatchTask() {
        Scheduler scheduler = ((MeasurementRuntime) this.host).scheduler;
        MeasurementRuntime.checkNotNull(scheduler);
        scheduler.checkOnWorkerThread();
    }

    public AbstractComponent() {
        this.host = new LinkedHashMap<>();
    }

    /**
     * Leaves host null.
     */
    public AbstractComponent(int i) {
    }
}
