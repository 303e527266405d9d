package app.files;

import android.content.Context;
import android.net.Uri;
import java.io.Closeable;
import java.nio.MappedByteBuffer;

/** Stand-in for androidx.core's TypefaceCompatUtil.mmap (openMappedFile) and Kotlin's closeFinally. */
public final class FileUtils {
    public static MappedByteBuffer openMappedFile(Context context, Uri uri) {
        return null;
    }

    public static void closeFinally(Closeable closeable, Throwable cause) {
        try {
            closeable.close();
        } catch (Throwable th) {
            cause.addSuppressed(th);
        }
    }
}
