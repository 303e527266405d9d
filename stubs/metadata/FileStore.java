package metadata;

import java.io.File;

/** Stand-in for Firebase Crashlytics' FileStore. */
public class FileStore {
    public File getSessionFile(String sessionId, String fileName) {
        return new File(sessionId, fileName);
    }
}
