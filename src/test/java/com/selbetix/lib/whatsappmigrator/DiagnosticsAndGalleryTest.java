/*
 * Tests MainActivity's support features. Sending logs and contacting support both show a progress
 * dialog while a report is built, then start an ACTION_SEND email intent. Hiding and showing
 * WhatsApp media in the gallery works through .nomedia files. The report tests first fill external
 * storage, accounts and preferences, then check the line describing each folder, account and
 * backup check, both when present and when missing.
 */
package com.selbetix.lib.whatsappmigrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.core.content.FileProvider;

import com.selbetix.lib.whatsappmigrator.utils.AppConstants;
import com.selbetix.whatsappmigrator.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsAndGalleryTest extends AppTestBase {

    /** FileProvider keeps the roots it found, and each test has its own external storage. */
    @Before
    public void forgetFileProviderRoots() throws ReflectiveOperationException {
        // sCache is a private static map, reached by reflection and emptied so that the roots are
        // looked up again against this test's storage.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Clears earlier intents so the one returned comes from this click; the progress dialog must
     * show right after the click and be gone once idle() has run the report task.
     */
    private static Intent sendLogs(MainActivity activity, int buttonId) {
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(buttonId).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        idle();
        assertFalse(progress.isShowing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void sendsTheLogsWithAReportOfWhatTheAppHolds() throws IOException {
        // One google-type account, which the report lists and also shows as the selected one.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("me@example.com", "com.google"));
        MainActivity activity = startMainActivity();
        // The databases folder gets one empty msgstore.db, the media folder one subfolder, and
        // downloads twelve empty files.
        activity.databasesFolder.mkdirs();
        new File(activity.databasesFolder, "msgstore.db").createNewFile();
        new File(activity.whatsAppMediaFolder, "WhatsApp Images").mkdirs();
        for (int i = 0; i < 12; i++) {
            new File(activity.downloadsFolder, "file" + i).createNewFile();
        }
        // Marks the backup check as done with a positive result, which the report's backup line
        // reads back.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean("google_drive_backup_check_performed", true)
                .putBoolean("google_drive_backup_check_result", true).apply();

        Intent email = sendLogs(activity, R.id.btnSendLogs);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("support@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("WazzapMigrator full " + AppConstants.VERSION + " logs", email.getStringExtra(Intent.EXTRA_SUBJECT));
        String report = email.getStringExtra(Intent.EXTRA_TEXT);
        // No source archive is chosen in this test, and WhatsApp is not installed on the test
        // device; each fact gets its own report line.
        assertTrue(report, report.contains("ChatStorage.sqlite: ChatStorage.sqlite not defined or existing"));
        assertTrue(report, report.contains("WhatsApp version: not installed"));
        assertTrue(report, report.contains("Accounts: me@example.com"));
        assertTrue(report, report.contains("Selected account: me@example.com"));
        assertTrue(report, report.contains("Google Drive older backup: previous backup existing on Google Drive"));
        assertTrue(report, report.contains("Available space (internal): "));
        // A listing gives a count, then one numbered line per entry: directories by name, files
        // with their size, 0 B for the empty msgstore.db.
        assertTrue(report, report.contains("Media folder: " + activity.whatsAppMediaFolder + "\nFound 1 files\nDirectory 1: WhatsApp Images"));
        assertTrue(report, report.contains("Databases folder: " + activity.databasesFolder + "\nFound 1 files\nFile 1: msgstore.db (0 B)"));
        // Downloads are counted in full but only ten are listed.
        assertTrue(report, report.contains("Found 12 files"));
        // Numbering starts at 1, so with 12 files File 10 is the last line and files 11 and 12 are
        // left out.
        assertTrue(report, report.contains("File 10: "));
        assertFalse(report, report.contains("File 11: "));
        assertTrue(report, report.contains("App folder: " + activity.appFolder));
        Uri attachment = email.getParcelableExtra(Intent.EXTRA_STREAM);
        // The log travels as a content URI under the provider's logs path, not as a file path.
        assertEquals("content://com.selbetix.whatsappmigrator.fileprovider/logs/WazzapMigrator.log", attachment.toString());
    }

    @Test
    public void contactsSupportAndReportsWhatIsMissing() {
        MainActivity activity = startMainActivity();
        // Nothing is set up here, so every report line shows its missing case.
        Intent email = sendLogs(activity, R.id.btnContact);
        assertEquals(activity.getString(R.string.email_contact_me_subject) + " " + AppConstants.VERSION, email.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = email.getStringExtra(Intent.EXTRA_TEXT);
        // The body is the default contact text, then blank lines for the user's own words, then
        // the same diagnostic report.
        assertTrue(body, body.startsWith(activity.getString(R.string.email_contact_me_default_body) + "\n\n\n\n-- Diagnostic logs attached --\n"));
        assertTrue(body, body.contains("Accounts: no account detected"));
        assertTrue(body, body.contains("Selected account: no account selected"));
        assertTrue(body, body.contains("Google Drive older backup: no check performed"));
        assertTrue(body, body.contains("Media folder: not defined or existing"));
        assertTrue(body, body.contains("WhatsApp Databases folder: not defined or existing"));
        assertTrue(body, body.contains("WhatsApp/Databases/backup folder: not defined or existing"));
        assertTrue(body, body.contains("Downloads folder: " + activity.downloadsFolder + "\nNo folder found"));

        // With activity checking on, no installed app handles the email intent, and the activity
        // answers with the no-mail-app toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(activity, R.id.btnContact);
        assertEquals(activity.getString(R.string.no_mail_app_defined), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hidesAndShowsWhatsAppMediaInTheGallery() {
        MainActivity activity = startMainActivity();
        click(activity, R.id.btnHideMedia);
        // With no WhatsApp media folder yet, hiding reports Error in a toast.
        assertEquals("Error", ShadowToast.getTextOfLatestToast());

        // Sent sits inside Images, so hiding must mark every level from Sent up to, but not
        // including, the WhatsApp folder.
        File images = new File(activity.whatsAppMediaFolder, "WhatsApp Images/Sent");
        images.mkdirs();
        click(activity, R.id.btnHideMedia);
        assertEquals(activity.getString(R.string.completed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        for (File folder = images; !folder.equals(activity.whatsAppFolder); folder = folder.getParentFile()) {
            assertTrue(new File(folder, ".nomedia").exists());
        }
        // Showing removes each of those .nomedia files again.
        click(activity, R.id.btnShowMedia);
        for (File folder = images; !folder.equals(activity.whatsAppFolder); folder = folder.getParentFile()) {
            assertFalse(new File(folder, ".nomedia").exists());
        }
    }
}
