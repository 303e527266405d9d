package com.google.android.play.core.appupdate;

/** Stand-in for Play In-App Update's component: managerProvider provides the AppUpdateManager. */
public final class AppUpdateComponent {
    public final Provider managerProvider = new Provider();

    public AppUpdateComponent(AppUpdateContext context) {}

    public static final class Provider {
        private AppUpdateManager manager;

        public synchronized Object get() {
            if (manager == null) {
                manager = new AppUpdateManager();
            }
            return manager;
        }
    }
}
