/*
 * Hides or shows WhatsApp media in the gallery by creating or deleting no-media markers across the
 * media folder tree. The background step checks that the activity's whatsAppMediaFolder is
 * readable and applies the chosen Visibility recursively through applyVisibility. In HIDE mode it
 * also deletes the activity's iPhone media folder when that folder is readable. The result step
 * dismisses the progress dialog opened in onPreExecute, then shows a restart prompt on success or
 * an error toast on failure.
 */
package com.selbetix.lib.whatsappmigrator.task;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.Toast;

import com.selbetix.lib.whatsappmigrator.MainActivity;
import com.selbetix.lib.whatsappmigrator.utils.AppLog;
import com.selbetix.lib.whatsappmigrator.utils.ChatMigrator;
import com.selbetix.lib.whatsappmigrator.utils.filter.DirectoryFilter;
import com.selbetix.whatsappmigrator.R;

import java.io.File;
import java.io.FileFilter;

public class NoMediaGalleryTask extends ActivityTask<File, Void, Boolean> {
    private final FileFilter directoryFilter;
    private final Visibility mode;
    /**
     * Stays null when ProgressDialog.show fails in onPreExecute, which is why onResult checks it
     * before dismissing.
     */
    private ProgressDialog progressDialog;

    public NoMediaGalleryTask(MainActivity mainActivity, Visibility visibility) {
        super(mainActivity);
        this.directoryFilter = new DirectoryFilter();
        this.mode = visibility;
    }

    @Override
    protected Boolean doInBackground(File... files) {
        try {
            // A missing or unreadable media folder becomes an exception, so it ends in the false
            // result and the error toast.
            if (this.activityRef.get().whatsAppMediaFolder == null || !this.activityRef.get().whatsAppMediaFolder.canRead()) {
                throw new Exception("WhatsApp Media folder not available");
            }
            this.applyVisibility(this.activityRef.get().whatsAppMediaFolder, this.mode);
            // Only HIDE deletes the iPhone media folder, and only after the WhatsApp folder has
            // been processed.
            if (this.mode == Visibility.HIDE && this.activityRef.get().iPhoneMediaFolder != null && this.activityRef.get().iPhoneMediaFolder.canRead()) {
                AppLog.info("WazzapMigrator", "Deleting source iPhone Media folder " + this.activityRef.get().iPhoneMediaFolder.getAbsolutePath());
                this.activityRef.get().iPhoneMediaFolder.delete();
            }
            return Boolean.TRUE;
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.error("WazzapMigrator", e.getMessage());
            return Boolean.FALSE;
        }
    }

    @Override
    protected void onResult(Boolean success) {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        if (success) {
            AppLog.info("WazzapMigrator", "Completed folder traversal");
            new AlertDialog.Builder(this.activityRef.get()).setTitle(R.string.completed).setMessage(R.string.please_restart_phone).create().show();
        } else {
            Toast.makeText(this.activityRef.get(), "Error", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Does nothing for a path that does not exist. Otherwise HIDE calls createNoMediaFile and SHOW
     * calls deleteNoMediaFile, first on the folder and then on each subdirectory that
     * DirectoryFilter returns, descending through the whole tree.
     */
    public void applyVisibility(File file, Visibility visibility) {
        if (file.exists()) {
            if (visibility == Visibility.HIDE) {
                ChatMigrator.createNoMediaFile(file);
            } else {
                ChatMigrator.deleteNoMediaFile(file);
            }
            for (File child : file.listFiles(this.directoryFilter)) {
                if (visibility == Visibility.HIDE) {
                    ChatMigrator.createNoMediaFile(child);
                } else {
                    ChatMigrator.deleteNoMediaFile(child);
                }
                this.applyVisibility(child, visibility);
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        AppLog.info("WazzapMigrator", "NoMediaGalleryTask starting");
        try {
            // If the dialog cannot be opened, the failure is logged and the task still runs
            // without it.
            this.progressDialog = ProgressDialog.show(this.activityRef.get(), this.mode == Visibility.HIDE ? "Hiding" : "Showing images", this.activityRef.get().getString(R.string.please_wait_minutes), true);
        } catch (Exception e) {
            AppLog.error("WazzapMigrator", "Unable to set up onPreExecute dialog for NoMediaGalleryTask");
        }
    }

    /**
     * Selects whether applyVisibility creates the markers (HIDE) or deletes them (SHOW).
     */
    public enum Visibility {
        SHOW,
        HIDE
    }

}
