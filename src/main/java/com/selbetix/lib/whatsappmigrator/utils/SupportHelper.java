/*
 * Holds the activity it was made with. collectDiagnosticLogs adds the device details to the log
 * file, and sendEmail opens a mail app with the text and, when it is readable, the attachment
 * shared through a FileProvider.
 */
package com.selbetix.lib.whatsappmigrator.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Collects the diagnostic logs and sends them by e-mail.
 */
public class SupportHelper {
    private final Activity activity;

    public SupportHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Adds the device details to the log file; false when the log file can't be read afterwards.
     */
    public boolean collectDiagnosticLogs() {
        AppLog.info("WazzapMigrator", "Device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
        // The device line is appended before the check, so the check covers the file as it now
        // stands.
        return AppLog.getLogAttachment().canRead();
    }

    /**
     * Throws ActivityNotFoundException when no app handles the e-mail.
     */
    public void sendEmail(String to, String subject, String body, String report, File attachment) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the apps that are offered to mail apps.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The report is appended to the body with no separator.
        intent.putExtra(Intent.EXTRA_TEXT, body + report);
        if (attachment != null && attachment.canRead()) {
            // The authority must match a FileProvider declared for the app under the package name
            // plus ".fileprovider".
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", attachment);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // Without this flag, the receiving app could not read the shared URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        activity.startActivity(intent);
    }
}
