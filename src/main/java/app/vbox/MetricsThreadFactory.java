/*
 * Every thread gets the same fixed name and is a daemon, so metrics threads do not keep the
 * runtime from exiting.
 */
package app.vbox;

import java.util.concurrent.ThreadFactory;

/**
 * ThreadFactory для создания потоков метрик
 */
public final class MetricsThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable r) {
        Thread t = new Thread(r, "vpnbox-metrics-debug");
        t.setDaemon(true);
        return t;
    }
}
