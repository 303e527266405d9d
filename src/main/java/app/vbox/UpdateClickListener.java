package app.vbox;

import android.content.DialogInterface;

public final class UpdateClickListener implements DialogInterface.OnClickListener {
	public final String version;
	public final String url;
	
	public final MainActivity activity;
	public UpdateClickListener(MainActivity client, String url, String version) {
		activity = client;
		this.url = url;
		this.version = version;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		MainActivity client = this.activity;
		String name = "vpnbox-" + version + ".apk";
		client.startDownloadService(this.url, name, true);
	}
}
