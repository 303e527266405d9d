/*
 * Runs one of three update actions, chosen by mode. Mode 0 passes the version and URL to the
 * activity's settings update. Mode 1 builds and shows an "update available" dialog in the UI
 * language; its positive button starts the APK download through UpdateClickListener, and its
 * negative button only dismisses it. Any other mode downloads an HTML page, stores it in the app's
 * files directory and posts it to the UI thread. Mode 1 shows a dialog, so it must run on the UI
 * thread. The default mode does blocking network and file I/O, so it must not.
 */
package app.vbox;

import android.app.AlertDialog;

import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.File;
import java.io.FileOutputStream;

import util.AppUtils;
import text.StringConcat;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class UpdateTask implements Runnable {
	/**
	 * Holds the version in modes 0 and 1 but the page URL in the default mode; url holds the
	 * version there.
	 */
	public final String version;
	public final String url;
	/**
	 * Selects the branch in run(): 0, 1, or any other value for the HTML download.
	 */
	public final int mode;
	
	public final MainActivity activity;
	
	public UpdateTask(MainActivity activity, String version, String url, int mode) {
		this.mode = mode;
		this.activity = activity;
		this.version = version;
		this.url = url;
	}
	
	@Override
	public final void run() {
		switch (mode) {
		case 0: {
			// Only forwards the pair. No dialog or network work happens in this mode.
			activity.pushSettingsUpdate(this.version, this.url);
			return;
		}
			
		case 1: {
			// Title, message, positive and negative labels are each picked by a separate switch on
			// the normalized UI language. Any value not listed falls back to English.
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			String title;
			// Keys are matched against the normalized form exactly. For example, a language
			// normalized to "pt-br" gets the Portuguese title, but one normalized to "pt" gets
			// English.
			switch (AppUtils.normalizeLanguage(AppUtils.getUiLanguage(activity))) {
				case "ar":
					title = "\u064a\u062a\u0648\u0641\u0631 \u062a\u062d\u062f\u064a\u062b";
					break;
				case "az":
					title = "Yenil\u0259m\u0259 m\u00f6vcuddur";
					break;
				case "cn":
					title = "\u6709\u53ef\u7528\u66f4\u65b0";
					break;
				case "da":
					title = "Opdatering tilg\u00e6ngelig";
					break;
				case "de":
					title = "Update verf\u00fcgbar";
					break;
				case "el":
					title = "\u0394\u03b9\u03b1\u03b8\u03ad\u03c3\u03b9\u03bc\u03b7 \u03b5\u03bd\u03b7\u03bc\u03ad\u03c1\u03c9\u03c3\u03b7";
					break;
				case "es":
					title = "Actualizaci\u00f3n disponible";
					break;
				case "fa":
					title = "\u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u0645\u0648\u062c\u0648\u062f \u0627\u0633\u062a";
					break;
				case "fr":
					title = "Mise \u00e0 jour disponible";
					break;
				case "ga":
					title = "Nuashonr\u00fa ar f\u00e1il";
					break;
				case "id":
					title = "Pembaruan tersedia";
					break;
				case "it":
					title = "Aggiornamento disponibile";
					break;
				case "kk":
					title = "\u0416\u0430\u04a3\u0430\u0440\u0442\u0443 \u049b\u043e\u043b\u0436\u0435\u0442\u0456\u043c\u0434\u0456";
					break;
				case "km":
					title = "\u1798\u17b6\u1793\u1780\u17b6\u179a\u17a2\u17b6\u1794\u17cb\u178a\u17c1\u178f";
					break;
				case "ko":
					title = "\uc5c5\ub370\uc774\ud2b8 \uc0ac\uc6a9 \uac00\ub2a5";
					break;
				case "ru":
					title = "\u0414\u043e\u0441\u0442\u0443\u043f\u043d\u043e \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435";
					break;
				case "tr":
					title = "G\u00fcncelleme var";
					break;
				case "uk":
					title = "\u0414\u043e\u0441\u0442\u0443\u043f\u043d\u0435 \u043e\u043d\u043e\u0432\u043b\u0435\u043d\u043d\u044f";
					break;
				case "uz":
					title = "Yangilanish mavjud";
					break;
				case "vi":
					title = "\u0110\u00e3 c\u00f3 b\u1ea3n c\u1eadp nh\u1eadt";
					break;
				case "pt-br":
					title = "Atualiza\u00e7\u00e3o dispon\u00edvel";
					break;
				default:
					title = "Update available";
					break;
			}
			AlertDialog.Builder withTitle = builder.setTitle(title);
			String language = AppUtils.getUiLanguage(activity);
			// A null version shows as "?", giving "New version ? is available. Download now?" in
			// English.
			String versionText = this.version != null ? this.version : "?";
			String prefix;
			String suffix;
			// The message is prefix + version + suffix. Each prefix ends with a space and each
			// suffix brings its own punctuation, so "de" with version 2.1 yields "Neue Version
			// 2.1. Jetzt herunterladen?".
			switch (AppUtils.normalizeLanguage(language)) {
				case "ar":
					prefix = "\u0625\u0635\u062f\u0627\u0631 \u062c\u062f\u064a\u062f ";
					suffix = ". \u0647\u0644 \u062a\u0631\u064a\u062f \u0627\u0644\u062a\u0646\u0632\u064a\u0644 \u0627\u0644\u0622\u0646\u061f";
					break;
				case "az":
					prefix = "Yeni versiya ";
					suffix = ". \u0130ndi y\u00fckl\u0259nsin?";
					break;
				case "cn":
					prefix = "\u65b0\u7248\u672c ";
					suffix = "\u3002\u7acb\u5373\u4e0b\u8f7d\uff1f";
					break;
				case "da":
					prefix = "Ny version ";
					suffix = ". Download nu?";
					break;
				case "de":
					prefix = "Neue Version ";
					suffix = ". Jetzt herunterladen?";
					break;
				case "el":
					prefix = "\u039d\u03ad\u03b1 \u03ad\u03ba\u03b4\u03bf\u03c3\u03b7 ";
					suffix = ". \u039b\u03ae\u03c8\u03b7 \u03c4\u03ce\u03c1\u03b1;";
					break;
				case "es":
					prefix = "Nueva versi\u00f3n ";
					suffix = ". \u00bfDescargar ahora?";
					break;
				case "fa":
					prefix = "\u0646\u0633\u062e\u0647 \u062c\u062f\u06cc\u062f ";
					suffix = ". \u0627\u06a9\u0646\u0648\u0646 \u062f\u0627\u0646\u0644\u0648\u062f \u0634\u0648\u062f\u061f";
					break;
				case "fr":
					prefix = "Nouvelle version ";
					suffix = ". T\u00e9l\u00e9charger maintenant ?";
					break;
				case "ga":
					prefix = "T\u00e1 leagan nua ";
					suffix = " ar f\u00e1il. \u00cdosl\u00f3d\u00e1il anois?";
					break;
				case "id":
					prefix = "Versi baru ";
					suffix = ". Unduh sekarang?";
					break;
				case "it":
					prefix = "Nuova versione ";
					suffix = ". Scaricarla ora?";
					break;
				case "kk":
					prefix = "\u0416\u0430\u04a3\u0430 \u043d\u04b1\u0441\u049b\u0430 ";
					suffix = ". \u049a\u0430\u0437\u0456\u0440 \u0436\u04af\u043a\u0442\u0435\u043f \u0430\u043b\u0443 \u043a\u0435\u0440\u0435\u043a \u043f\u0435?";
					break;
				case "km":
					prefix = "\u1780\u17c6\u178e\u17c2\u1790\u17d2\u1798\u17b8 ";
					suffix = "\u17d4 \u1791\u17b6\u1789\u1799\u1780\u17a5\u17a1\u17bc\u179c\u1793\u17c1\u17c7?";
					break;
				case "ko":
					prefix = "\uc0c8 \ubc84\uc804 ";
					suffix = ". \uc9c0\uae08 \ub2e4\uc6b4\ub85c\ub4dc\ud560\uae4c\uc694?";
					break;
				case "ru":
					prefix = "\u041d\u043e\u0432\u0430\u044f \u0432\u0435\u0440\u0441\u0438\u044f ";
					suffix = ". \u0421\u043a\u0430\u0447\u0430\u0442\u044c \u0441\u0435\u0439\u0447\u0430\u0441?";
					break;
				case "tr":
					prefix = "Yeni s\u00fcr\u00fcm ";
					suffix = ". \u015eimdi indirilsin mi?";
					break;
				case "uk":
					prefix = "\u041d\u043e\u0432\u0430 \u0432\u0435\u0440\u0441\u0456\u044f ";
					suffix = ". \u0417\u0430\u0432\u0430\u043d\u0442\u0430\u0436\u0438\u0442\u0438 \u0437\u0430\u0440\u0430\u0437?";
					break;
				case "uz":
					prefix = "Yangi versiya ";
					suffix = ". Hozir yuklab olish?";
					break;
				case "vi":
					prefix = "Phi\u00ean b\u1ea3n m\u1edbi ";
					suffix = ". T\u1ea3i xu\u1ed1ng ngay?";
					break;
				case "pt-br":
					prefix = "Nova vers\u00e3o ";
					suffix = ". Baixar agora?";
					break;
				default:
					prefix = "New version ";
					suffix = " is available. Download now?";
					break;
			}
			AlertDialog.Builder withMessage = withTitle.setMessage(StringConcat.concat(prefix, versionText, suffix));
			String positive;
			switch (AppUtils.normalizeLanguage(AppUtils.getUiLanguage(activity))) {
				case "ar":
					positive = "\u062a\u062d\u062f\u064a\u062b";
					break;
				case "az":
					positive = "Yenil\u0259";
					break;
				case "cn":
					positive = "\u66f4\u65b0";
					break;
				case "da":
					positive = "Opdater";
					break;
				case "de":
					positive = "Aktualisieren";
					break;
				case "el":
					positive = "\u0395\u03bd\u03b7\u03bc\u03ad\u03c1\u03c9\u03c3\u03b7";
					break;
				case "es":
					positive = "Actualizar";
					break;
				case "fa":
					positive = "\u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc";
					break;
				case "fr":
					positive = "Mettre \u00e0 jour";
					break;
				case "ga":
					positive = "Nuashonraigh";
					break;
				case "id":
					positive = "Perbarui";
					break;
				case "it":
					positive = "Aggiorna";
					break;
				case "kk":
					positive = "\u0416\u0430\u04a3\u0430\u0440\u0442\u0443";
					break;
				case "km":
					positive = "\u17a2\u17b6\u1794\u17cb\u178a\u17c1\u178f";
					break;
				case "ko":
					positive = "\uc5c5\ub370\uc774\ud2b8";
					break;
				case "ru":
					positive = "\u041e\u0431\u043d\u043e\u0432\u0438\u0442\u044c";
					break;
				case "tr":
					positive = "G\u00fcncelle";
					break;
				case "uk":
					positive = "\u041e\u043d\u043e\u0432\u0438\u0442\u0438";
					break;
				case "uz":
					positive = "Yangilash";
					break;
				case "vi":
					positive = "C\u1eadp nh\u1eadt";
					break;
				case "pt-br":
					positive = "Atualizar";
					break;
				default:
					positive = "Update";
					break;
			}
			// UpdateClickListener takes url before version, the reverse of this task's constructor
			// order.
			AlertDialog.Builder withButtons = withMessage.setPositiveButton(positive, new UpdateClickListener(activity, this.url, this.version));
			String negative;
			switch (AppUtils.normalizeLanguage(AppUtils.getUiLanguage(activity))) {
				case "ar":
					negative = "\u0644\u0627\u062d\u0642\u064b\u0627";
					break;
				case "az":
				// Azerbaijani and Turkish share one label by falling through.
				case "tr":
					negative = "Sonra";
					break;
				case "cn":
					negative = "\u7a0d\u540e";
					break;
				case "da":
					negative = "Senere";
					break;
				case "de":
					negative = "Sp\u00e4ter";
					break;
				case "el":
					negative = "\u0391\u03c1\u03b3\u03cc\u03c4\u03b5\u03c1\u03b1";
					break;
				case "es":
					negative = "M\u00e1s tarde";
					break;
				case "fa":
					negative = "\u0628\u0639\u062f\u0627\u064b";
					break;
				case "fr":
					negative = "Plus tard";
					break;
				case "ga":
					negative = "N\u00edos d\u00e9ana\u00ed";
					break;
				case "id":
					negative = "Nanti";
					break;
				case "it":
					negative = "Pi\u00f9 tardi";
					break;
				case "kk":
					negative = "\u041a\u0435\u0439\u0456\u043d\u0456\u0440\u0435\u043a";
					break;
				case "km":
					negative = "\u1780\u17d2\u179a\u17c4\u1799\u1798\u1780";
					break;
				case "ko":
					negative = "\ub098\uc911\uc5d0";
					break;
				case "ru":
					negative = "\u041f\u043e\u0437\u0436\u0435";
					break;
				case "uk":
					negative = "\u041f\u0456\u0437\u043d\u0456\u0448\u0435";
					break;
				case "uz":
					negative = "Keyinroq";
					break;
				case "vi":
					negative = "\u0110\u1ec3 sau";
					break;
				case "pt-br":
					negative = "Depois";
					break;
				default:
					negative = "Later";
					break;
			}
			// A null listener means the negative button only dismisses the dialog.
			withButtons.setNegativeButton(negative, null).show();
			return;
		}
			
		default: {
			// In this mode the first string is the page URL and the second one the version.
			String pageUrl = this.version;
			String version = this.url;
			try {
				// A new client with the library's default timeouts is built for each run.
				OkHttpClient httpClient = new OkHttpClient();
				Request.Builder requestBuilder = new Request.Builder();
				requestBuilder.url(pageUrl);
				Response response = httpClient.newCall(requestBuilder.build()).execute();
				// Only a successful response with a body is read and maybe written. Other outcomes
				// write nothing and post nothing.
				if (response.isSuccessful()) {
					ResponseBody body = response.body();
					if (body != null) {
						// Reads the whole body into memory, so the bytes are checked and written
						// from one buffer.
						byte[] bytes = body.bytes();
						String content = new String(bytes, "UTF-8");
						// Only content that contains a closing </html> tag is stored, so a
						// truncated or non-HTML body leaves the existing file alone.
						if (content.contains("</html>")) {
							// Overwrites vpnbox.html in the app's private files directory on each
							// successful fetch.
							File htmlFile = new File(activity.getFilesDir(), "vpnbox.html");
							// Sentry's file instrumentation wraps the stream. The catch below
							// closes it if write fails and keeps a close failure as a suppressed
							// exception, as try-with-resources would.
							FileOutputStream os = SentryFileOutputStream.Factory.create(new FileOutputStream(htmlFile), htmlFile);
							try {
								os.write(bytes);
							} catch (Throwable t) {
								try {
									os.close();
								} catch (Throwable t2) {
									t.addSuppressed(t2);
								}
								throw t;
							}
							os.close();
							io.sentry.android.core.SentryLogcatAdapter.d("Update", "HTML updated to " + version);
							// Posted only after the stream is closed, so the UI thread sees the
							// complete file together with its version.
							activity.runOnUiThread(new androidx.emoji2.text.AppRunnable(activity, htmlFile, version, 7)); 
						}
					}
				} else {
					// A failed response is closed unread, and nothing is written.
					response.close();
				}
			} catch (Exception e) {
				// Failures are logged, not rethrown. Any failure before the file is opened leaves
				// the earlier vpnbox.html as it was.
				io.sentry.android.core.SentryLogcatAdapter.e("Update", "Failed to update HTML", e);
			}
			return;
		}
		}
	}
}
