/*
 * Receives an operation's outcome in one call: an int status, a Throwable and a byte array.
 */
package app.measurement;

public interface ResultCallback {
    void onResult(int status, Throwable error, byte[] data);
}
