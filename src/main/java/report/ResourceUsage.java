/*
 * Adds the base and split APK file lengths, walks the data directory recursively through sizeOf,
 * and returns both sums plus their total as JSON.
 */
package report;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/** Sizes for the settings page: the installed APK(s) and the app's data directory, in bytes. */
public final class ResourceUsage {
    private ResourceUsage() {}

    public static JSONObject collect(Context context) throws JSONException {
        ApplicationInfo info = context.getApplicationInfo();
        long apkSize = info.sourceDir != null ? new File(info.sourceDir).length() : 0L;
        // splitSourceDirs is null when the app is installed as a single APK, so then only the base
        // file is counted.
        if (info.splitSourceDirs != null) {
            for (String split : info.splitSourceDirs) {
                apkSize += new File(split).length();
            }
        }
        long dataSize = sizeOf(context.getDataDir());
        return new JSONObject()
                .put("apk_size", apkSize)
                .put("data_size", dataSize)
                .put("total_size", apkSize + dataSize);
    }

    private static long sizeOf(File file) {
        if (file == null || !file.exists()) return 0L;
        if (file.isFile()) return file.length();
        long total = 0L;
        // listFiles returns null for an unreadable directory or on an I/O error; such a directory
        // adds 0 rather than failing the whole report.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                total += sizeOf(child);
            }
        }
        return total;
    }
}
