/*
 * Tests IphoneChatImporter on Windows Phone archives: each test builds a wp.db with SQLite, with a
 * Messages and a Conversations table, and puts media files under Downloads/Media. A migration runs
 * either through the main screen's Start button or directly through migrate, which makes the
 * readSource, startMigration, cleanUp calls in that order. The tests then read the resulting
 * msgstore.db back as pipe-joined rows, check the copied WhatsApp media and the MigrationStats
 * counters, and check a merge into an existing Android msgstore.db built from the app's asset. An
 * archive that is not a database must end in the error dialog.
 */
package com.selbetix.lib.whatsappmigrator;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.MimeTypeMap;
import android.widget.ListView;
import android.widget.TextView;

import com.selbetix.lib.whatsappmigrator.model.ItemState;
import com.selbetix.lib.whatsappmigrator.utils.ChatMigrator;
import com.selbetix.lib.whatsappmigrator.utils.IphoneChatImporter;
import com.selbetix.lib.whatsappmigrator.utils.MigrationStats;
import com.selbetix.whatsappmigrator.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WindowsPhoneImportTest extends AppTestBase {
    /**
     * A is used as a one-to-one chat and G as a group, which the Conversations table below names
     * by its subject.
     */
    private static final String A = "1@s.whatsapp.net", G = "2-3@g.us";
    private MainActivity activity;
    private File media;

    @Before
    public void setUp() {
        // Registers mp4 so the MIME lookup gives video/mp4, as the media test asserts.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        activity = startMainActivity();
        // Created up front because archive and write put their files there.
        activity.downloadsFolder.mkdirs();
        // Folder the importer reads Windows Phone media from; migrate passes it to
        // IphoneChatImporter.
        media = new File(activity.downloadsFolder, "Media");
    }

    /** Messages row: MessageID, KeyRemoteJid, KeyFromMe, KeyId, Data, TimestampLong, MediaWaType, LocalFileUri, MediaMimeType. */
    private static Object[] msg(int id, String jid, int fromMe, String key, String data, long ts, int waType, String uri, String mime) {
        // The order must match the column list of the INSERT in archive.
        return new Object[]{id, jid, fromMe, key, data, ts, waType, uri, mime};
    }

    /** A Windows Phone archive wp.db in Downloads; groups are Jid, GroupSubject pairs. */
    private File archive(String[] groups, Object[]... messages) {
        File file = new File(activity.downloadsFolder, "wp.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The full Messages schema is created, but only the nine columns that msg fills get
        // values; all the others stay NULL.
        db.execSQL("CREATE TABLE Messages (MessageID INTEGER, WantsReceipt, KeyRemoteJid, KeyFromMe, KeyId, Status, RemoteResource, Data, TimestampLong, MediaUrl, MediaMimeType, MediaWaType, MediaSize, MediaDurationSeconds, MediaOrigin, MediaName, MediaHash, MediaCaption, Latitude, Longitude, LocalFileUri, IsStarred)");
        db.execSQL("CREATE TABLE Conversations (Jid, Timestamp, GroupSubject, LastMessageID, IsArchived)");
        for (Object[] m : messages) {
            db.execSQL("INSERT INTO Messages (MessageID, KeyRemoteJid, KeyFromMe, KeyId, Data, TimestampLong, MediaWaType, LocalFileUri, MediaMimeType) VALUES (?,?,?,?,?,?,?,?,?)", m);
        }
        // groups holds Jid and subject pairs read two at a time; an odd length would throw
        // ArrayIndexOutOfBoundsException on groups[i + 1]. Each row gets the same fixed Timestamp.
        for (int i = 0; i < groups.length; i += 2) {
            db.execSQL("INSERT INTO Conversations (Jid, Timestamp, GroupSubject) VALUES (?, 160000000000000, ?)", new Object[]{groups[i], groups[i + 1]});
        }
        db.close();
        return file;
    }

    /**
     * Writes size zero bytes; only the length matters, since the tests check the copied files by
     * length alone.
     */
    private static File write(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    /** An Android msgstore.db made from the app's empty one, holding the given messages (jid, key_id, data). */
    private File target(String... messages) throws Exception {
        File file = new File(activity.databasesFolder, "msgstore.db");
        file.getParentFile().mkdirs();
        // The app's asset msgstore.jpg is copied byte for byte and then opened as an SQLite
        // database.
        try (InputStream in = activity.getAssets().open("msgstore.jpg")) {
            ChatMigrator.copyStream(in, new FileOutputStream(file));
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, 0);
        // messages holds triples of jid, key_id and data; each row is inserted as from-me with
        // status 5 and the same timestamp.
        for (int i = 0; i < messages.length; i += 3) {
            db.execSQL("INSERT INTO messages (key_remote_jid, key_from_me, key_id, status, data, timestamp) VALUES (?, 1, ?, 5, ?, 1500000000000)", new Object[]{messages[i], messages[i + 1], messages[i + 2]});
        }
        db.close();
        return file;
    }

    /**
     * Joins each row's columns with "|"; a NULL column comes back from getString as null, which
     * StringBuilder appends as "null", hence expected rows such as "k2|null".
     */
    private static List<String> rows(File db, String sql) {
        SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        List<String> rows = new ArrayList<>();
        try (Cursor c = d.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) row.append(i > 0 ? "|" : "").append(c.getString(i));
                rows.add(row.toString());
            }
        }
        d.close();
        return rows;
    }

    /**
     * Same order as a real run: readSource, then startMigration, then cleanUp; the stats are read
     * only after cleanUp.
     */
    private MigrationStats migrate(boolean includeMedia, File source) throws Exception {
        File wa = activity.whatsAppMediaFolder;
        IphoneChatImporter importer = new IphoneChatImporter(activity, activity.new ImportSettings(), "me@gmail.com", 1000, activity.appFolder,
                new File(activity.appFolder, "converted"), media, new File(wa, "WhatsApp Images"), new File(wa, "WhatsApp Video"),
                new File(wa, "WhatsApp Audio"), new File(wa, "WhatsApp Documents"), new File(wa, "WhatsApp Animated Gifs"), includeMedia);
        importer.readSource(source);
        importer.startMigration();
        importer.cleanUp();
        return importer.getMigrationStats();
    }

    private String results() {
        return ((TextView) activity.findViewById(R.id.txtResults)).getText().toString();
    }

    @Test
    public void migratesAndMergesAWindowsPhoneArchiveFromTheMainScreen() throws Exception {
        // Registered after launch, so the account exists when Start is clicked.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("me@gmail.com", "com.google"));
        shadowOf(activity).getNextStartedActivity(); // the start-up how-to
        File image = write(new File(media, "ab/p.jpg"), 7);
        // TimestampLong 1 comes out as 1000 and 1600000000 as 1600000000000, so imported times are
        // scaled by 1000, as the rows below assert.
        activity.setSourceArchive(archive(new String[0],
                msg(1, A, 1, "k0", "first", 1L, 0, null, null),
                msg(2, A, 1, "k1", "hello", 1600000000L, 0, null, null),
                msg(3, A, 0, "k2", null, 1600000001L, 1, "file:/x/transfers/ab/p.jpg", null)));
        click(activity, R.id.btnStartMigration);

        File out = new File(activity.appFolder, "msgstore.db");
        // Rows with _id 1 are left out of every comparison.
        assertEquals(asList(A + "|1|k0|first|1000", A + "|1|k1|hello|1600000000000", A + "|0|k2|null|1600000001000"),
                rows(out, "SELECT key_remote_jid, key_from_me, key_id, data, timestamp FROM messages WHERE _id > 1 ORDER BY _id"));
        // The transfers path ab/p.jpg is found under Media/ab and copied into WhatsApp Images
        // under its file name only.
        assertEquals(7, new File(activity.whatsAppMediaFolder, "WhatsApp Images/p.jpg").length());
        // The results text begins with the path of the encrypted .crypt5 copy, followed by the
        // printed MigrationStats.
        assertTrue(results(), results().startsWith(out.getPath() + ".crypt5\nMigrationStats(") && results().contains("importedImages=1"));
        assertTrue(new File(out.getPath() + ".crypt5").length() > 0);
        assertEquals(PostMigrationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // a group whose first row holds its subject; its later message's key comes first in the unique key
        File target = target(A, "a1", "android", A, "a2", "android too", A, "k1", "replaced by the import",
                G, "subject", "Work Team", G, "meeting", "Team meeting at 10");
        SQLiteDatabase targetDb = SQLiteDatabase.openDatabase(target.getPath(), null, 0);
        targetDb.execSQL("INSERT INTO chat_list (key_remote_jid, subject) VALUES (?, 'Work Team')", new Object[]{G});
        targetDb.close();
        activity.setTargetArchive(target);
        click(activity, R.id.btnStartMigration);

        File merged = new File(activity.appFolder, "converted/msgstore.db");
        // Merged rows are matched by key_id: k1 keeps the imported "hello", the target's k1 text
        // is gone, and every other row from both sides stays.
        assertEquals(asList("a1|android", "a2|android too", "k0|first", "k1|hello", "k2|null", "meeting|Team meeting at 10", "subject|Work Team"),
                rows(merged, "SELECT key_id, data FROM messages WHERE _id > 1 ORDER BY key_id"));
        // The group keeps exactly one chat_list row, with the subject it already had.
        assertEquals(asList("Work Team"), rows(merged, "SELECT subject FROM chat_list WHERE key_remote_jid='" + G + "'"));
        assertTrue(results().startsWith(merged.getPath() + ".crypt5\n"));
        assertTrue(new File(merged.getPath() + ".crypt5").length() > 0);
        ListView list = activity.findViewById(R.id.listActionStatus);
        List<String> steps = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ItemState item = (ItemState) list.getAdapter().getItem(i);
            // Active steps are marked with "+", so the assertion below needs the restore and
            // encrypt steps to be active.
            steps.add(item.getName() + (item.isActive() ? "+" : ""));
        }
        assertTrue(steps.toString(), steps.contains(activity.getString(R.string.restoring_preexisting_android) + "+")
                && steps.contains(activity.getString(R.string.encrypting_whatsapp_database) + "+"));
    }

    @Test
    public void aSourceThatIsNoArchiveShowsTheErrorDialog() throws Exception {
        // 2000 zero bytes are not an SQLite database, so reading the source fails.
        activity.setSourceArchive(write(new File(activity.downloadsFolder, "wp.db"), 2000));
        click(activity, R.id.btnStartMigration);
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.startsWith(activity.getString(R.string.iphone_archive_encrypted)));
        // Nothing is written to the results view when the source cannot be read.
        assertEquals("", results());
    }

    @Test
    public void findsMediaThroughEachPathFormAndCopiesItIntoTheWhatsAppFolders() throws Exception {
        // Each file sits where one of the path forms below should resolve: transfers/ab, the
        // Camera Roll file at the Media root, Saved Pictures/s, and the WhatsApp folder files at
        // the root.
        write(new File(media, "ab/p.jpg"), 3);
        write(new File(media, "v.mp4"), 4);
        write(new File(media, "s/q.jpg"), 5);
        write(new File(media, "a.waptt.waptt"), 6);
        write(new File(media, "d.pdf"), 8);
        MigrationStats stats = migrate(true, archive(new String[0],
                msg(2, A, 1, "k1", null, 10L, 1, "file:/x/transfers/ab/p.jpg", null),
                msg(3, A, 1, "k2", null, 11L, 3, "C:\\Data\\Users\\Public\\Pictures\\Camera Roll\\v.mp4", null),
                msg(4, A, 1, "k3", null, 12L, 1, "C:\\Data\\Users\\Public\\Pictures\\Saved Pictures\\s\\q.jpg", null),
                msg(5, A, 0, "k4", null, 13L, 2, "C:\\Data\\Users\\Public\\WhatsApp\\a.waptt.waptt", null),
                msg(6, A, 0, "k5", null, 14L, 8, "C:\\Data\\Users\\Public\\WhatsApp\\d.pdf", "application/pdf"),
                msg(7, A, 0, "k6", null, 15L, 1, "file:/x/elsewhere/x.jpg", null),
                msg(8, "status@broadcast", 0, "k7", "status", 16L, 0, null, null)));

        // MediaWaType 8 with application/pdf is stored as 9 with no media_name, and the .waptt
        // voice note becomes audio/ogg; k6, whose file is absent, and the status@broadcast row are
        // missing from the output.
        assertEquals(asList("k1|1|image/jpeg|3|p.jpg", "k2|3|video/mp4|4|v.mp4", "k3|1|image/jpeg|5|q.jpg",
                        "k4|2|audio/ogg|6|a.waptt.waptt", "k5|9|application/pdf|8|null"),
                rows(new File(activity.appFolder, "msgstore.db"), "SELECT key_id, media_wa_type, media_mime_type, media_size, media_name FROM messages WHERE _id > 1 ORDER BY _id"));
        File wa = activity.whatsAppMediaFolder;
        // Each entry is "subfolder/name:size"; split(":") separates the path from the expected
        // length, so the voice note has to have been renamed to a.opus.
        for (String copy : new String[]{"Images/p.jpg:3", "Video/v.mp4:4", "Images/q.jpg:5", "Audio/a.opus:6", "Documents/d.pdf:8"}) {
            String[] c = copy.split(":");
            assertEquals(copy, Long.parseLong(c[1]), new File(wa, "WhatsApp " + c[0]).length());
        }
        // Five imported media match the five files found: two images, one video, one audio and one
        // document.
        assertEquals(asList(2, 1, 1, 1, 5, 1, 1, 1), asList(stats.getImportedImages(), stats.getImportedVideos(), stats.getImportedAudios(),
                stats.getImportedDocuments(), stats.getImportedMedia(), stats.getSkippedMediaError(), stats.getSkippedMessages(), stats.getSkippedMessagesWithError()));
    }

    @Test
    public void withMediaOffCountsMediaRowsAndAddsOnePlaceholderPerGroup() throws Exception {
        write(new File(media, "ab/p.jpg"), 3);
        // g1's subject has an apostrophe, g2's subject is NULL, and A is listed in Conversations
        // but is not a group.
        MigrationStats stats = migrate(false, archive(new String[]{"g1@g.us", "Team's", "g2@g.us", null, A, "not a group"},
                msg(2, "g1@g.us", 1, "k1", "hi", 10L, 0, null, null),
                msg(3, A, 1, "k2", null, 11L, 1, "file:/x/transfers/ab/p.jpg", null)));

        File out = new File(activity.appFolder, "msgstore.db");
        // One placeholder row per group comes first, with key_id 2 or 3, status 6, the subject as
        // data and the jid as remote_resource; "Team's" becomes "Teams", a NULL subject becomes
        // "notitle", and A gets none. The media message k2 is left out.
        assertEquals(asList("g1@g.us|1|2|6|Teams|g1@g.us", "g2@g.us|1|3|6|notitle|g2@g.us", "g1@g.us|1|k1|5|hi|null"),
                rows(out, "SELECT key_remote_jid, key_from_me, key_id, status, data, remote_resource FROM messages WHERE _id > 1 ORDER BY _id"));
        assertEquals(asList("g1@g.us|Teams", "g2@g.us|notitle"), rows(out, "SELECT key_remote_jid, subject FROM chat_list ORDER BY key_remote_jid"));
        // With media off, no media file is copied.
        assertFalse(new File(activity.whatsAppMediaFolder, "WhatsApp Images/p.jpg").exists());
        assertEquals(asList(1, 0, 0), asList(stats.getSkippedMediaUnsupported(), stats.getImportedMedia(), stats.getSkippedMessages()));
    }
}
