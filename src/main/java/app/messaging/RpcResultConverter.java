package app.messaging;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.CompletableTask;

import java.io.IOException;

public final class RpcResultConverter
    implements Continuation, SuccessContinuation
{
    public static final RpcResultConverter bundleConverter = new RpcResultConverter(0);
    public static final RpcResultConverter notificationConverter = new RpcResultConverter(1);
    public static final RpcResultConverter plainConverter = new RpcResultConverter(2);
    /**
     * 0 returns the Bundle of a successful task. Every other kind, including 2, extracts the
     * notification_data intent. then(Object) ignores kind.
     */
    public final int kind;

    public Object then(Task task)
        throws IOException
    {
        switch (kind)
        {
        default:
            // A non-Bundle result throws ClassCastException. A missing key returns null, not an
            // empty wrapper.
            Intent intent = (Intent)((Bundle)task.getResult()).getParcelable("notification_data");
            if (intent != null)
            {
                return new IntentParcelable(intent);
            } else
            {
                return null;
            }

        case 0:
            if (task.isSuccessful())
            {
                return (Bundle)task.getResult();
            }
            if (Log.isLoggable("Rpc", Log.DEBUG))
            {
                "Error making request: ".concat(String.valueOf(task.getException()));
            }
            // Any failed task surfaces as this IOException, with task.getException() kept as the cause.
            throw new IOException("SERVICE_NOT_AVAILABLE", task.getException());
        }
    }

    public CompletableTask then(Object result)
    {
        Bundle bundle = (Bundle)result;
        // Reading the static field triggers the class's initialization
        int ignored = b.h;
        // A bundle carrying a messenger yields an empty result
        if (bundle != null && bundle.containsKey("google.messenger"))
        {
            return a.a_2.forResult(null);
        }

        return a.a_2.forResult(bundle);
    }

    public RpcResultConverter(int kind)
    {
        this.kind = kind;
    }
}
