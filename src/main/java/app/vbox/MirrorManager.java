/*
 * Keeps the list of mirror base URLs and the index of the active one, stored in the "mirror_prefs"
 * shared preferences. The constructor reads the stored JSON list and index, uses the built-in
 * defaults when no usable list was stored, clamps the index into range and sets currentMirror from
 * it. save() writes the list and index back. The constructor also builds an OkHttpClient with
 * 7-second connect and read timeouts.
 */
package app.vbox;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import org.json.JSONArray;

public final class MirrorManager {
	public static final String[] DEFAULT_MIRRORS = {
		"https://mirror1.example",
		"https://mirror2.example",
		"https://mirror3.example",
		"https://mirror4.example",
		"https://mirror5.example",
		"https://mirror6.example",
		"https://mirror7.example",
		"https://mirror8.example",
		"https://mirror9.example",
		"https://mirror10.example",
		"https://mirror11.example"
	};
	
	public static MirrorManager instance;
	public final Context context;
	public final OkHttpClient httpClient;
	public ArrayList mirrors;
	public String currentMirror;
	public int activeIndex = 0;
	
	public MirrorManager(MainActivity activity) {
		context = activity.getApplicationContext();
		
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		TimeUnit unit = TimeUnit.SECONDS;
		builder.connectTimeout(7L, unit);
		builder.readTimeout(7L, unit);
		httpClient = builder.build();
		
		SharedPreferences prefs = context.getSharedPreferences("mirror_prefs", Context.MODE_PRIVATE);
		String savedMirrors = prefs.getString("mirrors_list", null);
		activeIndex = prefs.getInt("active_mirror_index", 0);
		
		mirrors = new ArrayList();
		// A missing key gives null, which skips parsing and goes straight to the defaults below.
		if (savedMirrors != null) {
			try {
				JSONArray jsonArr = new JSONArray(savedMirrors);
				for (int i = 0; i < jsonArr.length(); i++) {
					mirrors.add(jsonArr.getString(i));
				}
			} catch (Exception e) {
				// If parsing fails partway, the entries read so far are kept. The defaults are
				// used only if the list ended up empty.
				io.sentry.android.core.SentryLogcatAdapter.e("MirrorManager", "Failed to parse saved mirrors", e);
			}
		}
		
		if (mirrors.isEmpty()) {
			for (int i = 0; i < DEFAULT_MIRRORS.length; i++) {
				String mirror = DEFAULT_MIRRORS[i];
				mirrors.add(mirror);
			}
		}
		
		// Clamps a stale or bad index so the get() below cannot throw. For example, a stored index
		// of 11 with a three-entry saved list resets to 0.
		if (activeIndex < 0 || activeIndex >= mirrors.size()) {
			activeIndex = 0;
		}
		
		currentMirror = (String) mirrors.get(activeIndex);
	}
	
	/**
	 * Writes the list and index in one edit. apply() commits in the background. currentMirror is
	 * not stored itself but is rebuilt from the index on the next construction.
	 */
	public final void save() {
		SharedPreferences prefs = context.getSharedPreferences("mirror_prefs", Context.MODE_PRIVATE);
		JSONArray arr = new JSONArray(mirrors);
		prefs.edit()
			.putString("mirrors_list", arr.toString())
			.putInt("active_mirror_index", activeIndex)
			.apply();
	}
}
