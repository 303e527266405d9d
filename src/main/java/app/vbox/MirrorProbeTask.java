/*
 * Races one mirror candidate against the others, each task running its own OkHttp call. A response
 * counts as valid only if it succeeds and carries a body of at most 65536 characters holding a
 * non-empty JSON array of strings that all start with "http". The first valid probe, chosen by
 * compareAndSet on the shared won flag, records its index and mirror, cancels every other call in
 * the shared list and counts down the latch. Invalid or losing probes leave that shared state
 * untouched.
 */
package app.vbox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;
import io.sentry.android.core.SentryLogcatAdapter;

import org.json.JSONArray;

public final class MirrorProbeTask implements Runnable {
    public final Call call;
    public final AtomicBoolean won;
    public final AtomicReference<int[]> winnerIndex;
    public final int index;
    public final AtomicReference<String> winnerMirror;
    public final String mirror;
    public final ArrayList<Call> calls;
    public final CountDownLatch latch;

    public MirrorProbeTask(Call call, AtomicBoolean won, AtomicReference<int[]> winnerIndex, int index, AtomicReference<String> winnerMirror, String mirror, ArrayList<Call> calls, CountDownLatch latch) {
        this.call = call;
        this.won = won;
        this.winnerIndex = winnerIndex;
        this.index = index;
        this.winnerMirror = winnerMirror;
        this.mirror = mirror;
        this.calls = calls;
        this.latch = latch;
    }

    @Override
    public final void run() {
        try {
            // A call cancelled by the winning probe ends with an IOException, which the outer
            // catch ignores silently.
            Response resp = call.execute();
            try {
                boolean valid = false;
                if (resp.isSuccessful()) {
                    ResponseBody body = resp.body();
                    // contentLength is -1 when the server sends no length, which passes this
                    // check; the length check on the text read below still bounds such bodies.
                    if (body != null && body.contentLength() <= 65536) {
                        String raw = body.string();
                        if (raw.length() <= 65536) {
                            JSONArray arr;
                            try {
                                arr = new JSONArray(raw);
                            } catch (Exception e) {
                                // плохой JSON — это не зеркало
                                resp.close();
                                // Early returns close the response themselves because the close
                                // after this try block is not reached.
                                return;
                            }
                            if (arr.length() == 0) {
                                resp.close();
                                return;
                            }
                            // каждый элемент должен быть непустой ссылкой на http(s)
                            boolean ok = true;
                            for (int i = 0; i < arr.length(); i++) {
                                String item = arr.optString(i);
                                // Both http and https links pass, since only the "http" prefix is
                                // checked.
                                if (item == null || item.isEmpty() || !item.startsWith("http")) {
                                    ok = false;
                                    break;
                                }
                            }
                            if (ok) {
                                valid = true;
                            }
                        }
                    }
                }
                // Only one probe can flip won from false to true, so a valid mirror that finishes
                // later is ignored.
                if (valid && won.compareAndSet(false, true)) {
                    winnerIndex.set(new int[] { index });
                    winnerMirror.set(mirror);
                    // Отменяем остальные запросы гонки
                    synchronized (calls) {
                        for (Call c : calls) {
                            if (c == call) continue;
                            if (!c.isCanceled()) {
                                c.cancel();
                            }
                        }
                    }
                    latch.countDown();
                }
            } catch (Throwable t) {
                // Any other failure still closes the response and keeps a close failure as a
                // suppressed exception on the original.
                try { resp.close(); } catch (Throwable t2) { t.addSuppressed(t2); }
                throw t;
            }
            resp.close();
        } catch (IOException ignored) {
        } catch (Exception e) {
            SentryLogcatAdapter.w("MirrorManager", "race probe error " + mirror + ": " + e.getMessage());
        }
    }
}
