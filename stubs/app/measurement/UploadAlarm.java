package app.measurement;

/** Stand-in for the measurement library's upload alarm: its host runtime, its uploader, lazy set-up. */
public class UploadAlarm {
    public Object host;
    public Uploader uploader;

    public void ensureInitialized() {
    }
}
