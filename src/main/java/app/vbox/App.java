/*
 * Keeps the application context in a static field set in onCreate. Lifecycle callbacks registered
 * there add each created activity and remove it on destroy. findContext falls back to the newest
 * live activity's application context while the field is still null. Every access to the list
 * synchronizes on the list itself.
 */
package app.vbox;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/** The application: keeps its context and the activities that are alive, newest last. */
public class App extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * volatile, so a value written in onCreate is seen by other threads calling findContext.
     */
    public static volatile Context context;
    public static final List<Activity> activities = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        registerActivityLifecycleCallbacks(this);
    }

    public static Context getContext() {
        return context;
    }

    public static Context getAppContext() {
        return findContext();
    }

    /** The application context, or that of a live activity before onCreate has run. */
    public static Context findContext() {
        if (context != null) return context;
        synchronized (activities) {
            // Returns null when the context is unset and no activity is alive.
            return activities.isEmpty() ? null : activities.get(activities.size() - 1).getApplicationContext();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        synchronized (activities) {
            // Activities are appended in creation order, which makes the last element the newest.
            activities.add(activity);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        synchronized (activities) {
            activities.remove(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
}
