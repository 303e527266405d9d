package metadata;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/** Stand-in for Firebase Crashlytics' MetaDataStore (not rebuilt); the writes do nothing. */
public class MetaDataStore {
    public static final Charset CHARSET = StandardCharsets.UTF_8;
    public FileStore files;

    /**
     * Writes nothing here, unlike Crashlytics, which saves the keys to a session file.
     */
    public void writeKeyData(String sessionId, Map keys, boolean internal) {
    }

    public static void deleteFileWithReason(File file, String reason) {
        file.delete();
    }

    public static String rolloutsToJson(List rollouts) {
        return "{}";
    }

    public static void deleteFile(File file) {
        file.delete();
    }
}
