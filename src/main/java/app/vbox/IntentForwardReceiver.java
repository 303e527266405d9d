/*
 * Hands each non-null broadcast intent to the MainActivity found last in App.activities, running
 * TaskRunnable action 21 with a copy on that activity's UI thread. The intent is dropped when no
 * such activity exists or it is finishing or destroyed.
 */
package app.vbox;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.tasks.TaskRunnable;

public final class IntentForwardReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        Intent copy = new Intent(intent);
        MainActivity main = null;
        for (int i = App.activities.size() - 1; i >= 0; i--) {
            Activity a = App.activities.get(i);
            if (a instanceof MainActivity) {
                main = (MainActivity) a;
                break;
            }
        }
        if (main != null && !main.isFinishing() && !main.isDestroyed()) {
            main.runOnUiThread(new TaskRunnable(main, 21, copy));
        }
    }
}
