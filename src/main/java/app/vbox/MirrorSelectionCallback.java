/*
 * Handles the result of choosing a mirror. On success it fetches versions.json from the chosen
 * mirror on a new thread and queues UI work with that URL and node id. If all mirrors fail, it
 * queues loading the start URL. Play Store installs also queue an update check in both cases.
 */
package app.vbox;

import ui.UiRunnable;
import util.Urls;

/**
 * 镜像选择回调。
 */
public final class MirrorSelectionCallback {
    public final MainActivity activity;
    public MirrorSelectionCallback(MainActivity activity) { this.activity = activity; }

    public void onMirrorSelected(String selectedUrl, int nodeId) {
        String versionUrl = Urls.append(selectedUrl, "/versions.json");
        new Thread(new MainActivityJob(activity, versionUrl, 4)).start();
        if (activity.isPlayStoreInstall()) {
            activity.runOnUiThread(new MirrorResultTask(this, 2));
        }
        activity.runOnUiThread(new UiRunnable(this, selectedUrl, nodeId, 2));
    }

    public void onAllFailed() {
        if (activity.isPlayStoreInstall()) {
            activity.runOnUiThread(new MirrorResultTask(this, 0));
        }
        activity.runOnUiThread(new MirrorResultTask(this, 1));
    }
}
