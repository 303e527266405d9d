package p4;

import android.os.Bundle;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Stand-in for a merged library class; (kind, target) is the task listener that resumes a coroutine (not rebuilt: does nothing).
 * Also Firebase Messaging's NotificationParams (bundle): isNotification(bundle) tells whether a message carries a notification body.
 */
public class c_2 implements OnCompleteListener {
    public int kind;
    public Object target;
    public Bundle bundle;

    public c_2(Bundle bundle) {
        this.bundle = bundle;
    }

    public static boolean isNotification(Bundle bundle) {
        return bundle != null && bundle.getString("gcm.n.body") != null;
    }

    public String getString(String key) {
        return bundle.getString(key);
    }

    public c_2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onComplete(Task task) {
    }
}
