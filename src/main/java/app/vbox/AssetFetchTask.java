/*
 * Downloads one geo data file as a Callable. Mode 0 fetches geoip.dat and any other mode fetches
 * geosite.dat, each through the activity's downloadFile with a GeoDataProgressListener that gets
 * both progress counters.
 */
package app.vbox;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

public final class AssetFetchTask implements Callable {
	public final String url;
	public final AtomicInteger ownProgress;
	public final AtomicInteger peerProgress;
	
	public final int mode;
	
	public final MainActivity activity;
	
	public AssetFetchTask(MainActivity activity, String url, AtomicInteger ownProgress, AtomicInteger peerProgress, int mode) {
		this.mode = mode;
		this.activity = activity;
		this.url = url;
		this.ownProgress = ownProgress;
		this.peerProgress = peerProgress;
	}
	
	@Override
	public final Object call() {
		switch (mode) {
		case 0: {
			// geoip.dat passes flag 1 to its listener and the geosite.dat branch passes 0, while
			// both get the same two counters in the same order.
			return activity.downloadFile(this.url, "geoip.dat", new GeoDataProgressListener(this.activity, this.ownProgress, this.peerProgress, 1));
		}
			
		default: {
			return activity.downloadFile(this.url, "geosite.dat", new GeoDataProgressListener(this.activity, this.ownProgress, this.peerProgress, 0));
		}
		}
	}
}
