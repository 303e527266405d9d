package app.measurement;

/** Stand-in for the measurement library's uploader: starts an upload. */
public class Uploader {
    public void startUpload() {
    }
}
