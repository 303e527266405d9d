/*
 * Converts byte-count download callbacks for the geo data files into whole percentages and reports
 * both files' progress to MainActivity together. Each instance writes its own counter and reads
 * the other one, so every report carries both values.
 */
package app.vbox;

import java.util.concurrent.atomic.AtomicInteger;

public final class GeoDataProgressListener implements ProgressListener {
    public final int mode;
    public final MainActivity activity;
    public final AtomicInteger progress;
    public final AtomicInteger otherProgress;

    public GeoDataProgressListener(MainActivity activity, AtomicInteger progress, AtomicInteger otherProgress, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.progress = progress;
        this.otherProgress = otherProgress;
    }

    // Mode 0 reports geosite download progress, any other mode geoip progress.
    @Override
    public final void onProgress(long done, long total) {
        int percent = 0;
        switch (this.mode) {
            case 0:
                if (total > 0) {
                    // Integer division truncates, so 512 of 2048 bytes gives 25. A negative result
                    // stays 0, anything over 100 is clamped to 100, and a total of 0 or less
                    // reports 0.
                    int computed = (int) ((100 * done) / total);
                    if (computed >= 0) {
                        percent = computed;
                    }
                    if (percent > 100) {
                        percent = 100;
                    }
                }
                this.progress.set(percent);
                // The argument order is swapped relative to the default branch, so the first value
                // is always the geoip percentage and the second the geosite one.
                this.activity.sendGeoAssetsProgress(this.otherProgress.get(), this.progress.get(), "geosite", null, false);
                return;
            default:
                if (total > 0) {
                    int computed = (int) ((100 * done) / total);
                    if (computed >= 0) {
                        percent = computed;
                    }
                    if (percent > 100) {
                        percent = 100;
                    }
                }
                this.progress.set(percent);
                this.activity.sendGeoAssetsProgress(this.progress.get(), this.otherProgress.get(), "geoip", null, false);
                return;
        }
    }
}
