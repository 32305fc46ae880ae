/*
 * Robolectric tests of MainActivity's Google Drive features: downloading ChatStorage.sqlite and
 * Media.zip, checking for a WhatsApp backup, and making migration depend on that check. The tests
 * put Drive content in a temporary folder, named in the google.drive.folder system property before
 * each test and cleared after it, and add files there with put. Each test drives the screen
 * through click and idle from AppTestBase. It then reads the outcome from the latest toast or
 * dialog, from shared preferences, or from the files in the activity's download and media folders.
 * Low storage is simulated by pointing external storage at a path that can never be created.
 */
package com.selbetix.lib.whatsappmigrator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.selbetix.lib.whatsappmigrator.task.GoogleDriveSearchTask;
import com.selbetix.whatsappmigrator.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GoogleDriveTest extends AppTestBase {
    /**
     * File name used for the Drive copy, the local copy and the toast and chooser texts, so they
     * all have to agree.
     */
    private static final String CS = "ChatStorage.sqlite";
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so Drive files never carry
     * over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Root of the simulated Drive, and the base folder for the relative paths given to put.
     */
    private File drive;
    /**
     * Used only by noFreeSpace, which points external storage at this path.
     */
    private File unmounted;

    @Before
    public void setUpDrive() throws IOException {
        drive = tmp.newFolder("drive");
        // A path below a plain file can't be made, so the app can't create it as a folder.
        unmounted = new File(tmp.newFile(), "storage");
        // Set in @Before so the property is in place before any test starts the activity.
        System.setProperty("google.drive.folder", drive.getPath());
    }

    @After
    public void clearDrive() {
        // Cleared so later test classes never see a Drive folder that was already deleted.
        System.clearProperty("google.drive.folder");
    }

    /**
     * Adds a Google-type account to the shadow AccountManager; lookupFindsNoneOrSeveralFiles shows
     * that without one the Drive query finds nothing.
     */
    private static void addAccount() {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("me@example.com", "com.google"));
    }

    /**
     * The account is added before launch so the activity already sees it at start-up.
     */
    private MainActivity start() {
        addAccount();
        return startMainActivity();
    }

    /**
     * Creates parent folders so nested paths such as backup/ChatStorage.sqlite work, and
     * overwrites an existing file, which the MD5 test uses to change a Drive file in place.
     */
    private File put(String path, byte[] data) throws IOException {
        File file = new File(drive, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    /**
     * Seeded with the size, so the same size always gives the same bytes; tests call data(500)
     * again to get the expected content instead of keeping it, and files of different sizes differ
     * in both length and content.
     */
    private static byte[] data(int size) {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        return data;
    }

    /**
     * Builds a one-entry zip in memory; toByteArray runs only after try-with-resources closes the
     * stream, because closing writes the zip's central directory and without it the bytes would
     * not form a readable archive.
     */
    private static byte[] zip(String name, byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(data);
        }
        return bytes.toByteArray();
    }

    private static byte[] read(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    /**
     * Latest toast text; earlier toasts are never cleared, so read it right after the step under
     * test.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The most recent dialog of any step, so call it straight after the click that should open
     * one.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** Free space on external storage becomes 0 bytes, as an unmounted storage reports it. */
    private void noFreeSpace() {
        ShadowEnvironment.setExternalStorageDirectory(unmounted.toPath());
    }

    /**
     * Number of rows in the action status list; more than zero means a migration has started, zero
     * means none ran.
     */
    private static int migrationSteps(MainActivity activity) {
        return ((ListView) activity.findViewById(R.id.listActionStatus)).getAdapter().getCount();
    }

    /**
     * True only if a check has run and stored exactly the given result; the default of !result
     * makes a missing key fail, e.g. backupFound(false) with no stored result reads the default
     * true, and true != false.
     */
    private static boolean backupFound(boolean result) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        return prefs.getBoolean("google_drive_backup_check_performed", false) && prefs.getBoolean("google_drive_backup_check_result", !result) == result;
    }

    /**
     * The file sits in a Drive subfolder, so the search must not be limited to the Drive root; it
     * is saved flat in the downloads folder.
     */
    @Test
    public void downloadsChatStorageFromDriveAndMakesItTheSource() throws IOException {
        byte[] data = data(100_000);
        put("backup/" + CS, data);
        MainActivity activity = start();

        click(activity, R.id.btnDownloadChatStorage);

        File file = new File(activity.downloadsFolder, CS);
        assertArrayEquals(data, read(file));
        assertEquals(CS + " downloaded to " + file.getAbsolutePath(), toast());
        assertEquals("iPhone archive: " + file.getAbsolutePath(), ((TextView) activity.findViewById(R.id.txtSourceArchive)).getText().toString());
        // The last progress message has reached 100% and the dialog has been dismissed.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Downloading... (100%)", shadowOf(progress).getMessage().toString());
        assertFalse(progress.isShowing());
    }

    /**
     * The zip entry is Media/ab/c.jpg but it lands at ab/c.jpg, so the leading Media/ folder is
     * dropped during extraction.
     */
    @Test
    public void downloadsMediaZipAndExtractsItIntoTheIphoneMediaFolder() throws IOException {
        put("Media.zip", zip("Media/ab/c.jpg", data(500)));
        MainActivity activity = start();
        // Whether a progress dialog shows as each task starts its work; the last is the extraction.
        boolean[] progressShown = {false};
        // Every AsyncTask runs through this executor; each run overwrites the flag, so the
        // assertion below sees only the last task's value.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            progressShown[0] = ShadowDialog.getLatestDialog().isShowing();
            task.run();
        });

        click(activity, R.id.btnDownloadMediaZip);

        assertTrue(progressShown[0]);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertArrayEquals(data(500), read(new File(activity.iPhoneMediaFolder, "ab/c.jpg")));
        // The downloaded zip is deleted once extraction is done.
        assertFalse(new File(activity.downloadsFolder, "Media.zip").exists());
        assertEquals("Completed", toast());
    }

    /**
     * The result is cached in preferences after each check, and a second check after the Drive
     * changes must replace it.
     */
    @Test
    public void checksForAWhatsAppBackupOnDrive() {
        MainActivity activity = start();

        click(activity, R.id.btnCheckDriveBackup);
        assertEquals("No WhatsApp backup on Google Drive", toast());
        assertTrue(backupFound(false));

        // A Drive folder with this exact name counts as the backup being present.
        new File(drive, "YOUR_DRIVE_APP_ID").mkdir();
        click(activity, R.id.btnCheckDriveBackup);
        assertTrue(backupFound(true));
        AlertDialog dialog = dialog();
        assertEquals("WhatsApp backup on Google Drive", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the main looper run the work posted by the dialog click, so the started activity
        // can be seen.
        idle();
        assertEquals(GoogleDriveActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Covers zero matches, both with and without an account, and then two matches, which need a
     * chooser.
     */
    @Test
    public void lookupFindsNoneOrSeveralFiles() throws IOException {
        MainActivity activity = startMainActivity();
        put("a/" + CS, data(10));
        // No account selected: the query fails and counts as not found.
        click(activity, R.id.btnDownloadChatStorage);
        assertEquals("No ChatStorage.sqlite found on Google Drive", toast());
        // Added after launch; the Media.zip lookup that follows still fails, because only
        // ChatStorage.sqlite is on Drive.
        addAccount();
        click(activity, R.id.btnDownloadMediaZip);
        assertEquals("No Media.zip found on Google Drive", toast());
        assertFalse(new File(activity.downloadsFolder, CS).exists());

        // A second copy in another folder makes two matches; the labels show sizes, with 10 giving
        // "10 B" and 2048 giving "2.0 KB" (2048 / 1024).
        put("b/" + CS, data(2048));
        click(activity, R.id.btnDownloadChatStorage);
        AlertDialog chooser = dialog();
        assertEquals("Choose the file to download", shadowOf(chooser).getTitle().toString());
        List<CharSequence> items = Arrays.asList(shadowOf(chooser).getItems());
        assertEquals(2, items.size());
        assertTrue(items.contains(CS + " (10 B)"));
        // The item is chosen by its label because the order of the items is not fixed by the test.
        shadowOf(chooser).clickOnItem(items.indexOf(CS + " (2.0 KB)"));
        idle();
        assertArrayEquals(data(2048), read(new File(activity.downloadsFolder, CS)));
    }

    /**
     * Checks three things: no room stops the download, a changed Drive file fails the download,
     * and a matching local copy is kept without fetching.
     */
    @Test
    public void downloadNeedsRoomAndAMatchingMd5() throws IOException {
        File onDrive = put(CS, data(100));
        MainActivity activity = start();
        File local = new File(activity.downloadsFolder, CS);
        // Saved so it can be restored after noFreeSpace.
        File storage = Environment.getExternalStorageDirectory();

        noFreeSpace();
        click(activity, R.id.btnDownloadChatStorage);
        // The 100 bytes needed is the Drive file's size; nothing is written when the space check
        // fails.
        assertEquals("Not enough free space: 100 B needed, 0 B available", message(dialog()));
        assertFalse(local.exists());
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());

        // The file changes on Drive between the listing and the download.
        activity.findViewById(R.id.btnDownloadChatStorage).performClick();
        put(CS, data(101));
        idle();
        // No partial file is left behind after the failed download.
        assertEquals("Error downloading ChatStorage.sqlite from Google Drive", toast());
        assertFalse(local.exists());

        // A local copy that matches is kept, without fetching the (now deleted) Drive file.
        Files.write(local.toPath(), data(100));
        put(CS, data(100));
        activity.findViewById(R.id.btnDownloadChatStorage).performClick();
        // Deleted after the click; the download still succeeds, which shows the matching local
        // copy was used and the Drive file was not read.
        onDrive.delete();
        idle();
        assertEquals(CS + " downloaded to " + local.getAbsolutePath(), toast());
        assertArrayEquals(data(100), read(local));
    }

    @Test
    public void mediaZipIsKeptAsAskedOrLeftUnextractedWithoutRoom() throws IOException {
        put("Media.zip", zip("Media/d.jpg", data(300)));
        MainActivity activity = start();
        File zip = new File(activity.downloadsFolder, "Media.zip");
        File extracted = new File(activity.iPhoneMediaFolder, "d.jpg");

        // Run directly with the local zip path and true, the task downloads and extracts the file.
        new GoogleDriveSearchTask(activity, zip, true).execute();
        idle();
        assertArrayEquals(data(300), read(extracted));
        // Proves both files existed and removes them, so the second part starts empty.
        assertTrue(zip.delete() && extracted.delete());

        // Storage fills up once the download is written.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // Runs the task first and only then checks, so space runs out after the download and
            // before extraction.
            task.run();
            if (zip.exists()) {
                noFreeSpace();
            }
        });
        click(activity, R.id.btnDownloadMediaZip);
        assertTrue(message(dialog()).startsWith("Not enough free space"));
        // The zip is kept when extraction is refused, and nothing is extracted.
        assertTrue(zip.exists());
        assertFalse(extracted.exists());
    }

    /**
     * Without a backup on Drive, migration goes ahead after a toast; with a backup, the dialog's
     * negative button first starts nothing, and then lets migration go ahead when it appears after
     * the Start button.
     */
    @Test
    public void startChecksForABackupBeforeMigrating() throws IOException {
        // Puts a ChatStorage.sqlite in public Downloads so the start-up search finds a source and
        // Start can run.
        Files.write(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), CS).toPath(), data(100));
        MainActivity activity = start();
        click(activity, R.id.btnStartMigration);
        assertEquals("No WhatsApp backup on Google Drive", toast());
        assertTrue(migrationSteps(activity) > 0);

        new File(drive, "YOUR_DRIVE_APP_ID").mkdir();
        // A new activity, so the step list from the first run is not counted.
        activity = startMainActivity();
        click(activity, R.id.btnCheckDriveBackup);
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(0, migrationSteps(activity));
        click(activity, R.id.btnStartMigration);
        // Start ran the backup check again and found the folder.
        assertTrue(backupFound(true));
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(migrationSteps(activity) > 0);
    }
}
