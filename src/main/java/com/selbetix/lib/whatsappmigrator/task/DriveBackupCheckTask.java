/*
 * Checks in the background whether Google Drive reports a given Drive app as installed for the
 * selected account, stores the outcome in the default shared preferences, and then either warns
 * the user or moves on to the migration. doInBackground runs checkDriveBackup, which first records
 * that a check was performed. onResult runs only while the activity is alive; it stores the result
 * and then shows either a warning dialog or a toast. The migration starts only through
 * proceedMigration, and only when the task was built with launchMigration set.
 */
package com.selbetix.lib.whatsappmigrator.task;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.App;
import com.selbetix.lib.whatsappmigrator.GoogleDriveActivity;
import com.selbetix.lib.whatsappmigrator.MainActivity;
import com.selbetix.lib.whatsappmigrator.utils.AppLog;
import com.selbetix.whatsappmigrator.R;

import java.util.Collections;

public class DriveBackupCheckTask extends ActivityTask<Void, Void, Boolean> {
    /**
     * When false, the task only stores and reports the check result and never starts the
     * migration.
     */
    private final boolean launchMigration;

    public DriveBackupCheckTask(final MainActivity activity, final boolean launchMigration) {
        super(activity);
        this.launchMigration = launchMigration;
    }

    private boolean checkDriveBackup() {
        AppLog.info("WazzapMigrator", "Checking WhatsApp backup on Google Drive");
        // The performed flag is written before the query, so it is true even when the query fails.
        // The result flag is written later in onResult, which is skipped if the activity is gone,
        // and then the previously stored result remains.
        storeCheckPerformed();

        try {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            GsonFactory jsonFactory = GsonFactory.getDefaultInstance();
            // The credential requests the full Drive scope and is bound to the account name the
            // activity has selected.
            GoogleAccountCredential credential =
                    GoogleAccountCredential.usingOAuth2(activityRef.get(),
                            Collections.singleton(DriveScopes.DRIVE));
            credential.setSelectedAccountName(activityRef.get().getSelectedAccountName());

            App wazzapResult =
                    new Drive.Builder(transport, jsonFactory, credential)
                            .setApplicationName("WazzapMigrator")
                            .build()
                            .apps().get("YOUR_DRIVE_APP_ID").execute();

            boolean hasBackup = false;
            // Only a non-null response whose installed flag is true counts as a backup.
            if (wazzapResult != null && wazzapResult.getInstalled()) {
                hasBackup = true;
            }
            AppLog.info("WazzapMigrator", "WhatsApp backup on Google Drive: " + (hasBackup ? "found" : "not found"));
            return hasBackup;
        } catch (Exception e) {
            // Any exception is logged and treated as no backup, so onResult then shows the 'no
            // backup' toast and proceeds.
            AppLog.error("WazzapMigrator", "Unable to query Google Drive - " + e.getMessage());
            return false;
        }
    }

    private void proceedMigration() {
        if (launchMigration) {
            activityRef.get().startMigration();
        }
    }

    private void storeCheckResult(final Boolean result) {
        try {
            PreferenceManager.getDefaultSharedPreferences(activityRef.get().getApplicationContext())
                    .edit().
                    putBoolean("google_drive_backup_check_result", result).apply();
        } catch(Exception e) {
            AppLog.error("WazzapMigrator", "Unable to store Google Drive backup check result");
        }
    }

    private void storeCheckPerformed() {
        try {
            PreferenceManager.getDefaultSharedPreferences(activityRef.get().getApplicationContext())
                    .edit().
                            putBoolean("google_drive_backup_check_performed", true).apply();
        } catch(Exception e) {
            AppLog.error("WazzapMigrator", "Unable to store Google Drive backup executed");
        }
    }

    @Override
    protected Boolean doInBackground(Void... arg0) {
        return checkDriveBackup();
    }

    @Override
    protected void onResult(final Boolean existingBackup) {
        storeCheckResult(existingBackup);

        // A found backup pauses the flow behind a dialog. 'Continue anyway' goes on to
        // proceedMigration, while 'show me how' logs an analytics event and opens
        // GoogleDriveActivity without migrating.
        if (existingBackup) {
            AppLog.warn("WazzapMigrator", "WhatsApp backup found on Google Drive");

            new AlertDialog.Builder(activityRef.get())
                    .setTitle(R.string.warning_wa_backup_on_gdrive)
                    .setMessage(R.string.wa_backup_on_gdrive_please_disable)
                    .setNegativeButton(R.string.continue_anyway, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppLog.warn("WazzapMigrator", "User decided to migrate without disabling Google Drive backup");
                            proceedMigration();
                        }
                    }).setPositiveButton(R.string.show_me_how, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activityRef.get().analytics.logEvent("howto_googledrive_phone", new Bundle());
                    activityRef.get().startActivity(new Intent(activityRef.get(), GoogleDriveActivity.class));
                }
            }).create().show();
        } else {
            AppLog.info("WazzapMigrator", "No WhatsApp backup found on Google Drive");

            Toast.makeText(activityRef.get(), R.string.no_wa_backup_on_google_drive, Toast.LENGTH_SHORT).show();
            proceedMigration();
        }
    }
}
