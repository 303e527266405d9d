/*
 * Immutable pair of a server's id and the URL fetched to test it.
 */
package app.vbox;

public final class ServerEntry {
	public final String id;
	public final String url;
	
	public ServerEntry(String id, String url) {
		this.id = id;
		this.url = url;
	}
}
