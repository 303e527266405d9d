package app.callbacks;

import java.io.File;
import java.io.FileFilter;

/** Stand-in for sentry-android-replay's ReplayCache frame-file filter lambda; accepts nothing here. */
public class FrameFileFilter implements FileFilter {
    public FrameFileFilter(int kind, Object owner) {
    }

    @Override
    public boolean accept(File file) {
        return false;
    }
}
