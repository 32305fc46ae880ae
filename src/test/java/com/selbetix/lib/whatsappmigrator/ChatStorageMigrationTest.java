/*
 * Builds a small iPhone ChatStorage.sqlite and a pre-filled Android msgstore.db on emulated
 * storage. ChatStorageMigrator then runs either through MainActivity's buttons or directly through
 * migrator(), and q() reads the result back. The checks cover each message kind's Android row, the
 * chat list, copied media and .nomedia markers, the statistics and the activity's status list.
 * They also cover merging into a target that must stay untouched, chunked reading that survives
 * one oversized row, the crypt5 output, and the error dialogs for unusable inputs. setUp()
 * registers the account whose name both the migrator and the crypt5 key use.
 */
package com.selbetix.lib.whatsappmigrator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selbetix.lib.whatsappmigrator.model.ItemState;
import com.selbetix.lib.whatsappmigrator.utils.ChatStorageMigrator;
import com.selbetix.lib.whatsappmigrator.utils.MigrationStats;
import com.selbetix.whatsappmigrator.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Migrating an iPhone ChatStorage.sqlite into a new Android msgstore.db, and merging it into an
 * existing one.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatStorageMigrationTest extends AppTestBase {
    /**
     * A is a one-to-one chat's JID and G a group's, with the creation suffix groups carry.
     */
    private static final String ME = "me@gmail.com", A = "391111@s.whatsapp.net", G = "39222-1400000000@g.us";
    /**
     * Indexed by ZCHATSESSION minus one: chat 1 is A, 2 is G, 3 the status broadcast; chat 4
     * appears only in ZWACHATSESSION.
     */
    private static final String[] JIDS = {A, G, "status@broadcast"};
    /**
     * Each file's content is its own name, so a copy can be checked by reading it back.
     */
    private static final String[] MEDIA = {"img.jpg", "vid.mp4", "aud.opus", "doc.pdf", "anim.mp4", "anim.thumb"};
    private File ext;

    @Before
    public void setUp() {
        ext = Environment.getExternalStorageDirectory();
        // The UI tests never pass an account, yet their crypt5 output decrypts with a key built
        // from ME, so the activity must pick this registered account up.
        AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(new Account(ME, "com.google"), null, null);
        // Gives mp4 the video/mp4 type that the video S11 and the animation S17 are expected to
        // carry.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
    }

    /**
     * Mirrors ZMESSAGEDATE, 600000000.5 + pk seconds: for pk 1, (600000001 + 978307200) * 1000 +
     * 500 = 1578307201500 ms, the half second kept as 500.
     */
    private static long ts(int pk) {
        return (600000000L + pk + 978307200L) * 1000 + 500;
    }

    /**
     * A ChatStorage.sqlite in dir with its Media folder: 1:1 texts (S1, with no group event type,
     * and S2), a group text (S3), group events added (S4), removed (S5), left (S6), missed voice and
     * video calls (S7, S8), a status (S9) and one media message per kind (S10 to S17); a group
     * with no name and no message.
     */
    private File chatStorage(File dir) throws Exception {
        // ZMEDIALOCALPATH values below point into this folder as Media/a/<name>, relative to dir.
        File media = new File(dir, "Media/a");
        media.mkdirs();
        for (String name : MEDIA) {
            Files.write(new File(media, name).toPath(), name.getBytes());
        }
        File file = new File(dir, "ChatStorage.sqlite");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Only the tables and columns this fixture fills are created.
        db.execSQL("CREATE TABLE ZWACHATSESSION (Z_PK INTEGER PRIMARY KEY, ZCONTACTJID TEXT, ZPARTNERNAME TEXT)");
        db.execSQL("CREATE TABLE ZWAGROUPMEMBER (Z_PK INTEGER PRIMARY KEY, ZMEMBERJID TEXT)");
        db.execSQL("CREATE TABLE ZWAMEDIAITEM (Z_PK INTEGER PRIMARY KEY, ZTITLE TEXT, ZVCARDSTRING TEXT, ZXMPPTHUMBPATH TEXT,"
                + " ZTHUMBNAILLOCALPATH TEXT, ZVCARDNAME TEXT, ZMEDIAURL TEXT, ZMEDIALOCALPATH TEXT, ZFILESIZE INTEGER,"
                + " ZLONGITUDE FLOAT, ZLATITUDE FLOAT)");
        db.execSQL("CREATE TABLE ZWAMESSAGE (Z_PK INTEGER PRIMARY KEY, ZCHATSESSION INTEGER, ZGROUPMEMBER INTEGER,"
                + " ZMEDIAITEM INTEGER, ZISFROMME INTEGER, ZMESSAGETYPE INTEGER, ZGROUPEVENTTYPE INTEGER,"
                + " ZMESSAGEDATE TIMESTAMP, ZSTANZAID VARCHAR, ZFROMJID VARCHAR, ZTOJID VARCHAR, ZTEXT VARCHAR, ZSTARRED INTEGER)");
        // The doubled quote is SQL escaping, so the stored name is Family, the subject later
        // expected in chat_list; chats 3 and 4 have no partner name.
        db.execSQL("INSERT INTO ZWACHATSESSION VALUES (1, ?, 'Alice'), (2, ?, 'Fam''ily'), (3, 'status@broadcast', NULL),"
                + " (4, '39333-1400000001@g.us', NULL)", new Object[]{A, G});
        // The only member: the sender of group text S3 and the actor named in the added and
        // removed events.
        db.execSQL("INSERT INTO ZWAGROUPMEMBER VALUES (1, '393333@s.whatsapp.net')");
        // Items 1 to 8 back S10 to S17: image with caption, video, audio, vCard named Bob,
        // location (longitude 9.25, latitude 45.5), link, PDF document, and an animation with a
        // thumbnail.
        db.execSQL("INSERT INTO ZWAMEDIAITEM VALUES (1, 'cap', NULL, NULL, NULL, NULL, 'http://i', 'Media/a/img.jpg', 7, NULL, NULL),"
                + " (2, NULL, NULL, NULL, NULL, NULL, NULL, 'Media/a/vid.mp4', 7, NULL, NULL),"
                + " (3, NULL, NULL, NULL, NULL, NULL, NULL, 'Media/a/aud.opus', 8, NULL, NULL),"
                + " (4, NULL, 'BEGIN:VCARD', NULL, NULL, 'Bob', NULL, NULL, NULL, NULL, NULL),"
                + " (5, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, 9.25, 45.5),"
                + " (6, NULL, NULL, NULL, NULL, NULL, 'http://x.io', NULL, NULL, NULL, NULL),"
                + " (7, NULL, 'application/pdf', NULL, NULL, NULL, NULL, 'Media/a/doc.pdf', 7, NULL, NULL),"
                + " (8, NULL, NULL, NULL, 'Media/a/anim.thumb', NULL, NULL, 'Media/a/anim.mp4', 8, NULL, NULL)");
        // pk: chat, member, media item, from me, type, group event, text
        Object[][] rows = {{1, 1, null, null, 0, 0, null, "hi"}, {2, 1, null, null, 1, 0, 0, "hello"},
                {3, 2, 1, null, 0, 0, 0, "yo"}, {4, 2, 1, null, 0, 6, 2, "394444@s.whatsapp.net"},
                {5, 2, 1, null, 0, 6, 7, "394444@s.whatsapp.net"}, {6, 2, 1, null, 0, 6, 3, null},
                {7, 1, null, null, 0, 0, 1, null}, {8, 1, null, null, 0, 0, 4, null}, {9, 3, null, null, 0, 0, 0, "st"},
                {10, 1, null, 1, 0, 1, 0, null}, {11, 1, null, 2, 0, 2, 0, null}, {12, 1, null, 3, 0, 3, 0, null},
                {13, 1, null, 4, 0, 4, 0, null}, {14, 1, null, 5, 0, 5, 0, null}, {15, 1, null, 6, 0, 7, 0, null},
                {16, 1, null, 7, 0, 8, 0, "doc.pdf"}, {17, 1, null, 8, 0, 11, 0, null}};
        // Each row gets date 600000000.5 + pk and stanza id S<pk>, which becomes key_id; the
        // chat's JID goes into ZTOJID for the one sent message S2 and into ZFROMJID for all
        // others.
        for (Object[] r : rows) {
            String jid = JIDS[(Integer) r[1] - 1];
            boolean mine = (Integer) r[4] == 1;
            db.execSQL("INSERT INTO ZWAMESSAGE VALUES (?,?,?,?,?,?,?,?,?,?,?,?,NULL)", new Object[]{r[0], r[1], r[2], r[3], r[4],
                    r[5], r[6], 600000000.5 + (Integer) r[0], "S" + r[0], mine ? null : jid, mine ? jid : null, r[7]});
        }
        db.close();
        return file;
    }

    /** An Android msgstore.db made from the app's empty one, with messages A1, S1 (the key of iPhone S1) and A2. */
    private File androidTarget(File file) throws Exception {
        file.getParentFile().mkdirs();
        // The asset is opened as SQLite right after, so it supplies the msgstore schema with its
        // messages and chat_list tables.
        Files.copy(RuntimeEnvironment.getApplication().getAssets().open("msgstore.jpg"), file.toPath());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, 0);
        // The S1 row carries data dup so the merge shows which copy survives, and 395555 is a chat
        // the iPhone archive lacks.
        db.execSQL("INSERT INTO messages (key_remote_jid, key_from_me, key_id, status, data, timestamp) VALUES"
                + " (?, 1, 'A1', 5, 'mine', 1), (?, 0, 'S1', 0, 'dup', 2), ('395555@s.whatsapp.net', 0, 'A2', 0, 'other', 3)", new Object[]{A, A});
        db.close();
        return file;
    }

    /**
     * Returns the first column of the first row, or null when there is none; group_concat over no
     * rows also gives null.
     */
    private static String q(File db, String sql) {
        SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = d.rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            d.close();
        }
    }

    private static File wa(MainActivity a, String folder) {
        return new File(a.whatsAppMediaFolder, "WhatsApp " + folder);
    }

    /**
     * Runs a migration without the UI: the activity supplies context, settings and folders, output
     * goes to appFolder/converted, and media is read from the source's sibling Media folder into
     * the WhatsApp folders. chunk is the number of source messages per part and media switches
     * media import. readSource is called before startMigration, and the returned migrator exposes
     * the database and statistics.
     */
    private static ChatStorageMigrator migrator(MainActivity a, File source, int chunk, boolean media) throws Exception {
        ChatStorageMigrator m = new ChatStorageMigrator(a, a.new ImportSettings(), ME, chunk, a.appFolder, new File(a.appFolder, "converted"),
                new File(source.getParentFile(), "Media"), wa(a, "Images"), wa(a, "Video"), wa(a, "Audio"), wa(a, "Documents"),
                wa(a, "Animated Gifs"), media);
        m.readSource(source);
        m.startMigration();
        return m;
    }

    /**
     * Reads the ItemState objects straight from the status list's adapter so their counters can be
     * checked without binding rows.
     */
    private static List<ItemState> statusItems(MainActivity a) {
        List<ItemState> items = new ArrayList<>();
        ListAdapter adapter = ((ListView) a.findViewById(R.id.listActionStatus)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add((ItemState) adapter.getItem(i));
        }
        return items;
    }

    @Test
    public void newArchiveFromMainActivity() throws Exception {
        File source = chatStorage(new File(ext, "Download"));
        MainActivity a = startMainActivity();
        // No click was needed: the start-up search found the single archive in Download.
        assertEquals(source, a.sourceFile);
        // With no target chosen the database lands directly in appFolder, whereas a merge writes
        // to appFolder/converted.
        click(a, R.id.btnStartMigration);

        ListView list = a.findViewById(R.id.listActionStatus);
        List<String> names = new ArrayList<>();
        View row = null;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // each row reuses the one before it, as a scrolled list recycles them
            row = list.getAdapter().getView(i, row, list);
            CheckedTextView title = row.findViewById(R.id.checkboxActionStatusTitle);
            assertTrue(title.getText() + " done", title.isChecked());
            names.add(title.getText().toString());
            ProgressBar bar = row.findViewById(R.id.progressActionStatus);
            // Only the conversion step keeps a visible bar, full at 1 of 1; every other finished
            // step hides it, even in a recycled row.
            if (title.getText().equals(a.getString(R.string.converting_messages))) {
                assertEquals(View.VISIBLE, bar.getVisibility());
                assertEquals(1, bar.getMax());
                assertEquals(1, bar.getProgress());
            } else {
                assertEquals(title.getText() + " bar", View.GONE, bar.getVisibility());
            }
        }
        assertTrue(names.toString(), names.contains(a.getString(R.string.converting_messages)));
        assertTrue(names.contains(a.getString(R.string.encrypting_whatsapp_database)));
        File db = new File(a.appFolder, "msgstore.db"), crypt5 = new File(a.appFolder, "msgstore.db.crypt5");
        String results = ((TextView) a.findViewById(R.id.txtResults)).getText().toString();
        // 15 of the 17 messages convert, since the status message and the group-left event are
        // skipped; one image is imported.
        assertTrue(results, results.startsWith(crypt5.getAbsolutePath()) && results.contains("convertedMessages=15,")
                && results.contains("importedImages=1,") && results.contains("skippedMessages=1,"));
        // A finished migration moves on to PostMigrationActivity.
        assertEquals(PostMigrationActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Three rows more than the 15 converted messages, one of them the group placeholder
        // checked in the next test.
        assertEquals("18", q(db, "SELECT COUNT(*) FROM messages"));
        assertTrue(new File(wa(a, "Images"), "img.jpg").exists());

        // crypt5: AES/CBC with the fixed key XORed with MD5 of the account name, and the fixed IV
        byte[] key = HexFormat.of().parseHex("8d4b155cc9ff81e5cbf6fa7819366a3ec621a656416cd793");
        byte[] hash = MessageDigest.getInstance("MD5").digest(ME.getBytes(StandardCharsets.UTF_8));
        // The key is longer than the 16-byte digest, so the digest bytes repeat along it.
        for (int i = 0; i < key.length; i++) {
            key[i] ^= hash[i % 16];
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new IvParameterSpec(HexFormat.of().parseHex("1e39f369e90db33aa73b442bbbb6b0b9")));
        // Decrypting must give back msgstore.db byte for byte, which also shows the plain database
        // is kept beside its encrypted copy.
        assertArrayEquals(Files.readAllBytes(db.toPath()), cipher.doFinal(Files.readAllBytes(crypt5.toPath())));
    }

    @Test
    public void mergeFromMainActivity() throws Exception {
        MainActivity a = startMainActivity();
        File source = chatStorage(new File(ext, "iphone"));
        File target = androidTarget(new File(ext, "android/msgstore.db"));
        // Snapshot compared at the end, proving the merge leaves the chosen target file unchanged.
        byte[] targetBytes = Files.readAllBytes(target.toPath());
        a.setSourceArchive(source);
        a.setTargetArchive(target);
        // The include-media switch starts on, so this one click turns media import off.
        click(a, R.id.switchIncludeMedia);
        click(a, R.id.btnStartMigration);

        // Merging writes into appFolder/converted rather than appFolder itself.
        File db = new File(a.appFolder, "converted/msgstore.db");
        String results = ((TextView) a.findViewById(R.id.txtResults)).getText().toString();
        assertTrue(results, results.startsWith(db.getAbsolutePath() + ".crypt5") && new File(db.getPath() + ".crypt5").exists());
        assertEquals(PostMigrationActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // the target's own messages next to the imported ones; S1 once, the iPhone's
        assertEquals("A1:mine A2:other S1:hi S2:hello S3:yo S4:+394444 added +393333",
                q(db, "SELECT group_concat(key_id||':'||data, ' ') FROM (SELECT * FROM messages"
                        + " WHERE key_id IN ('A1','A2','S1','S2','S3','S4') ORDER BY key_id)"));
        assertEquals("1", q(db, "SELECT COUNT(*) FROM messages WHERE key_id='S1'"));
        // The target-only chat keeps its chat_list entry after the merge.
        assertEquals("1", q(db, "SELECT COUNT(*) FROM chat_list WHERE key_remote_jid='395555@s.whatsapp.net'"));
        // media was switched off
        assertEquals("0", q(db, "SELECT COUNT(*) FROM messages WHERE key_id LIKE 'S1_'"));
        assertArrayEquals(targetBytes, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void everyMessageKindBecomesItsAndroidRow() throws Exception {
        MainActivity a = startMainActivity();
        File source = chatStorage(new File(ext, "iphone"));
        // One chunk of 1000 holds all 17 messages, with media on.
        ChatStorageMigrator m = migrator(a, source, 1000, true);
        File db = m.getDatabaseFile();

        StringBuilder expected = new StringBuilder();
        // Expected key, JID, from-me, data and status for S1 to S8. S6, the left event, has no
        // row, and neither has S9, the status. Sent S2 has status 5, received rows 0, and missed
        // calls become text naming the caller's number.
        String[] texts = {"1:" + A + ",0,hi,0", "2:" + A + ",1,hello,5", "3:" + G + ",0,yo,0",
                "4:" + G + ",0,+394444 added +393333,0", "5:" + G + ",0,+394444 removed +393333,0",
                "7:" + A + ",0,Missed voice call from +391111,0", "8:" + A + ",0,Missed video call from +391111,0"};
        for (String t : texts) {
            int pk = Integer.parseInt(t.substring(0, t.indexOf(':')));
            // Appends the timestamp from ts(pk) and a newline, matching the char(10) the query
            // puts after each row.
            expected.append("S").append(pk).append(',').append(t.substring(t.indexOf(':') + 1)).append(',').append(ts(pk)).append('\n');
        }
        // GLOB 'S[0-9]' picks the single-digit keys, the texts, events and calls, in insertion
        // order by _id.
        assertEquals(expected.toString(), q(db, "SELECT group_concat(key_id||','||key_remote_jid||','||key_from_me||','||data||','"
                + "||status||','||timestamp||char(10), '') FROM (SELECT * FROM messages WHERE key_id GLOB 'S[0-9]' ORDER BY _id)"));
        // The group text names its sender from ZGROUPMEMBER in remote_resource.
        assertEquals("393333@s.whatsapp.net", q(db, "SELECT remote_resource FROM messages WHERE key_id='S3'"));
        // the group placeholder and the chat list
        assertEquals(G + ",1,6,Family", q(db, "SELECT key_remote_jid||','||key_from_me||','||status||','||data FROM messages WHERE key_id='2'"));
        // chat_list holds A with no subject, G as Family and the message-less group as notitle;
        // the status broadcast gets no entry.
        assertEquals(A + ": " + G + ":Family 39333-1400000001@g.us:notitle", q(db, "SELECT group_concat(key_remote_jid||':'||ifnull(subject,''), ' ')"
                + " FROM (SELECT * FROM chat_list ORDER BY key_remote_jid)"));
        // media rows: type, mime, name, data, caption, coordinates
        assertEquals("S10|1|image/jpeg|img.jpg||cap|0.0 S11|3|video/mp4|vid.mp4|||0.0 S12|2|audio/ogg|aud.opus|||0.0"
                        + " S13|4||Bob|BEGIN:VCARD||0.0 S14|5|||||45.5 S15|0|||http://x.io||0.0"
                        + " S16|9|application/pdf||doc.pdf|doc.pdf|0.0 S17|13|video/mp4|anim.mp4|||0.0",
                q(db, "SELECT group_concat(key_id||'|'||media_wa_type||'|'||ifnull(media_mime_type,'')||'|'||ifnull(media_name,'')"
                        + "||'|'||ifnull(data,'')||'|'||ifnull(media_caption,'')||'|'||latitude, ' ')"
                        + " FROM (SELECT * FROM messages WHERE key_id LIKE 'S1_' ORDER BY _id)"));
        // The audio row S12 is stored with status 10, not the 0 of received texts.
        assertEquals("10", q(db, "SELECT status FROM messages WHERE key_id='S12'"));
        // raw_data is filled from the file's bytes: img.jpg's content is its own name, and the
        // animation takes anim.thumb rather than anim.mp4.
        assertEquals("img.jpg", q(db, "SELECT CAST(raw_data AS TEXT) FROM messages WHERE key_id='S10'"));
        assertEquals("anim.thumb", q(db, "SELECT CAST(raw_data AS TEXT) FROM messages WHERE key_id='S17'"));
        String[] copies = {"Images/img.jpg", "Video/vid.mp4", "Audio/aud.opus", "Documents/doc.pdf", "Animated Gifs/anim.mp4"};
        for (String c : copies) {
            File copy = new File(a.whatsAppMediaFolder, "WhatsApp " + c);
            // The copy's content must equal its name, proving it was copied from Media/a, and
            // every target folder gets a .nomedia file.
            assertEquals(c, copy.getName(), new String(Files.readAllBytes(copy.toPath())));
            assertTrue(c, new File(copy.getParentFile(), ".nomedia").exists());
        }
        MigrationStats s = m.getMigrationStats();
        assertEquals(15, s.getConvertedMessages());
        assertEquals(8, s.getImportedMedia());
        // Counts are never negative, so the product of the eight per-kind counts is 1 only if each
        // kind was imported exactly once.
        assertEquals(1, s.getImportedGifs() * s.getImportedGps() * s.getImportedContacts() * s.getImportedLinks() * s.getImportedDocuments()
                * s.getImportedAudios() * s.getImportedVideos() * s.getImportedImages());
        // status@broadcast skipped, GROUP_LEFT skipped as unsupported
        assertEquals(1, s.getSkippedMessages());
        assertEquals(1, s.getSkippedMediaUnsupported());
        // Nothing failed, which separates the two skips above from errors.
        assertEquals(0, s.getSkippedMessagesWithError() + s.getSkippedMediaError());
    }

    @Test
    public void withoutMediaTheMediaRowsAreSkippedAcrossChunks() throws Exception {
        MainActivity a = startMainActivity();
        File source = chatStorage(new File(ext, "iphone"));
        // S2 is too big for the cursor window: it alone is lost, not the rest of its chunk
        SQLiteDatabase big = SQLiteDatabase.openDatabase(source.getPath(), null, 0);
        // 3 << 20 makes S2's text 3,145,728 characters long.
        big.execSQL("UPDATE ZWAMESSAGE SET ZTEXT=? WHERE Z_PK=2", new Object[]{"x".repeat(3 << 20)});
        big.close();
        // Chunks of 3 split the 17 messages into 6 parts, with media import off.
        ChatStorageMigrator m = migrator(a, source, 3, false);
        File db = m.getDatabaseFile();
        // S2 failed, S6 and S9 are skipped and S10 to S17 are dropped without media, leaving the
        // six texts and events.
        assertEquals("S1 S3 S4 S5 S7 S8", q(db, "SELECT group_concat(key_id, ' ') FROM (SELECT key_id FROM messages WHERE key_id LIKE 'S%' ORDER BY _id)"));
        assertEquals(6, m.getMigrationStats().getConvertedMessages());
        assertEquals(1, m.getMigrationStats().getSkippedMessagesWithError());
        // 9 unsupported: the eight media messages, with media import off, plus the group-left
        // event.
        assertEquals(9, m.getMigrationStats().getSkippedMediaUnsupported());
        assertFalse(new File(wa(a, "Images"), "img.jpg").exists());
        List<String> names = new ArrayList<>();
        for (ItemState item : statusItems(a)) {
            names.add(item.getName());
            if (item.getName().equals(a.getString(R.string.converting_messages))) {
                // Both counters equal the 6 parts the messages were split into.
                assertEquals(6, item.getAttempts());
                assertEquals(6, item.getErrors());
            }
        }
        // The step name carries the part count: 17 messages at 3 per part gives ceil(17/3) = 6.
        assertTrue(names.toString(), names.contains(a.getString(R.string.splitting_messages, 6)));
    }

    @Test
    public void reportsWhatStopsTheMigration() throws Exception {
        MainActivity a = startMainActivity();
        // Four failing inputs: a missing file, an empty one, a text file that is not SQLite, and a
        // good source paired with a crypt12 target that cannot be decrypted.
        File missing = new File(ext, "gone/ChatStorage.sqlite");
        File empty = new File(ext, "empty/ChatStorage.sqlite");
        File text = new File(ext, "text/ChatStorage.sqlite");
        empty.getParentFile().mkdirs();
        empty.createNewFile();
        text.getParentFile().mkdirs();
        Files.write(text.toPath(), "not a database, just some text".getBytes());
        File good = chatStorage(new File(ext, "iphone"));
        File crypt = new File(ext, "android/msgstore.db.crypt12");
        crypt.getParentFile().mkdirs();
        Files.write(crypt.toPath(), new byte[64]);
        Object[][] cases = {{missing, null, a.getString(R.string.iphone_archive_doesnt_exist, missing.getAbsolutePath())},
                {empty, null, a.getString(R.string.iphone_archive_empty, empty.getAbsolutePath())},
                {text, null, a.getString(R.string.iphone_archive_encrypted) + "\n"},
                {good, crypt, a.getString(R.string.whatsapp_crypted_archive_not_decryptable, crypt.getName())}};
        // Drops any intent started at start-up, so each pass checks only what its own migration
        // started.
        shadowOf(a).getNextStartedActivity();
        for (Object[] c : cases) {
            a.setSourceArchive((File) c[0]);
            // The first three cases set no target, so only the source is at fault.
            a.setTargetArchive((File) c[1]);
            click(a, R.id.btnStartMigration);
            String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
            assertTrue(message, message.startsWith((String) c[2]));
            // A failure leaves no result text and starts no PostMigrationActivity.
            assertEquals("", ((TextView) a.findViewById(R.id.txtResults)).getText().toString());
            assertNull(shadowOf(a).getNextStartedActivity());
        }
    }
}
