package app.files;

import android.content.Context;
import android.net.Uri;
import java.nio.MappedByteBuffer;

/** Stand-in for androidx.core's TypefaceCompatUtil.mmap (openMappedFile). */
public final class FileUtils {
    /**
     * Always gives null; androidx.core maps the file, giving null only when reading fails.
     */
    public static MappedByteBuffer openMappedFile(Context context, Uri uri) {
        return null;
    }
}
