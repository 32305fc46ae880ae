/*
 * Base for background tasks that report back to a MainActivity. The activity is held only through
 * a weak reference, so a running task does not keep it alive. Subclasses put their UI work in
 * onResult. The final onPostExecute calls onResult only while StorageUtils judges the activity
 * alive; otherwise the result is dropped and an error is logged.
 */
package com.selbetix.lib.whatsappmigrator.task;

import android.os.AsyncTask;

import com.selbetix.lib.whatsappmigrator.MainActivity;
import com.selbetix.lib.whatsappmigrator.utils.AppLog;
import com.selbetix.lib.whatsappmigrator.utils.StorageUtils;

import java.lang.ref.WeakReference;

/**
 * Base class for AsyncTask bound to a MainActivity
 *
 */
public abstract class ActivityTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    protected final WeakReference<MainActivity> activityRef;

    public ActivityTask(final MainActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    protected abstract void onResult(Result result);

    @Override
    protected final void onPostExecute(final Result result) {
        if(StorageUtils.isActivityAlive(activityRef.get())) {
            onResult(result);
        } else {
            AppLog.error("WazzapMigrator", "Unable to show onPostExecute due to activity not available");
        }
    }
}
