package com.selbetix.lib.whatsappmigrator.task;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import com.google.api.client.http.t;
import com.selbetix.lib.whatsappmigrator.MainActivity;
import com.selbetix.lib.whatsappmigrator.utils.AppLog;
import com.selbetix.lib.whatsappmigrator.utils.ByteSizeFormatter;
import com.selbetix.lib.whatsappmigrator.utils.StorageUtils;
import com.selbetix.whatsappmigrator.R;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Looks up Drive items titled like the local source file. It downloads the single match, or the
 * one the user picks when there are several.
 */
public class GoogleDriveSearchTask extends com.selbetix.lib.whatsappmigrator.task.ActivityTask<Void, Void, d.a.b.b.a.c.c_2> {
    private d.a.b.b.a.a driveService;
    private final boolean keepDownload;
    private File sourceFile;

    public GoogleDriveSearchTask(MainActivity mainActivity, File sourceFile, boolean keepDownload) {
        super(mainActivity);
        this.keepDownload = keepDownload;
        this.sourceFile = sourceFile;
    }

    /**
     * The Drive service is built here and kept in a field, because the download task reuses the
     * same instance. Any failure returns null, which onResult treats as no match.
     */
    private d.a.b.b.a.c.c_2 searchDrive(File file) {

        {
            if ("ChatStorage.sqlite".equals(file.getName())) {
                this.activityRef.get().analytics.logEvent("gdrive_search_chatstorage", new Bundle());
            } else {
                this.activityRef.get().analytics.logEvent("gdrive_search_mediazip", new Bundle());
            }
            AppLog.info("WazzapMigrator", "Checking Google Drive existence of " + file.getAbsolutePath());
            try {
                t transport = d.a.b.a.a.a.b.a.a();
                d.a.b.a.b.j.a jsonFactory = d.a.b.a.b.j.a.j();
                com.google.api.client.googleapis.extensions.android.gms.auth.a credential = com.google.api.client.googleapis.extensions.android.gms.auth.a.d(this.activityRef.get(), Collections.singleton(com.selbetix.lib.whatsappmigrator.utils.AppConstants.Scopes.drive()));
                credential.c(this.activityRef.get().getSelectedAccountName());
                this.driveService = new d.a.b.b.a.a.b_2(transport, jsonFactory, credential).i("WazzapMigrator").h();
                // Only items whose title equals the file name exactly and that are not trashed
                // match.
                String q = "title='" + file.getName() + "' and trashed = false";
                d.a.b.b.a.a.c_2.b_2 listRequest = this.driveService.n().b();
                listRequest.G(q);
                // The response carries only these item fields. The labels, size check and MD5
                // check later work from this response.
                listRequest.F("items(id,title,fileSize,md5Checksum,mimeType,createdDate,modifiedDate)");
                d.a.b.b.a.c.c_2 result = listRequest.j();
                return result;
            } catch (Exception e) {
                AppLog.error("WazzapMigrator", "Unable to query Google Drive - " + e.getMessage());
                return null;
            }
        }

    }

    /**
     * A free-space check runs before the download starts. If the check itself throws, the download
     * still starts.
     */
    private void downloadChosen(d.a.b.b.a.c.b_2 driveFile) {
        try {

            long available = StorageUtils.freeSpace();
            long required = driveFile.n();
            // With 500 required and 400 available, the user sees the space dialog and nothing is
            // downloaded.
            if (available < required) {
                this.activityRef.get().showInsufficientSpace(required, available, null);
                return;
            }
        } catch (Exception e) {
            AppLog.error("WazzapMigrator", "Unable to check for available space - " + e.getMessage());
        }
        // sourceFile becomes the download destination, so an existing local file with that name is
        // replaced unless its MD5 already matches.
        new GoogleDriveDownloadTask(this.activityRef.get(), this.sourceFile, this.driveService, this.keepDownload).execute(new d.a.b.b.a.c.b_2[]{driveFile});
    }

    private CharSequence[] buildChoiceLabels(List<d.a.b.b.a.c.b_2> list) {
        CharSequence[] labels = new CharSequence[list.size()];
        for (int i = 0; i < list.size(); ++i) {
            labels[i] = list.get(i).q() + " (" + ByteSizeFormatter.format(list.get(i).n()) + ")";
        }
        return labels;
    }


    @Override
    protected d.a.b.b.a.c.c_2 doInBackground(Void... params) {
        return this.searchDrive(this.sourceFile);
    }

    @Override
    protected void onResult(d.a.b.b.a.c.c_2 result) {
        // A null result, a null or empty list and a null first entry all count as not found.
        if (result == null || result.n() == null || result.n().isEmpty() || result.n().get(0) == null) {
            if ("ChatStorage.sqlite".equals(this.sourceFile.getName())) {
                this.activityRef.get().analytics.logEvent("gdrive_notfound_chatstorage", new Bundle());
            } else {
                this.activityRef.get().analytics.logEvent("gdrive_notfound_mediazip", new Bundle());
            }
            Toast.makeText(this.activityRef.get(), String.format("No %s found on Google Drive", this.sourceFile.getName()), Toast.LENGTH_SHORT).show();
        } else {
            if ("ChatStorage.sqlite".equals(this.sourceFile.getName())) {
                this.activityRef.get().analytics.logEvent("gdrive_found_chatstorage", new Bundle());
            } else {
                this.activityRef.get().analytics.logEvent("gdrive_found_mediazip", new Bundle());
            }
            // One match downloads without asking. Several open a chooser that lists title and size
            // in list order.
            if (result.n().size() == 1) {
                AppLog.info("WazzapMigrator", "A single file was found on Google Drive - auto-selecting");
                this.downloadChosen(result.n().get(0));
            } else {
                AppLog.info("WazzapMigrator", "Multiple files were found on Google Drive");
                new AlertDialog.Builder(this.activityRef.get()).setTitle(R.string.chooser_label).setItems(this.buildChoiceLabels(result.n()), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (which >= 0) {
                            // which indexes result.n() directly, because the labels were built in
                            // the same order.
                            d.a.b.b.a.c.b_2 driveFile = result.n().get(which);
                            AppLog.info("WazzapMigrator", "Selected Google Drive file #" + driveFile.o());
                            downloadChosen(driveFile);
                        }
                    }
                }).create().show();
            }
        }
    }

}
