package io.sentry.android.core;

import android.graphics.Bitmap;

import java.io.File;

import app.vbox.MainActivity;

/**
 * Box creation off the UI thread: downloads the box page to files/boxes, fetches its icon and pins
 * a home-screen shortcut that opens it.
 */
public final class CreateBoxTask implements Runnable {
    public final MainActivity activity;
    public final String id;
    public final String url;
    public final String iconUrl;
    public final String title;
    public final int kind;

    public CreateBoxTask(MainActivity activity, String id, String url, String iconUrl, String title, int kind) {
        this.activity = activity;
        this.id = id;
        this.url = url;
        this.iconUrl = iconUrl;
        this.title = title;
        this.kind = kind;
    }

    @Override
    public void run() {
        File file = activity.downloadBoxFile(id, url);
        if (file == null) {
            SentryLogcatAdapter.e("MainActivity", "create_box: download failed for " + id);
            return;
        }
        Bitmap icon = (iconUrl != null && !iconUrl.isEmpty()) ? MainActivity.fetchBitmap(iconUrl) : null;
        activity.createHomeShortcut(id, title, icon, file, url);
    }
}
