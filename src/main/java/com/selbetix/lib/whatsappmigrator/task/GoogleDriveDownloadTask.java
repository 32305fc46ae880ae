/*
 * Downloads one Google Drive file to a fixed local path, then checks it and hands it on. The
 * background step keeps the Drive metadata in driveFile. It skips the network when the local file
 * already has the same MD5, and otherwise streams the media into destination while publishing a 0
 * to 1 fraction as progress. The result step checks the MD5 again through verifyDownload and
 * deletes a mismatch. It then logs analytics keyed on whether the name is ChatStorage.sqlite,
 * refreshes the activity and, for Media.zip with enough free space, starts MediaZipExtractTask.
 */
package com.selbetix.lib.whatsappmigrator.task;

import android.os.Bundle;
import android.widget.Toast;

import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;
import com.google.api.services.drive.Drive;
import com.selbetix.lib.whatsappmigrator.MainActivity;
import com.selbetix.lib.whatsappmigrator.ProgressDialogs;
import com.selbetix.lib.whatsappmigrator.utils.AppLog;
import com.selbetix.lib.whatsappmigrator.utils.FileHasher;
import com.selbetix.lib.whatsappmigrator.utils.StorageUtils;
import com.selbetix.whatsappmigrator.R;

import java.io.File;
import java.io.FileOutputStream;

public class GoogleDriveDownloadTask extends ActivityTask<com.google.api.services.drive.model.File, Double, File> {
    /**
     * Local path the download is written to. It is also the file whose MD5 is compared before
     * downloading, and its name chooses the messages and analytics events in the failure branch.
     */
    private final File destination;
    private final Drive driveService;
    /**
     * Not read in this class except to pass it unchanged to MediaZipExtractTask when the download
     * is Media.zip.
     */
    private final boolean extractMedia;
    /**
     * Set by doInBackground from its first argument and read later by verifyDownload, so
     * verification depends on the background step having run first.
     */
    private com.google.api.services.drive.model.File driveFile;

    public GoogleDriveDownloadTask(MainActivity mainActivity, File destination, Drive drive, boolean extractMedia) {
        super(mainActivity);
        this.driveService = drive;
        this.extractMedia = extractMedia;
        this.destination = destination;
    }

    /**
     * Returns true only when the file still matches driveFile's checksum. A mismatch deletes the
     * file so a later run downloads again instead of reusing it. An exception while checking also
     * returns false but leaves the file in place.
     */
    private boolean verifyDownload(File file) {
        try {

            if (!GoogleDriveDownloadTask.md5Matches(file, this.driveFile)) {
                AppLog.warn("WazzapMigrator", "Deleting corrupted file " + file.getAbsolutePath());
                file.delete();
                return false;
            }
            return true;
        } catch (Exception e) {
            AppLog.error("WazzapMigrator", "Unable to check MD5 - " + e.getMessage());
            return false;
        }
    }

    /**
     * A missing or empty file, a null driveFile and a null MD5 all fail before hashing. So a
     * zero-byte leftover never matches, and the file is hashed only when these cheap checks pass.
     */
    private static boolean md5Matches(File file, com.google.api.services.drive.model.File driveFile) {
        boolean passed = file.exists()
                && file.length() > 0L
                && driveFile != null
                && driveFile.getMd5Checksum() != null
                && driveFile.getMd5Checksum().equals(FileHasher.md5(file));
        AppLog.info("WazzapMigrator", "MD5 check: " + (passed ? "passed" : "failed"));
        return passed;
    }

    /**
     * Returns destination on success or on reuse, and null on any failure, which onResult treats
     * as a failed download. Any title other than ChatStorage.sqlite is logged as a media zip
     * event.
     */
    private File downloadFromDrive(com.google.api.services.drive.model.File driveFile) {
        if ("ChatStorage.sqlite".equals(driveFile.getTitle())) {
            this.activityRef.get().analytics.logEvent("gdrive_download_chatstorage", new Bundle());
        } else {
            this.activityRef.get().analytics.logEvent("gdrive_download_mediazip", new Bundle());
        }
        AppLog.info("WazzapMigrator", "Downloading Google Drive file #" + driveFile.getId());
        // A local copy whose MD5 already matches the remote checksum is returned at once, so a
        // repeated run makes no transfer.
        if (GoogleDriveDownloadTask.md5Matches(this.destination, driveFile)) {
            AppLog.warn("WazzapMigrator", "File " + this.destination.getAbsolutePath() + " downloaded previously (md5 " + driveFile.getMd5Checksum() + ")");
            return this.destination;
        }
        try {
            // A null service becomes an exception so it ends in the same logged null return as
            // network errors.
            if (this.driveService == null) {
                throw new Exception("Error retrieving Google Drive service");
            }
            Drive.Files.Get getRequest = this.driveService.files().get(driveFile.getId());

            if (this.destination.exists()) {
                AppLog.warn("WazzapMigrator", "Deleting pre-existing " + this.destination.getAbsolutePath());
                this.destination.delete();
            }
            AppLog.info("WazzapMigrator", "Downloading Google Drive file " + driveFile.getId() + " to " + this.destination.getAbsolutePath());
            // The listener forwards the downloader's completed fraction to publishProgress. For
            // example, 0.425 is shown as 42% by onProgressUpdate.
            getRequest.getMediaHttpDownloader().setProgressListener(new MediaHttpDownloaderProgressListener() {

                @Override
                public void progressChanged(MediaHttpDownloader downloader) {
                    switch (downloader.getDownloadState()) {
                        // Other download states, such as not yet started, publish nothing.
                        default: {
                            return;
                        }
                        case MEDIA_IN_PROGRESS: {
                            GoogleDriveDownloadTask.this.publishProgress(downloader.getProgress());
                            return;
                        }
                        // The completion state also publishes its fraction, so the final update
                        // can show 100% before the dialog is dismissed.
                        case MEDIA_COMPLETE: {
                            GoogleDriveDownloadTask.this.publishProgress(downloader.getProgress());
                            AppLog.info("WazzapMigrator", "Google Drive download complete");
                        }
                    }
                }
            });
            // try-with-resources closes the stream on success and on failure. An exception skips
            // the return below and lands in the outer catch, which returns null.
            try (FileOutputStream out = new FileOutputStream(this.destination)) {
                getRequest.executeMediaAndDownloadTo(out);
            }
            return this.destination;
        } catch (Exception e) {
            AppLog.error("WazzapMigrator", "Unable to download from Google Drive - " + e.getMessage());
            return null;
        }
    }

    @Override
    protected File doInBackground(com.google.api.services.drive.model.File... driveFiles) {
        // Only the first argument is used, so execute must be given at least one Drive file.
        this.driveFile = driveFiles[0];
        return this.downloadFromDrive(driveFiles[0]);
    }

    @Override
    protected void onResult(File file) {
        // The progress dialog is dismissed before any branch, so neither a toast nor the
        // extraction task starts while it is still showing.
        ProgressDialogs.dismiss(this.activityRef.get().getSupportFragmentManager());
        // A null file means downloadFromDrive failed. An unreadable file takes the same failure
        // branch.
        if (file != null && file.canRead()) {
            // The MD5 check runs here again even for a reused local copy, so only a file that
            // still matches goes on to the success events and extraction.
            if (!this.verifyDownload(file)) {
                Toast.makeText(this.activityRef.get(), String.format("Error downloading %s from Google Drive", this.destination.getName()), Toast.LENGTH_SHORT).show();
                return;
            }
            if ("ChatStorage.sqlite".equals(file.getName())) {
                this.activityRef.get().analytics.logEvent("gdrive_downloadok_chatstorage", new Bundle());
            } else {
                this.activityRef.get().analytics.logEvent("gdrive_downloadok_mediazip", new Bundle());
            }
            Toast.makeText(this.activityRef.get(), file.getName() + " downloaded to " + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
            this.activityRef.get().refreshState();
            // Only Media.zip leads on to extraction. ChatStorage.sqlite stops after refreshState.
            if ("Media.zip".equals(file.getName())) {
                long available = StorageUtils.freeSpace();
                // extraction needs room for the archive plus its unpacked content
                long required = (long) (file.length() * 1.3);
                // For example, a 1,000,000,000-byte archive needs 1,300,000,000 bytes free. The
                // cast drops any fractional byte.
                if (available < required) {
                    this.activityRef.get().showInsufficientSpace(required, available, null);
                } else {
                    new MediaZipExtractTask(this.activityRef.get(), file, this.extractMedia).execute();
                }
            }
        } else {
            if ("ChatStorage.sqlite".equals(this.destination.getName())) {
                this.activityRef.get().analytics.logEvent("gdrive_downloadko_chatstorage", new Bundle());
            } else {
                this.activityRef.get().analytics.logEvent("gdrive_downloadko_mediazip", new Bundle());
            }
            Toast.makeText(this.activityRef.get(), String.format("Unable to download %s from Google Drive", this.destination.getName()), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onProgressUpdate(Double... progress) {
        // progress[0] is a fraction from 0 to 1, scaled and truncated, so 0.999 shows as 99. The
        // %% prints a literal percent sign after the number.
        ProgressDialogs.show(this.activityRef.get().getSupportFragmentManager(), String.format(this.activityRef.get().getString(R.string.downloading) + "... (%s%%)", (int) (progress[0] * 100.0)), null);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The first dialog names the destination file. Later updates from onProgressUpdate switch
        // it to a percentage message.
        ProgressDialogs.show(this.activityRef.get().getSupportFragmentManager(), this.activityRef.get().getString(R.string.downloading) + " " + this.destination.getName(), this.activityRef.get().getString(R.string.downloading));
    }
}
