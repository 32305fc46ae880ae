/*
 * Looks on Google Drive for files whose title equals a local file's name and leads the user to
 * download one of them. The background step builds a Drive client authorised for the activity's
 * selected account, keeps it in driveService, and lists untrashed files with an exact title match.
 * The result step reports that nothing was found, picks a single match automatically, or shows a
 * chooser. The chosen file passes a free-space check and is handed, with the same client, to
 * GoogleDriveDownloadTask, which writes it to sourceFile.
 */
package com.selbetix.lib.whatsappmigrator.task;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;
import com.selbetix.lib.whatsappmigrator.MainActivity;
import com.selbetix.lib.whatsappmigrator.utils.AppLog;
import com.selbetix.lib.whatsappmigrator.utils.ByteSizeFormatter;
import com.selbetix.lib.whatsappmigrator.utils.StorageUtils;
import com.selbetix.whatsappmigrator.R;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class GoogleDriveSearchTask extends ActivityTask<Void, Void, FileList> {
    /**
     * Built in searchDrive and reused by downloadChosen, so a download can only start after a
     * search has run in this same task.
     */
    private Drive driveService;
    /**
     * Passed through as the extractMedia flag of the download task.
     */
    private final boolean keepDownload;
    /**
     * Its name is the Drive title that is searched for, and the same File is the download
     * destination.
     */
    private File sourceFile;

    public GoogleDriveSearchTask(MainActivity mainActivity, File sourceFile, boolean keepDownload) {
        super(mainActivity);
        this.keepDownload = keepDownload;
        this.sourceFile = sourceFile;
    }

    /**
     * Returns the listing, or null on any failure such as a missing account, credential problems
     * or network errors. onResult reports null the same way as no match.
     */
    private FileList searchDrive(File file) {
        if ("ChatStorage.sqlite".equals(file.getName())) {
            this.activityRef.get().analytics.logEvent("gdrive_search_chatstorage", new Bundle());
        } else {
            this.activityRef.get().analytics.logEvent("gdrive_search_mediazip", new Bundle());
        }
        AppLog.info("WazzapMigrator", "Checking Google Drive existence of " + file.getAbsolutePath());
        try {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            GsonFactory jsonFactory = GsonFactory.getDefaultInstance();
            // The credential requests the full Drive scope for the account chosen in the activity.
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this.activityRef.get(), Collections.singleton(DriveScopes.DRIVE));
            credential.setSelectedAccountName(this.activityRef.get().getSelectedAccountName());
            this.driveService = new Drive.Builder(transport, jsonFactory, credential).setApplicationName("WazzapMigrator").build();
            // Matches the exact title only and leaves out trashed files. Several files may share
            // the title, which leads to the chooser.
            String q = "title='" + file.getName() + "' and trashed = false";
            Drive.Files.List listRequest = this.driveService.files().list();
            listRequest.setQ(q);
            // Limits each item to the fields used later: id for the get request, md5Checksum for
            // the download check, and fileSize for the space check and the labels.
            listRequest.setFields("items(id,title,fileSize,md5Checksum,mimeType,createdDate,modifiedDate)");
            return listRequest.execute();
        } catch (Exception e) {
            AppLog.error("WazzapMigrator", "Unable to query Google Drive - " + e.getMessage());
            return null;
        }
    }

    /**
     * Stops with the insufficient-space message when free space is below the reported file size.
     * If that check throws, for instance because the size is missing, the error is logged and the
     * download still starts.
     */
    private void downloadChosen(com.google.api.services.drive.model.File driveFile) {
        try {

            long available = StorageUtils.freeSpace();
            long required = driveFile.getFileSize();
            if (available < required) {
                this.activityRef.get().showInsufficientSpace(required, available, null);
                return;
            }
        } catch (Exception e) {
            AppLog.error("WazzapMigrator", "Unable to check for available space - " + e.getMessage());
        }
        new GoogleDriveDownloadTask(this.activityRef.get(), this.sourceFile, this.driveService, this.keepDownload).execute(driveFile);
    }

    /**
     * Each label is the title followed by the formatted size in parentheses, kept in list order so
     * a chooser index maps back onto the list.
     */
    private CharSequence[] buildChoiceLabels(List<com.google.api.services.drive.model.File> list) {
        CharSequence[] labels = new CharSequence[list.size()];
        for (int i = 0; i < list.size(); ++i) {
            labels[i] = list.get(i).getTitle() + " (" + ByteSizeFormatter.format(list.get(i).getFileSize()) + ")";
        }
        return labels;
    }


    @Override
    protected FileList doInBackground(Void... params) {
        return this.searchDrive(this.sourceFile);
    }

    @Override
    protected void onResult(FileList result) {
        // A null result, a null or empty item list, or a null first item all count as nothing
        // found.
        if (result == null || result.getItems() == null || result.getItems().isEmpty() || result.getItems().get(0) == null) {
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
            // A single match skips the chooser and goes straight to the space check and download.
            if (result.getItems().size() == 1) {
                AppLog.info("WazzapMigrator", "A single file was found on Google Drive - auto-selecting");
                this.downloadChosen(result.getItems().get(0));
            } else {
                AppLog.info("WazzapMigrator", "Multiple files were found on Google Drive");
                new AlertDialog.Builder(this.activityRef.get()).setTitle(R.string.chooser_label).setItems(this.buildChoiceLabels(result.getItems()), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Only non-negative indexes are acted on.
                        if (which >= 0) {
                            // which indexes result.getItems() directly, because the labels were built in
                            // the same order.
                            com.google.api.services.drive.model.File driveFile = result.getItems().get(which);
                            AppLog.info("WazzapMigrator", "Selected Google Drive file #" + driveFile.getId());
                            downloadChosen(driveFile);
                        }
                    }
                }).create().show();
            }
        }
    }

}
