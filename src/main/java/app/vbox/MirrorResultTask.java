/*
 * UI-thread follow-up for mirror selection: kind 1 loads the start URL through the activity, and
 * every other kind checks for an app update.
 */
package app.vbox;

public final class MirrorResultTask implements Runnable {

	public final int kind;
    public final MirrorSelectionCallback owner;

    public MirrorResultTask(MirrorSelectionCallback owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
		switch (kind) {
			case 0:
				MainActivity.checkForAppUpdate(owner.activity);
				break;
			case 1:
				owner.activity.loadStartUrl(1, null);
				break;
			default:
				MainActivity.checkForAppUpdate(owner.activity);
				break;
		}
    }
}
