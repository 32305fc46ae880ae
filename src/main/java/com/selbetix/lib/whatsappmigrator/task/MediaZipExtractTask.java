/*
 * Runs on a background task with a progress dialog around it. onPreExecute shows the dialog,
 * doInBackground unzips, and onResult dismisses the dialog, shows a toast and refreshes
 * MainActivity's archive state. The target folder is read from the activity when extraction
 * starts.
 */
package com.selbetix.lib.whatsappmigrator.task;

import android.widget.Toast;

import com.selbetix.lib.whatsappmigrator.MainActivity;
import com.selbetix.lib.whatsappmigrator.ProgressDialogs;
import com.selbetix.lib.whatsappmigrator.utils.AppLog;
import com.selbetix.lib.whatsappmigrator.utils.ChatMigrator;
import com.selbetix.whatsappmigrator.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unzips Media.zip into the iPhone media folder, so that a message's "Media/a/b.jpg" path is found
 * at iPhoneMediaFolder/a/b.jpg. The zip is deleted afterwards unless it is to be kept.
 */
public class MediaZipExtractTask extends ActivityTask<Void, Void, Boolean> {
    private final File zipFile;
    private final boolean keepDownload;

    public MediaZipExtractTask(MainActivity mainActivity, File zipFile, boolean keepDownload) {
        super(mainActivity);
        this.zipFile = zipFile;
        this.keepDownload = keepDownload;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        File mediaFolder = this.activityRef.get().iPhoneMediaFolder;
        AppLog.info("WazzapMigrator", "Extracting " + zipFile.getAbsolutePath() + " to " + mediaFolder.getAbsolutePath());
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // The anchored pattern strips only a leading Media/: "Media/a/b.jpg" becomes
                // "a/b.jpg", and an entry without that prefix is placed under the media folder as
                // it stands.
                File target = new File(mediaFolder, entry.getName().replaceFirst("^Media/", ""));
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // File entries may come without directory entries before them, so each file's
                // parent folder is made here.
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    // Reads from a ZipInputStream stop at the end of the current entry, so only
                    // this file's bytes are copied.
                    ChatMigrator.copyStream(zip, out);
                }
            }
        } catch (Exception e) {
            AppLog.error("WazzapMigrator", "Unable to extract " + zipFile.getName() + " - " + e.getMessage());
            return false;
        }
        // The zip is deleted only after a successful extraction, and only when it is not to be
        // kept.
        if (!keepDownload) {
            zipFile.delete();
        }
        return true;
    }

    @Override
    protected void onResult(Boolean extracted) {
        ProgressDialogs.dismiss(this.activityRef.get().getSupportFragmentManager());
        Toast.makeText(this.activityRef.get(), extracted ? this.activityRef.get().getString(R.string.completed)
                : String.format("Unable to extract %s", zipFile.getName()), Toast.LENGTH_LONG).show();
        this.activityRef.get().refreshState();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The zip's name becomes the dialog title.
        ProgressDialogs.show(this.activityRef.get().getSupportFragmentManager(), this.activityRef.get().getString(R.string.please_wait_minutes), zipFile.getName());
    }
}
