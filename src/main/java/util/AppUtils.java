/*
 * Static helpers for an Android app: user-facing strings in many languages, theme color lookup,
 * system-bar layout flags, reading an emoji metadata block out of a memory-mapped font file, and
 * suspending until a task completes. Each text helper reads the "ui_language" preference through
 * getUiLanguage on every call, which reduces it with normalizeLanguage to a short code, and then
 * picks a fixed string in a switch, falling back to English. Nothing is cached between calls. The
 * abstract instance side only carries the variant value that toString and hashCode branch on.
 */
package util;

import a5.t1_2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;

import kotlin.coroutines.Continuation;

import com.google.android.gms.internal.measurement.k4_2;

import androidx.core.view.WindowCompat;

import com.google.android.gms.tasks.CompletableTask;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.util.Locale;
import java.util.concurrent.CancellationException;

import app.vbox.DownloadService;
import app.vbox.MainActivity;

import androidx.core.graphics.ColorUtils;

public abstract class AppUtils {

    /**
     * Selects the behavior of toString and hashCode. It is final and the only constructor assigns
     * 11, so instances take the case 11 branch in both methods.
     */
    public final int variant;

    public AppUtils() {
        variant = 11;
    }

    /**
     * Returns the outcome at once when task.isComplete() is true. Otherwise it registers a listener and
     * returns whatever cancellable.getResult() yields.
     */
    public static final Object awaitTask(CompletableTask task, Continuation continuation) {
        // Every throwable, including a checked exception stored on the task, goes through the
        // catch below and is rethrown unchanged by sneakyThrow, so this method needs no throws
        // clause.
        try {
            Object result;
            Exception e;
            // A non-null task.getException() is checked before the cancellation flag, so it wins when both
            // are set.
            if (task.isComplete()) {
                e = task.getException();
                if (e != null) {
                    throw e;
                } else if (task.canceled) {
                    throw new CancellationException("Task " + task + " was cancelled normally.");
                } else {
                    result = task.getResult();
                }
            } else {
                // The listener is added only after initCancellability() has run on the cancellable.
                j7.CancellableContinuationImpl cancellable = new j7.CancellableContinuationImpl(1, k4_2.intercepted(continuation));
                cancellable.initCancellability();
                task.addOnCompleteListener(kotlinx.coroutines.tasks.DirectExecutor.INSTANCE, new p4.c_2(5, cancellable));
                result = cancellable.getResult();
            }
            return result;
        } catch (Throwable e) {
            // sneakyThrow never returns normally. Its RuntimeException return type only lets the
            // compiler see that this path ends in a throw.
            throw sneakyThrow(e);
        }
    }

    /**
     * Checks the lower bound first, so when min exceeds max the lower bound wins: clamp(5, 10, 0)
     * returns 10, and clamp(15, 0, 10) returns 10.
     */
    public static int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        return value > max ? max : value;
    }

    /**
     * Builds the notification hint for installing a downloaded item. The code comes from
     * getUiLanguage, and normalizing it again leaves it unchanged, for example "cn" stays "cn".
     * The codes "ja", "ka" and "he" that normalizeLanguage can yield have no case here, so they
     * get the English text.
     */
    public static String getInstallHint(DownloadService service, String text) {
        String lang = getUiLanguage(service);
        // A null or empty text counts as absent, so the plain phrase is returned with no trailing
        // space.
        boolean hasText = text != null && !text.isEmpty();
        String suffix = hasText ? " " + text : "";
        String normalized = normalizeLanguage(lang);
        switch (normalized) {
            case "ar":
                return "اضغط للتثبيت" + suffix;
            case "az":
                // Some languages put the text before or inside the phrase instead of appending it.
                // With "tr" and text "App", the result starts with "App " followed by the Turkish
                // phrase. With no text, a separate phrase is used.
                return hasText ? text + " tətbiqini quraşdırmaq üçün toxunun" : "Quraşdırmaq üçün toxunun";
            case "cn":
                return "点击安装" + suffix;
            case "da":
                return "Tryk for at installere" + suffix;
            case "de":
                return "Tippen zum Installieren von" + suffix;
            case "el":
                return "Πατήστε για να εγκαταστήσετε το" + suffix;
            case "es":
                return "Toca para instalar" + suffix;
            case "fa":
                return hasText ? "برای نصب " + text + " ضربه بزنید" : "برای نصب ضربه بزنید";
            case "fr":
                return "Appuyez pour installer" + suffix;
            case "ga":
                return hasText ? "Tapáil chun " + text + " a shuiteáil" : "Tapáil chun a shuiteáil";
            case "id":
                return "Ketuk untuk menginstal" + suffix;
            case "it":
                return "Tocca per installare" + suffix;
            case "kk":
                return hasText ? text + " қолданбасын орнату үшін түртіңіз" : "Орнату үшін түртіңіз";
            case "km":
                return "ចុចដើម្បីដំឡើង" + suffix;
            case "ko":
                return hasText ? text + " 설치하기" : "설치하려면 탭하세요";
            case "ru":
                return "Нажмите, чтобы установить" + suffix;
            case "tr":
                return hasText ? text + " uygulamasını yüklemek için dokunun" : "Yüklemek için dokunun";
            case "uk":
                return "Натисніть, щоб встановити" + suffix;
            case "uz":
                return hasText ? text + " ilovasini o‘rnatish uchun bosing" : "O‘rnatish uchun bosing";
            case "vi":
                return "Chạm để cài đặt" + suffix;
            case "pt-br":
                return "Toque para instalar" + suffix;
            // Covers "en", any code without a case, and the empty string that a whitespace-only
            // preference normalizes to.
            default:
                return "Tap to install" + suffix;
        }
    }

    /**
     * Same language selection and text placement as getInstallHint, with phrases for opening
     * instead of installing.
     */
    public static String getOpenHint(DownloadService service, String text) {
        String lang = getUiLanguage(service);
        boolean hasText = text != null && !text.isEmpty();
        String suffix = hasText ? " " + text : "";
        String normalized = normalizeLanguage(lang);
        switch (normalized) {
            case "ar":
                return "اضغط لفتح" + suffix;
            case "az":
                return hasText ? text + " faylını açmaq üçün toxunun" : "Açmaq üçün toxunun";
            case "cn":
                return "点击打开" + suffix;
            case "da":
                return "Tryk for at åbne" + suffix;
            case "de":
                return "Tippen zum Öffnen von" + suffix;
            case "el":
                return "Πατήστε για να ανοίξετε το" + suffix;
            case "es":
                return "Toca para abrir" + suffix;
            case "fa":
                return hasText ? "برای باز کردن " + text + " ضربه بزنید" : "برای باز کردن ضربه بزنید";
            case "fr":
                return "Appuyez pour ouvrir" + suffix;
            case "ga":
                return hasText ? "Tapáil chun " + text + " a oscailt" : "Tapáil chun a oscailt";
            case "id":
                return "Ketuk untuk membuka" + suffix;
            case "it":
                return "Tocca per aprire" + suffix;
            case "kk":
                return hasText ? text + " файлын ашу үшін түртіңіз" : "Ашу үшін түртіңіз";
            case "km":
                return "ចុចដើម្បីបើក" + suffix;
            case "ko":
                return hasText ? text + " 열기" : "열려면 탭하세요";
            case "ru":
                return "Нажмите, чтобы открыть" + suffix;
            case "tr":
                return hasText ? text + " dosyasını açmak için dokunun" : "Açmak için dokunun";
            case "uk":
                return "Натисніть, щоб відкрити" + suffix;
            case "uz":
                return hasText ? text + " faylini ochish uchun bosing" : "Ochish uchun bosing";
            case "vi":
                return "Chạm để mở" + suffix;
            case "pt-br":
                return "Toque para abrir" + suffix;
            default:
                return "Tap to open" + suffix;
        }
    }

    /**
     * Returns a fixed phrase with no argument. The language is resolved the same way as in the
     * hint methods.
     */
    public static String getDownloadCompleteText(DownloadService service) {
        String lang = getUiLanguage(service);
        String normalized = normalizeLanguage(lang);
        switch (normalized) {
            case "ar":
                return "اكتمل التنزيل";
            case "az":
                return "Yükləmə tamamlandı";
            case "cn":
                return "下载完成";
            case "da":
                return "Download fuldført";
            case "de":
                return "Download abgeschlossen";
            case "el":
                return "Η λήψη ολοκληρώθηκε";
            case "es":
                return "Descarga completada";
            case "fa":
                return "بارگیری تمام شد";
            case "fr":
                return "Téléchargement terminé";
            case "ga":
                return "Íoslódáil críochnaithe";
            case "id":
                return "Unduhan selesai";
            case "it":
                return "Download completato";
            case "kk":
                return "Жүктеу аяқталды";
            case "km":
                return "ទាញយកបានបញ្ចប់";
            case "ko":
                return "다운로드 완료";
            case "ru":
                return "Загрузка завершена";
            case "tr":
                return "İndirme tamamlandı";
            case "uk":
                return "Завантаження завершено";
            case "uz":
                return "Yuklab olindi";
            case "vi":
                return "Tải xong";
            case "pt-br":
                return "Download concluído";
            default:
                return "Download complete";
        }
    }

    /**
     * Fails with IllegalArgumentException on a null context before querying. The result is true
     * only when the check returns PERMISSION_GRANTED.
     */
    public static boolean hasPermission(Context context, String permission) {
        requireNotNull(context, "The application context is required.");
        // Checks this process's own pid and uid.
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Null-tolerant equality: two nulls are equal, a null first argument with a non-null second is
     * not, and otherwise obj1.equals decides.
     */
    public static boolean objectsEqual(Object obj1, Object obj2) {
        return obj1 == obj2 || (obj1 != null && obj1.equals(obj2));
    }

    /**
     * Resolves a theme attribute to a color, returning defaultColor only when t1_2.resolve gives
     * null.
     */
    public static int getThemeColor(Context context, int attr, int defaultColor) {
        Integer color;
        TypedValue typedValue = t1_2.resolve(context, attr);
        if (typedValue != null) {
            int resourceId = typedValue.resourceId;
            // A non-zero resourceId means the attribute points at a color resource, which is
            // looked up. Otherwise the raw data field is taken as the color integer itself.
            color = resourceId != 0 ? androidx.core.content.ContextCompat.getColor(context, resourceId) : typedValue.data;
        } else {
            color = null;
        }
        return color != null ? color : defaultColor;
    }

    /**
     * Same resourceId-or-data choice as getThemeColor, but with no default and no null check. The
     * view's canonical class name is passed along with the attribute and context.
     */
    public static int getViewThemeColor(View view, int attr) {
        Context context = view.getContext();
        TypedValue themedTypedValue = t1_2.resolveTypedValueOrThrow(
                attr,
                view.getContext(),
                view.getClass().getCanonicalName()
        );
        int resourceId = themedTypedValue.resourceId;
        return resourceId != 0 ? androidx.core.content.ContextCompat.getColor(context, resourceId) : themedTypedValue.data;
    }

    /**
     * The preference is read on each call. A missing or empty value gives "en", and anything else
     * is normalized, so "zh_CN" becomes "cn".
     */
    public static String getUiLanguage(Context context) {
        String language = context
                .getSharedPreferences("vpnbox_prefs", Context.MODE_PRIVATE)
                .getString("ui_language", null);
        // A value of only spaces is not empty here, but it trims to "" in normalizeLanguage, and
        // "" then hits the English default in every switch.
        return (language == null || language.isEmpty()) ? "en" : normalizeLanguage(language);
    }

    /**
     * Fixed dialog title per language, resolved like the other text helpers.
     */
    public static String getNoticeTitle(Context context) {
        String language = getUiLanguage(context);
        String normalized = normalizeLanguage(language);
        switch (normalized) {
            case "ar":
                return "تنبيه";
            case "az":
                return "Bildiriş";
            case "cn":
                return "提示";
            case "da":
                return "Meddelelse";
            case "de":
                return "Hinweis";
            case "el":
                return "Ειδοποίηση";
            case "es":
                return "Aviso";
            case "fa":
                return "اعلان";
            case "fr":
                return "Avis";
            case "ga":
                return "Fógra";
            case "id":
                return "Pemberitahuan";
            case "it":
                return "Avviso";
            case "kk":
                return "Хабарлама";
            case "km":
                return "ការជូនដំណឹង";
            case "ko":
                return "알림";
            case "ru":
                return "Уведомление";
            case "tr":
                return "Bildirim";
            case "uk":
                return "Повідомлення";
            case "uz":
                return "Xabar";
            case "vi":
                return "Thông báo";
            case "pt-br":
                return "Aviso";
            default:
                return "Notice";
        }
    }

    /**
     * Label for the automatic icon choice. formatIconLabel uses the same prefixes with a given
     * name instead of the automatic word.
     */
    public static String getIconLabel(MainActivity activity) {
        String language = getUiLanguage(activity);
        String normalized = normalizeLanguage(language);
        switch (normalized) {
            case "ar":
                return "الأيقونة: تلقائي";
            case "az":
                return "İkon: Avto";
            case "cn":
                return "图标：自动";
            case "da":
                return "Ikon: Auto";
            case "de":
                return "Symbol: Automatik";
            case "el":
                return "Εικονίδιο: Αυτόματο";
            case "es":
                return "Icono: Automático";
            case "fa":
                return "آیکن: خودکار";
            case "fr":
                return "Icône : Auto";
            case "ga":
                return "Deilbhín: Uathoibríoch";
            case "id":
                return "Ikon: Otomatis";
            case "it":
                return "Icona: Auto";
            case "kk":
                return "Белгіше: Авто";
            case "km":
                return "រូបតំណាង៖ ស្វ័យប្រវត្តិ";
            case "ko":
                return "아이콘: 자동";
            case "ru":
                return "Иконка: авто";
            case "tr":
                return "Simge: Otomatik";
            case "uk":
                return "Піктограма: авто";
            case "uz":
                return "Belgi: Avto";
            case "vi":
                return "Biểu tượng: Tự động";
            case "pt-br":
                return "Ícone: Automático";
            default:
                return "Icon: Auto";
        }
    }

    /**
     * iconName is concatenated as given, so a null name appears as "null" after the prefix.
     */
    public static String formatIconLabel(MainActivity activity, String iconName) {
        String language = getUiLanguage(activity);
        String normalized = normalizeLanguage(language);
        switch (normalized) {
            case "ar":
                return "الأيقونة: " + iconName;
            case "az":
                return "İkon: " + iconName;
            case "cn":
                return "图标：" + iconName;
            case "da":
                return "Ikon: " + iconName;
            case "de":
                return "Symbol: " + iconName;
            case "el":
                return "Εικονίδιο: " + iconName;
            case "es":
                return "Icono: " + iconName;
            case "fa":
                return "آیکن: " + iconName;
            case "fr":
                return "Icône : " + iconName;
            case "ga":
                return "Deilbhín: " + iconName;
            case "id":
                return "Ikon: " + iconName;
            case "it":
                return "Icona: " + iconName;
            case "kk":
                return "Белгіше: " + iconName;
            case "km":
                return "រូបតំណាង៖ " + iconName;
            case "ko":
                return "아이콘: " + iconName;
            case "ru":
                return "Иконка: " + iconName;
            case "tr":
                return "Simge: " + iconName;
            case "uk":
                return "Піктограма: " + iconName;
            case "uz":
                return "Belgi: " + iconName;
            case "vi":
                return "Biểu tượng: " + iconName;
            case "pt-br":
                return "Ícone: " + iconName;
            default:
                return "Icon: " + iconName;
        }
    }

    /**
     * The parameter called baseAlpha is passed as the background color of compositeColors. Only
     * color's alpha is scaled: with alpha 0x80 and a factor of 0.5, Math.round(128 * 0.5) gives
     * 64, so 0x40 is used before compositing over that background.
     */
    public static int blendColorAlpha(int baseAlpha, int color, float alpha) {
        return ColorUtils.compositeColors(
                ColorUtils.setAlphaComponent(
                        color,
                        Math.round(Color.alpha(color) * alpha)
                ),
                baseAlpha
        );
    }

    /**
     * Trims, lower-cases with Locale.ROOT and turns underscores into hyphens before matching, so "
     * PT_BR " becomes "pt-br". Chinese variants collapse to "cn", plain "pt" maps to "pt-br", and
     * the listed codes map to "en". Codes with no rule come back normalized but otherwise as
     * given, for example "pt-pt". The output is stable when fed back in.
     */
    public static String normalizeLanguage(String language) {
        if (language == null) return "en";
        String normalized = language.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        switch (normalized) {
            case "zh":
            case "zh-hans":
            case "zh-cn":
            case "zh-sg":
                return "cn";
            // languages without translations fall back to English
            case "be":
            case "be-by":
            case "hi":
            case "hi-in":
            case "ky":
            case "ky-kg":
            case "tg":
            case "tg-tj":
            case "tk":
            case "tk-tm":
                return "en";
            case "pt":
            case "pt-br":
                return "pt-br";
        }
        // Prefix checks catch any region suffix, so "ja-jp" gives "ja", and "iw-il" gives "he".
        if ("ja".equals(normalized) || normalized.startsWith("ja-")) return "ja";
        if ("ka".equals(normalized) || normalized.startsWith("ka-")) return "ka";
        if ("iw".equals(normalized) || normalized.startsWith("iw-")) return "he";
        return normalized;
    }

    /**
     * Reads through a duplicate, so the caller's buffer position is not moved. The header is
     * parsed big-endian: a 4-byte field is skipped, then an unsigned 16-bit table count is read,
     * then 6 more bytes are skipped, leaving the position at the first 16-byte table record. An
     * IOException is thrown when the count exceeds 100, when no matching table is found, or when
     * no matching entry exists in it.
     */
    public static androidx.emoji2.text.flatbuffer.MetadataList readMetadata(MappedByteBuffer byteBuffer) throws IOException {
        ByteBuffer data = byteBuffer.duplicate();
        data.order(ByteOrder.BIG_ENDIAN);
        data.position(data.position() + 4);
        // Masking with 65535 reads the short as unsigned, so a stored 0xFFFF is 65535 and is
        // rejected, not treated as -1.
        int tableCount = data.getShort() & 65535;
        if (tableCount > 100) {
            throw new IOException("Cannot read metadata.");
        }
        data.position(data.position() + 6);
        long metaOffset = -1;
        // Each record is 16 bytes: a tag, 4 skipped bytes, an unsigned 32-bit offset and 4 more
        // skipped bytes. The loop stops at the first matching tag.
        for (int i = 0; i < tableCount; i++) {
            int tag = data.getInt();
            data.position(data.position() + 4);
            // Masking keeps offsets above 2^31 positive in the long.
            long offset = data.getInt() & 4294967295L;
            data.position(data.position() + 4);
            // "meta" table
            if (1835365473 == tag) {
                metaOffset = offset;
                break;
            }
        }
        if (-1 != metaOffset) {
            // metaOffset is an absolute index in the buffer, so the relative step moves the
            // position to exactly metaOffset. For example, at position 44 with metaOffset 300, the
            // step is 256.
            int position = (int) (metaOffset - data.position());
            data.position(data.position() + position);
            // Skips 12 bytes of the table header to reach its unsigned 32-bit entry count.
            data.position(data.position() + 12);
            long entryCount = data.getInt() & 4294967295L;
            for (int i = 0; i < entryCount; i++) {
                int entryTag = data.getInt();
                // Each entry is 12 bytes: tag, offset relative to the table start, and a third int
                // that is read only to advance.
                long entryOffset = data.getInt() & 4294967295L;
                data.getInt();
                // "Emji" or "emji" entry
                if (1164798569 == entryTag || 1701669481 == entryTag) {
                    // The entry offset is relative to the table, so 40 within a table at 300 lands
                    // at absolute 340.
                    data.position((int) (entryOffset + metaOffset));
                    androidx.emoji2.text.flatbuffer.MetadataList metadata = new androidx.emoji2.text.flatbuffer.MetadataList();
                    // Everything from here on is little-endian. The buffer keeps this order when
                    // stored in metadata.buffer.
                    data.order(ByteOrder.LITTLE_ENDIAN);
                    // The int at the entry start is an offset to the root table, counted from that
                    // same position.
                    int tablePosition = data.position() + data.getInt(data.position());
                    metadata.buffer = data;
                    metadata.position = tablePosition;
                    // vtableStart is tablePosition minus the int stored at tablePosition.
                    metadata.vtableStart = tablePosition - data.getInt(tablePosition);
                    metadata.vtableSize = metadata.buffer.getShort(metadata.vtableStart);
                    return metadata;
                }
            }
        }
        // Reached when no table matched, leaving metaOffset at -1, or when the table has no
        // matching entry.
        throw new IOException("Cannot read metadata.");
    }

    /**
     * Throws IllegalArgumentException with the given message, never NullPointerException.
     */
    public static void requireNotNull(Object obj, String message) {
        if (obj == null) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * On API level R and above, the choice is delegated to WindowCompat. Below it, only the three
     * layout flags are changed, and any other system UI visibility bits already set on the decor
     * view are kept.
     */
    public static void setDecorFitsSystemWindows(Window window, boolean decorFitsSystemWindows) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            WindowCompat.setDecorFitsSystemWindows(window, decorFitsSystemWindows);
        } else {
            View decor = window.getDecorView();
            int flags = decor.getSystemUiVisibility();
            // layout flags for drawing behind the system bars
            if (decorFitsSystemWindows) {
                // Fitting the system windows clears all three flags, so content is laid out inside
                // the bars again.
                flags &= ~(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } else {
                // Not fitting sets all three, letting content extend under the status and
                // navigation bars.
                flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            }
            decor.setSystemUiVisibility(flags);
        }
    }

    public static String getConnectingText(Context context) {
        // Switches on getUiLanguage directly without a second normalization, which gives the same
        // code because normalizeLanguage returns the same value when given its own output.
        switch (getUiLanguage(context)) {
            case "ru":
                return "Подключение…";
            case "fa":
                return "در حال اتصال…";
            case "ar":
                return "جارٍ الاتصال…";
            case "el":
                return "Σύνδεση…";
            case "cn":
                return "正在连接…";
            case "es":
                return "Conectando…";
            case "fr":
                return "Connexion…";
            case "id":
                return "Menghubungkan…";
            case "de":
                return "Verbindung wird hergestellt…";
            case "it":
                return "Connessione…";
            case "pt-br":
                return "Conectando…";
            case "vi":
                return "Đang kết nối…";
            case "tr":
                return "Bağlanıyor…";
            case "ko":
                return "연결 중…";
            case "da":
                return "Opretter forbindelse…";
            case "uk":
                return "Підключення…";
            case "az":
                return "Qoşulur…";
            case "ga":
                return "Ag ceangal…";
            case "kk":
                return "Қосылуда…";
            case "uz":
                return "Ulanmoqda…";
            case "km":
                return "កំពុងតភ្ជាប់…";
            default:
                return "Connecting…";
        }
    }

    /**
     * Maps ordinals 0 to 4 onto 1 to 5. Any other value, including negatives, gives 0.
     */
    public static int toDisplayIndex(int ordinal) {
        switch (ordinal) {
            case 0: return 1;
            case 1: return 2;
            case 2: return 3;
            case 3: return 4;
            case 4: return 5;
            default: return 0;
        }
    }

    /**
     * Searches the values 1, 2 and 3 for one whose value minus one equals displayIndex: 0 gives 1,
     * 1 gives 2 and 2 gives 3. Any other input, such as 4 or -1, falls through to 1.
     */
    public static int fromDisplayIndex(int displayIndex) {
        int[] displayTypes = new int[]{1, 2, 3};

        for (int i = 0; i < displayTypes.length; i++) {
            int value = displayTypes[i];
            int index = value - 1;
            if (value == 0) {
                throw null;
            }
            if (index == displayIndex) {
                return value;
            }
        }

        return 1;
    }

    @Override
    public int hashCode() {
        // With variant 11, the hash comes from the simple class name string, so all instances of
        // the same runtime class share one hash code.
        switch (variant) {
            case 11:
                return toString().hashCode();
            default:
                return super.hashCode();
        }
    }

    /**
     * With variant 11, the result is the Kotlin simple name of the runtime subclass. checkNotNull
     * fails if that name is null, for example for an anonymous class.
     */
    @Override
    public String toString() {
        switch (variant) {
            case 11: {
                // simple name of the runtime class
                String name = kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(getClass()).getSimpleName();
                kotlin.jvm.internal.Intrinsics.checkNotNull(name);
                return name;
            }
            default:
                return super.toString();
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as is, and T is
        // inferred as an unchecked type at the call site so no throws clause is required.
        throw (T) thrown;
    }
}
