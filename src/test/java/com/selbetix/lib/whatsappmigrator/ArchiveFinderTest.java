/*
 * Tests how MainActivity locates archives on the emulated external storage: the iPhone
 * ChatStorage.sqlite, found at start-up or by its button; the Android msgstore, found in the
 * databases folder; and the chooser dialog offered when several candidates exist. Tests write
 * files with file(), run a search by clicking, and read the offered labels with chooserItems().
 * Because tasks run inline, one idle() delivers each search's result.
 */
package com.selbetix.lib.whatsappmigrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.selbetix.lib.whatsappmigrator.task.MsgStoreFinderTask;
import com.selbetix.whatsappmigrator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ArchiveFinderTest extends AppTestBase {

    /**
     * Writes size zero bytes under the external storage root, creating missing parent folders
     * first; the size drives both the size label and the check that empty files are not offered.
     */
    private static File file(String path, int size) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    /**
     * Reads the labels of the most recently shown list dialog, in list order, from each item's
     * toString().
     */
    private static String[] chooserItems() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        String[] items = new String[list.getCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = list.getItemAtPosition(i).toString();
        }
        return items;
    }

    /**
     * The click is not followed by idle(), so the progress fragment tagged "progress" must already
     * be attached by the click itself; once idle() has delivered the result it must be gone.
     */
    private static void assertDialogShownThenDismissed(MainActivity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("progress"));
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("progress"));
    }

    @Test
    public void findsTheIphoneArchiveAndOffersAChoiceWhenThereAreSeveral() throws IOException {
        // With one match, the start-up search selects it without asking, and the iPhone media
        // folder becomes its sibling Media folder.
        File single = file("Backup/ChatStorage.sqlite", 2048);
        MainActivity activity = startMainActivity();
        assertEquals(single, activity.sourceFile);
        assertEquals(new File(single.getParentFile(), "Media"), activity.iPhoneMediaFolder);

        File other = file("Old/ChatStorage.sqlite", 10);
        file("Empty/ChatStorage.sqlite", 0);
        file("Backup/ChatStorage.sqlite.bak", 10);
        assertDialogShownThenDismissed(activity, R.id.btnFindIphoneArchive);
        // Empty files and other names are not offered; the order is the file system's.
        List<String> items = Arrays.asList(chooserItems());
        assertEquals(2, items.size());
        // Labels are the path relative to storage plus a size: 2048 bytes prints as 2.0 KB, while
        // 10 bytes stays as 10 B.
        assertTrue(items.containsAll(Arrays.asList("Backup/ChatStorage.sqlite (2.0 KB)", "Old/ChatStorage.sqlite (10 B)")));
        int otherIndex = items.indexOf("Old/ChatStorage.sqlite (10 B)");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(otherIndex);
        idle();
        // Picking an item replaces the file the start-up search had selected.
        assertEquals(other, activity.sourceFile);
    }

    @Test
    public void startUpSearchOffersTheChooserFromASnackbarWhenThereAreSeveral() throws IOException {
        file("A/ChatStorage.sqlite", 10);
        file("B/ChatStorage.sqlite", 10);
        MainActivity activity = startMainActivity();
        // With two matches the start-up search selects nothing; instead a snackbar's action opens
        // the same chooser.
        assertNull(activity.sourceFile);
        TextView action = activity.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals(activity.getString(R.string.choose_file), action.getText().toString());
        assertEquals(activity.getString(R.string.multiple_archives_found),
                ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        action.performClick();
        idle();
        assertEquals(2, chooserItems().length);
    }

    @Test
    public void findsTheAndroidArchiveInTheDatabasesFolder() throws IOException {
        MainActivity activity = startMainActivity();
        assertDialogShownThenDismissed(activity, R.id.btnFindAndroidArchive);
        // Before any msgstore file exists, the search reports this with a toast.
        assertEquals(activity.getString(R.string.msgstore_not_found), ShadowToast.getTextOfLatestToast());

        File msgstore = file("WhatsApp/Databases/msgstore.db", 100);
        file("WhatsApp/Databases/wa.db", 100);
        file("WhatsApp/Databases/msgstore-empty.db", 0);
        // wa.db has another name and msgstore-empty.db is empty, so msgstore.db is the only match
        // and is selected at once.
        click(activity, R.id.btnFindAndroidArchive);
        assertEquals(msgstore, activity.targetFile);

        // A second match in the backup subfolder brings the chooser back; its labels hold only the
        // file name, not the relative path the iPhone chooser shows.
        File dated = file("WhatsApp/Databases/backup/msgstore-2020-01-01.1.db", 50);
        // Cleared so the assertion below proves the search itself set nothing.
        activity.targetFile = null;
        click(activity, R.id.btnFindAndroidArchive);
        assertNull(activity.targetFile);
        List<String> items = Arrays.asList(chooserItems());
        assertEquals(2, items.size());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(items.indexOf("msgstore-2020-01-01.1.db (50 B)"));
        assertEquals(dated, activity.targetFile);

        // a search not asked to show the chooser offers none and selects nothing
        activity.targetFile = null;
        new MsgStoreFinderTask(activity).execute(activity.databasesFolder);
        idle();
        // If no new dialog appeared, the latest is still the earlier chooser, which the item click
        // closed.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(activity.targetFile);
    }
}
