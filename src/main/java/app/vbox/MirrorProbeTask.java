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
    public final Call self;
    public final AtomicBoolean won;
    public final AtomicReference winner;
    public final int index;
    public final AtomicReference winnerHost;
    public final String host;
    public final ArrayList peers;
    public final CountDownLatch latch;

    public MirrorProbeTask(Call self, AtomicBoolean won, AtomicReference winner, int index, AtomicReference winnerHost, String host, ArrayList peers, CountDownLatch latch) {
        this.self = self;
        this.won = won;
        this.winner = winner;
        this.index = index;
        this.winnerHost = winnerHost;
        this.host = host;
        this.peers = peers;
        this.latch = latch;
    }

    @Override
    public final void run() {
        try {
            Response resp = self.execute();
            try {
                boolean valid = false;
                if (resp.isSuccessful()) {
                    ResponseBody body = resp.body();
                    if (body != null && body.contentLength() <= 65536) {
                        String raw = body.string();
                        if (raw.length() <= 65536) {
                            JSONArray arr;
                            try {
                                arr = new JSONArray(raw);
                            } catch (Exception e) {
                                // плохой JSON — это не зеркало
                                resp.close();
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
                if (valid && won.compareAndSet(false, true)) {
                    winner.set(new int[] { index });
                    winnerHost.set(host);
                    // Отменяем остальные запросы гонки
                    synchronized (peers) {
                        for (Object o : peers) {
                            Call c = (Call) o;
                            if (c == self) continue;
                            if (!c.isCanceled()) {
                                c.cancel();
                            }
                        }
                    }
                    latch.countDown();
                }
            } catch (Throwable t) {
                try { resp.close(); } catch (Throwable t2) { t.addSuppressed(t2); }
                throw t;
            }
            resp.close();
        } catch (IOException ignored) {
        } catch (Exception e) {
            SentryLogcatAdapter.w("MirrorManager", "race probe error " + host + ": " + e.getMessage());
        }
    }
}
