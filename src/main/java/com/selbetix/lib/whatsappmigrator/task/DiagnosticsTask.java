/*
 * Builds a plain-text diagnostic report in the background, asks the activity to collect logs, and
 * then opens an email carrying the report and the log attachment. onPreExecute shows dialog 3255.
 * doInBackground builds the report through buildReport and calls
 * supportHelper.collectDiagnosticLogs. onResult dismisses the dialog and sends the email in the
 * layout chosen by EmailMode. Each build*Info helper reads state from the activity through
 * activityRef and returns one section, and most catch their own exceptions so that one failing
 * section leaves the others intact.
 */
package com.selbetix.lib.whatsappmigrator.task;

import android.accounts.Account;
import android.content.ActivityNotFoundException;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.selbetix.lib.whatsappmigrator.MainActivity;
import com.selbetix.lib.whatsappmigrator.model.EditionFlags;
import com.selbetix.lib.whatsappmigrator.utils.AccountUtils;
import com.selbetix.lib.whatsappmigrator.utils.AppConstants;
import com.selbetix.lib.whatsappmigrator.utils.AppLog;
import com.selbetix.lib.whatsappmigrator.utils.ByteSizeFormatter;
import com.selbetix.lib.whatsappmigrator.utils.StorageUtils;
import com.selbetix.whatsappmigrator.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class DiagnosticsTask extends ActivityTask<Void, Void, Boolean> {
    /**
     * Chooses the email layout in onResult: CONTACT puts the default contact text first, and any
     * other value sends a message titled as logs.
     */
    private final EmailMode mode;
    /**
     * Written by doInBackground and read by onResult, so it stays empty until the background step
     * has run.
     */
    private String report = "";

    public DiagnosticsTask(final MainActivity activity, final EmailMode mode) {
        super(activity);
        this.mode = mode;
    }

    /**
     * Returns one line with the formatted free internal space. If the lookup throws, the line
     * carries the exception message instead, so the report always gets a storage entry.
     */
    private String buildStorageInfo() {
        String availableStorageReport;
        try {
            availableStorageReport = "Available space (internal): " + ByteSizeFormatter.format(StorageUtils.getAvailableInternalSpace());
        } catch (Exception e) {
            availableStorageReport = "Available space (internal): unable to retrieve - " + e.getMessage();
        }
        return availableStorageReport;
    }

    /**
     * Joins a source-file line and every section in a fixed order, with a blank line (two
     * newlines) between sections. The leading newline lets the result be appended directly after a
     * header, as the CONTACT branch in onResult does with its attachment notice.
     */
    private String buildReport() {
        String reportPart = "\n";

        reportPart += activityRef.get().getString(R.string.sourceFile) + ": ";
        // Uses the 'not defined or existing' text when the activity has no source file set.
        reportPart += activityRef.get().sourceFile != null ?
                activityRef.get().sourceFile.getAbsolutePath() :
                activityRef.get().getString(R.string.sourceFile) + " not defined or existing";
        reportPart += "\n";

        reportPart += "\n";
        reportPart += buildWhatsAppVersionInfo();
        reportPart += "\n";
        reportPart += "\n";
        reportPart += buildAppShellVersionInfo();
        reportPart += "\n";
        reportPart += "\n";
        reportPart += buildAccountsInfo();
        reportPart += "\n";
        reportPart += "\n";
        reportPart += buildSelectedAccountInfo();
        reportPart += "\n";
        reportPart += "\n";
        reportPart += buildDriveBackupInfo();
        reportPart += "\n";
        reportPart += "\n";
        reportPart += buildStorageInfo();
        reportPart += "\n";
        reportPart += "\n";
        reportPart += buildMediaInfo();
        reportPart += "\n";
        reportPart += "\n";
        reportPart += buildWhatsAppFolderInfo();
        reportPart += "\n";
        reportPart += "\n";
        reportPart += buildDatabasesInfo();
        reportPart += "\n";
        reportPart += "\n";
        reportPart += buildBackupFolderInfo();
        reportPart += "\n";
        reportPart += "\n";
        reportPart += buildDownloadsInfo();
        reportPart += "\n";
        reportPart += "\n";
        reportPart += buildAppFolderInfo();

        return reportPart;
    }

    /**
     * Lists the downloads folder with at most ten entries. A null or missing folder gives a fixed
     * message, while an exception gives an empty section and is only logged.
     */
    private String buildDownloadsInfo() {
        String downloadsInfo = "";

        try {
            if(activityRef.get().downloadsFolder != null &&
                    activityRef.get().downloadsFolder.exists()) {
                downloadsInfo += "Downloads folder: " +
                        activityRef.get().downloadsFolder.getAbsolutePath() + "\n";

                downloadsInfo += describeFiles(activityRef.get().downloadsFolder.listFiles());
            } else {
                downloadsInfo += "Downloads folder: not defined or existing";
            }
        } catch(Exception e) {
            AppLog.error("WazzapMigrator", "Unable to collect Downloads folder diagnostic: " + e.getMessage());
        }

        return downloadsInfo;
    }

    /**
     * describefiles with limit of 10
     */
    private static String describeFiles(final File[] files) {
        return describeFilesLimited(files, 10);
    }

    /**
     * describe list of files with a limit of max numbered files
     */
    private static String describeFilesLimited(final File[] files, final int max) {
        String s;

        // File.listFiles returns null when the path is not a readable directory, so null and an
        // empty array both produce 'No folder found'.
        if (files == null || files.length == 0) {
            s = "No folder found";
        } else {
            // The header counts every entry even when fewer are listed. For example, 15 files with
            // max 10 give 'Found 15 files' followed by entries numbered 1 to 10.
            s = "Found " + files.length + " files";

            int i = 0;
            for (final File f : files) {
                // Entries past max are skipped; i still advances for each of them.
                if (i < max) {
                    s += "\n" + (f.isDirectory() ? "Directory" : "File") + " " + (i + 1) + ": " + f.getName();
                    // Only plain files get a size in parentheses, since File.length is unspecified
                    // for a directory.
                    if (!f.isDirectory()) {
                        s += " (" + ByteSizeFormatter.format(f.length()) + ")";
                    }
                }
                i++;
            }
        }
        return s;
    }

    /**
     * like describeFiles but with an high limit
     */
    private static String describeAllFiles(final File[] files) {
        // Lists up to 99999 entries, which is far above the ten used for downloads and media.
        return describeFilesLimited(files, 99999);
    }

    /**
     * Joins the names of all accounts from AccountUtils with commas. No accounts gives 'no account
     * detected', and an exception puts its message in the line. The line is also written to the
     * info log.
     */
    private String buildAccountsInfo() {
        String accountsList;
        try {
            Account[] accounts = AccountUtils.getAccounts(activityRef.get());
            final List<String> names = new ArrayList<>();

            for (final Account account : accounts) {
                names.add(account.name);
            }

            if (names.isEmpty()) {
                accountsList = "Accounts: no account detected";
            } else {
                accountsList = "Accounts: " + TextUtils.join(", ", names);
            }
        } catch (Exception e) {
            accountsList = "Accounts: " + e.getMessage();
        }

        AppLog.info("WazzapMigrator", accountsList);
        return accountsList;
    }

    /**
     * Reports the last Drive backup check from the default shared preferences;
     * DriveBackupCheckTask writes the performed and result keys.
     */
    private String buildDriveBackupInfo() {
        String gdriveDiagnostic = "";

        try {
            final SharedPreferences preferences = PreferenceManager.
                    getDefaultSharedPreferences(activityRef.get().getApplicationContext());

            boolean gdriveBackupFound = preferences.getBoolean("google_drive_backup_check_result", false);
            boolean gdriveBackupCheckPerformed = preferences.getBoolean("google_drive_backup_check_performed", false);
            int gdriveBackupError = preferences.getInt("google_drive_backup_check_error", 0);

            gdriveDiagnostic += "Google Drive older backup: ";

            // If no check was performed, the line reads 'no check performed'. A performed check
            // with nothing found and an error code above zero shows the error code. Otherwise the
            // stored result decides, so performed=true, found=false and error=0 gives 'not
            // existing'.
            if(gdriveBackupCheckPerformed) {
                if(!gdriveBackupFound && gdriveBackupError > 0) {
                    gdriveDiagnostic += "error " + gdriveBackupError + ")";
                } else {
                    gdriveDiagnostic += gdriveBackupFound ?
                            "previous backup existing on Google Drive" :
                            "not existing";
                }
            } else {
                gdriveDiagnostic += "no check performed";
            }
        } catch(Exception e) {
            AppLog.error("WazzapMigrator", "Unable to collect Google Drive backup check diagnostic: " + e.getMessage());
        }

        return gdriveDiagnostic;
    }


    /**
     * The FileFilter keeps only directories, so the count and the up to ten listed names refer to
     * subfolders. Plain files at the media folder's top level are left out.
     */
    private String buildMediaInfo() {
        String mediaDiagnostic = "";

        try {
            if(activityRef.get().whatsAppMediaFolder != null &&
                    activityRef.get().whatsAppMediaFolder.exists()) {
                mediaDiagnostic += "Media folder: " + activityRef.get().whatsAppMediaFolder.getAbsolutePath() + "\n";

                mediaDiagnostic += describeFiles(activityRef.get().whatsAppMediaFolder.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        return pathname.isDirectory();
                    }
                }));
            } else {
                mediaDiagnostic += "Media folder: not defined or existing";
            }
        } catch(Exception e) {
            AppLog.error("WazzapMigrator", "Unable to collect media folder diagnostic: " + e.getMessage());
        }

        return mediaDiagnostic;
    }

    /**
     * A null or empty selected name counts as no selection. The line is logged at info level.
     */
    private String buildSelectedAccountInfo() {
        String accountInfo = "";
        try {
            final String selectedAccount = activityRef.get().getSelectedAccountName();
            if (TextUtils.isEmpty(selectedAccount)) {
                accountInfo = "Selected account: no account selected";
            } else {
                accountInfo = "Selected account: " + selectedAccount;
            }
        } catch (Exception e) {
            accountInfo = "Selected account: " + e.getMessage();
        }

        AppLog.info("WazzapMigrator", accountInfo);
        return accountInfo;
    }

    /**
     * Lists every entry of the app folder, without the ten-entry limit.
     */
    private String buildAppFolderInfo() {
        String appfilesInfo = "";

        try {
            if(activityRef.get().appFolder != null &&
                    activityRef.get().appFolder.exists()) {
                appfilesInfo += "App folder: " + activityRef.get().appFolder.getAbsolutePath() + "\n";

                appfilesInfo += describeAllFiles(activityRef.get().appFolder.listFiles());
            } else {
                appfilesInfo += "App folder: not defined or existing";
            }
        } catch(Exception e) {
            AppLog.error("WazzapMigrator", "Unable to collect app folder diagnostic: " + e.getMessage());
        }

        return appfilesInfo;
    }

    /**
     * Formats versionName and versionCode of the package info the activity returns; null is
     * reported as not installed.
     */
    private String buildAppShellVersionInfo() {
        String appshellVersion;
        final PackageInfo packageInfo = activityRef.get().getAppShellPackageInfo();

        if (packageInfo != null) {
            appshellVersion = "WhatsApp (AppShell) version: " + packageInfo.versionName + " (" + packageInfo.versionCode + ")";
        } else {
            appshellVersion = "WhatsApp (AppShell) version: not installed";
        }
        AppLog.info("WazzapMigrator", appshellVersion);

        return appshellVersion;
    }

    /**
     * Uses the same format as buildAppShellVersionInfo, for getWhatsAppPackageInfo.
     */
    private String buildWhatsAppVersionInfo() {
        String version;
        final PackageInfo packageInfo = activityRef.get().getWhatsAppPackageInfo();

        if (packageInfo != null) {
            version = "WhatsApp version: " + packageInfo.versionName + " (" + packageInfo.versionCode + ")";
        } else {
            version = "WhatsApp version: not installed";
        }
        AppLog.info("WazzapMigrator", version);

        return version;
    }

    /**
     * The backup folder is a 'backup' child of databasesFolder, and it is checked only when
     * databasesFolder exists. Otherwise backupFolder stays null and the 'not defined or existing'
     * text is used.
     */
    private String buildBackupFolderInfo() {
        String backupFolderInfo = "";
        File backupFolder = null;
        try {
            if (activityRef.get().databasesFolder != null &&
                    activityRef.get().databasesFolder.exists()) {
                backupFolder = new File(activityRef.get().databasesFolder, "backup");
            }

            if(backupFolder != null &&
                    backupFolder.exists()) {
                backupFolderInfo += "WhatsApp/Databases/backup folder: " +
                backupFolder.getAbsolutePath() +"\n";

                backupFolderInfo += describeAllFiles(backupFolder.listFiles());
            } else {
                backupFolderInfo += "WhatsApp/Databases/backup folder: not defined or existing";
            }
        } catch(Exception e) {
            AppLog.error("WazzapMigrator", "Unable to collect WhatsApp/Databases/backup folder diagnostic: " + e.getMessage());
        }

        return backupFolderInfo;
    }

    /**
     * Lists every entry of databasesFolder, which is also the parent folder used by
     * buildBackupFolderInfo.
     */
    private String buildDatabasesInfo() {
        String databasesDiagnostic = "";

        try {
            if(activityRef.get().databasesFolder != null &&
                    activityRef.get().databasesFolder.exists()) {
                databasesDiagnostic += "Databases folder: " + activityRef.get().databasesFolder.getAbsolutePath() + "\n";

                databasesDiagnostic += describeAllFiles(activityRef.get().databasesFolder.listFiles());
            } else {
                databasesDiagnostic += "WhatsApp Databases folder: not defined or existing";
            }
        } catch(Exception e) {
            AppLog.error("WazzapMigrator", "Unable to collect WhatsApp Databases folder diagnostic: " + e.getMessage());
        }

        return databasesDiagnostic;
    }

    /**
     * Lists every top-level entry of whatsAppFolder, files and subfolders alike.
     */
    private String buildWhatsAppFolderInfo() {
        String whatsappDiagnostic = "";

        try {
            if(activityRef.get().whatsAppFolder != null &&
                    activityRef.get().whatsAppFolder.exists()) {
                whatsappDiagnostic += "WhatsApp folder: " + activityRef.get().whatsAppFolder.getAbsolutePath() + "\n";

                whatsappDiagnostic += describeAllFiles(activityRef.get().whatsAppFolder.listFiles());
            } else {
                whatsappDiagnostic += "WhatsApp folder: not defined or existing";
            }
        } catch(Exception e) {
            AppLog.error("WazzapMigrator", "Unable to collect WhatsApp folder diagnostic: " + e.getMessage());
        }

        return whatsappDiagnostic;
    }

    @Override
    protected void onPreExecute() {
        // onResult dismisses this same id, so the two values must match or the dialog stays on
        // screen.
        activityRef.get().showDialog(3255);
    }

    @Override
    protected Boolean doInBackground(Void... arg0) {
        report = buildReport();

        // A failure to collect logs is only logged, and the task returns true either way.
        boolean logsCollected = activityRef.get().supportHelper.collectDiagnosticLogs();

        if(!logsCollected) {
            AppLog.error("WazzapMigrator", "Unable to collect diagnostic logs");
        }

        return true;
    }

    @Override
    protected void onResult(final Boolean result) {
        try {
            // The analytics event and the dialog dismissal come before the email step.
            activityRef.get().analytics.logEvent("send_logs", new Bundle());

            activityRef.get().dismissDialog(3255);

            if(result) {
                final String versionCode = AppConstants.VERSION;
                // In CONTACT mode the subject is the contact subject plus the version, and the
                // body starts with the default contact text and blank lines, followed by the
                // attachment notice and the report. Other modes use a subject made of the app
                // name, 'full' or 'lite' from EditionFlags, the version and 'logs', and pass the
                // report as its own text part.
                if(mode == EmailMode.CONTACT) {
                    activityRef.get().supportHelper.sendEmail(
                            activityRef.get().getString(R.string.targetEmail),
                            activityRef.get().getString(R.string.email_contact_me_subject) + " " + versionCode,
                            activityRef.get().getString(R.string.email_contact_me_default_body) + "\n\n\n\n",
                            "-- Diagnostic logs attached --" + report,
                            AppLog.getLogAttachment());
                } else {
                    activityRef.get().supportHelper.sendEmail(
                            activityRef.get().getString(R.string.targetEmail),
                            activityRef.get().getString(R.string.app_name) +
                                    " " + (EditionFlags.fullVersion ? "full" : "lite") + " " +
                                    versionCode +
                                    " logs",
                            "-- Diagnostic logs attached --\n",
                            report + "\n\n",
                            AppLog.getLogAttachment());
                }
            } else {
                activityRef.get().showDialog(35351);
            }
        } catch(ActivityNotFoundException e) {
            // ActivityNotFoundException means no app accepted the email request, and it gets its
            // own toast. Any other failure shows a generic mail-error toast.
            AppLog.error("WazzapMigrator", e.getMessage());
            Toast.makeText(activityRef.get(), R.string.no_mail_app_defined, Toast.LENGTH_LONG).show();
        } catch(Exception e) {
            AppLog.error("WazzapMigrator", e.getMessage());
            Toast.makeText(activityRef.get(), R.string.error_opening_mail_app, Toast.LENGTH_LONG).show();
        }
    }

    public enum EmailMode {
        FULL,
        CONTACT,
    }
}
