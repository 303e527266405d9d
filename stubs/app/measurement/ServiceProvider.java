package app.measurement;

import android.content.Context;

import clock.Clock;
import stats.Stats;

/** Stand-in for the measurement library's component-services interface (context, clock, stats, log, task runner). */
public interface ServiceProvider {
    Context getContext();

    Clock getClock();

    Stats getStats();

    Logger getLogger();

    Scheduler getTaskRunner();
}
