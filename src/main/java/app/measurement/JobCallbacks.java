/*
 * Callbacks a job host invokes to accept an id, run jobs and handle intents.
 */
package app.measurement;

import android.app.job.JobParameters;
import android.content.Intent;

public interface JobCallbacks {

    boolean accept(int i);

    void runJob(JobParameters jobParameters);

    void handleIntent(Intent intent);
}
