package app.threading;

/** Stand-in for sentry-android-replay's recorder thread holder; handler = its Handler. */
public class HandlerHolder {
    public Object handler;
}
