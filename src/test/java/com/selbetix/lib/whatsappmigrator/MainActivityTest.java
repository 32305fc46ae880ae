/*
 * Checks the main screen right after launch: every control is visible, and Start stays disabled
 * while no iPhone archive is selected. It also checks that the start-up search, finding only an
 * empty archive, shows a toast and opens HowToActivity.
 */
package com.selbetix.lib.whatsappmigrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.TextView;

import com.selbetix.whatsappmigrator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    @Test
    public void startsWithEachControlAndLooksForTheIphoneArchive() throws IOException {
        // An empty archive is not offered.
        new File(Environment.getExternalStorageDirectory(), "ChatStorage.sqlite").createNewFile();
        MainActivity activity = startMainActivity();

        // Every button, switch and list that the main screen is expected to show at launch.
        for (int id : new int[]{R.id.btnFindIphoneArchive, R.id.btnFindAndroidArchive, R.id.btnDownloadChatStorage,
                R.id.btnDownloadMediaZip, R.id.btnCheckDriveBackup, R.id.btnStartMigration, R.id.btnSendLogs,
                R.id.btnContact, R.id.btnHideMedia, R.id.btnShowMedia, R.id.switchIncludeMedia, R.id.listActionStatus}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        assertEquals("iPhone archive: not selected", ((TextView) activity.findViewById(R.id.txtSourceArchive)).getText().toString());
        // Start is disabled because no archive was selected.
        assertTrue(!activity.findViewById(R.id.btnStartMigration).isEnabled());
        // The start-up search finds no archive on an empty phone and opens the how-to tutorial.
        assertEquals(activity.getString(R.string.no_chatstorage_sqlite_found), ShadowToast.getTextOfLatestToast());
        assertEquals(HowToActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
