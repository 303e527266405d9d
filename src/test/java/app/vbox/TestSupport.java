package app.vbox;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

/** For tests run one after another in one process, which the app only ever sees once in its life. */
final class TestSupport {
    private TestSupport() {}

    /** Clears what the app keeps in statics for the process's life and would carry into the next test. */
    static void resetProcessState() throws Exception {
        MirrorManager.instance = null; // bound to an earlier test's mirror list
        GenericWrapper.instance = null; // an earlier test's preferences
        Field roots = FileProvider.class.getDeclaredField("sCache"); // an earlier test's data dirs
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance"); // earlier activities' receivers
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    /** Ends the test's app as the system would end the process's screens, then stops the backend. */
    static void shutDown(Host host) {
        if (host.main != null && !host.main.get().isDestroyed()) host.main.pause().stop().destroy();
        host.close();
    }

    /** Runs the app until the condition holds, for at most 10 s. */
    static void await(Host host, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) host.pump(50);
        if (!condition.call()) throw new AssertionError("condition not reached in 10 s");
    }
}
