package app.threading;

/** Stand-in for sentry-android-replay's MainLooperHandler; handler = its Handler. */
public class MainLooperHandler {
    public Object handler;
}
