package ui;

import app.vbox.MirrorSelectionCallback;

/** Loads the start page with the mirror the race picked; runs on the UI thread. */
public final class UiRunnable implements Runnable {
    public final MirrorSelectionCallback owner;
    public final String url;
    public final int nodeId;
    public final int kind;

    public UiRunnable(MirrorSelectionCallback owner, String url, int nodeId, int kind) {
        this.owner = owner;
        this.url = url;
        this.nodeId = nodeId;
        this.kind = kind;
    }

    @Override
    public void run() {
        owner.activity.loadStartUrl(nodeId, url);
    }
}
