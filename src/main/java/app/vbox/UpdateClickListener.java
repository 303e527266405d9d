/*
 * Handles the update dialog's positive button. It asks the activity to start its download service
 * for the update URL, with the file named vpnbox-<version>.apk and the flag true.
 */
package app.vbox;

import android.content.DialogInterface;

public final class UpdateClickListener implements DialogInterface.OnClickListener {
	public final String version;
	public final String url;
	
	public final MainActivity activity;
	public UpdateClickListener(MainActivity activity, String url, String version) {
		this.activity = activity;
		this.url = url;
		this.version = version;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// A null version becomes part of the name as "vpnbox-null.apk".
		String name = "vpnbox-" + version + ".apk";
		activity.startDownloadService(this.url, name, true);
	}
}
