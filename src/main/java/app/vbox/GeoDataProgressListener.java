package app.vbox;

import java.util.concurrent.atomic.AtomicInteger;

public final class GeoDataProgressListener implements ProgressListener {
    public final int mode;
    public final MainActivity activity;
    public final AtomicInteger progress;
    public final AtomicInteger otherProgress;

    public GeoDataProgressListener(MainActivity mainActivity, AtomicInteger atomicInteger, AtomicInteger atomicInteger2, int i) {
        this.mode = i;
        this.activity = mainActivity;
        this.progress = atomicInteger;
        this.otherProgress = atomicInteger2;
    }

    // Mode 0 reports geosite download progress, any other mode geoip progress.
    @Override
    public final void onProgress(long j, long j2) {
        int i2 = 0;
        switch (this.mode) {
            case 0:
                String str = MainActivity.sessionId;
                if (j2 > 0) {
                    int i3 = (int) ((100 * j) / j2);
                    if (i3 >= 0) {
                        i2 = i3;
                    }
                    if (i2 > 100) {
                        i2 = 100;
                    }
                }
                this.progress.set(i2);
                this.activity.sendGeoAssetsProgress(this.otherProgress.get(), this.progress.get(), "geosite", null, false);
                return;
            default:
                String str2 = MainActivity.sessionId;
                if (j2 > 0) {
                    int i4 = (int) ((100 * j) / j2);
                    if (i4 >= 0) {
                        i2 = i4;
                    }
                    if (i2 > 100) {
                        i2 = 100;
                    }
                }
                this.progress.set(i2);
                this.activity.sendGeoAssetsProgress(this.progress.get(), this.otherProgress.get(), "geoip", null, false);
                return;
        }
    }
}
