/*
 * Holds the saved server profile; the default returned when no settings exist has a null key.
 */
package app.vbox;

public final class SavedServer {
    public final ServerProfile key;
    public SavedServer(ServerProfile key) { this.key = key; }
}
