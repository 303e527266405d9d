/*
 * Callback receiving an amount done and the expected total.
 */
package app.vbox;

public interface ProgressListener {
    void onProgress(long done, long total);
}
