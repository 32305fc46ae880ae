/*
 * Copies the messages of an iPhone WhatsApp chat-storage SQLite database into an Android-style
 * messages table owned by the inherited ChatMigrator state. Callers must first run readSource
 * (fresh target plus group-chat rows) or readSourceWithTarget (existing Android archive). Both
 * copy the iPhone file into the backup folder and open that copy as iosDatabase. startMigration
 * then counts the iPhone messages and pages through them with processChunk. processChunk maps each
 * row into a column map, hands media rows to a per-type import method, inserts the result and
 * records each failure in a skip counter. Finally it either updates chat metadata or restores the
 * earlier Android messages, closes iosDatabase and reports; cleanUp closes whatever connections
 * are still open.
 */
package com.selbetix.lib.whatsappmigrator.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteBlobTooBigException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import androidx.collection.ArrayMap;

import com.selbetix.lib.whatsappmigrator.MainActivity;
import com.selbetix.lib.whatsappmigrator.exceptions.ChatStorageEncyptedException;
import com.selbetix.lib.whatsappmigrator.exceptions.ErrorMediaException;
import com.selbetix.lib.whatsappmigrator.exceptions.SkippedMediaException;
import com.selbetix.lib.whatsappmigrator.exceptions.SkippedMessageException;
import com.selbetix.lib.whatsappmigrator.model.ItemState;
import com.selbetix.whatsappmigrator.R;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import lombok.SneakyThrows;

/**
 * Fields such as database, context, chunkSize, the media folders, progressListener and the
 * imported and skipped counters are not declared here and are used as inherited state. The
 * counters are incremented by the import methods and by processChunk's catch blocks, then read by
 * reportResults.
 */
@SuppressLint("UseSparseArrays")
public class ChatStorageMigrator extends ChatMigrator {

    /**
     * processChunk looks up the iPhone ZMESSAGETYPE code of each media row in this map. A code
     * with no entry, such as 6, gives null, which importMediaMessage rejects with an
     * ErrorMediaException.
     */
    @SuppressLint("UseSparseArrays")
    private static Map<Integer, MediaType> mediaTypes = new ArrayMap<>();
    /**
     * Maps ZGROUPEVENTTYPE codes to event kinds, for example 2 to GROUP_ENTER. Codes missing from
     * the map leave the message unchanged in processChunk.
     */
    @SuppressLint("UseSparseArrays")
    private static Map<Integer, SystemMessageType> groupEventTypes = new ArrayMap<>();

    static {
        // Codes 6, 9 and 10 get no entry, so media rows carrying them are counted as media errors
        // rather than imported.
        mediaTypes.put(1, MediaType.IMAGE);
        mediaTypes.put(2, MediaType.VIDEO);
        mediaTypes.put(3, MediaType.AUDIO);
        mediaTypes.put(4, MediaType.CONTACT);
        mediaTypes.put(5, MediaType.GPS);
        mediaTypes.put(7, MediaType.LINK);
        mediaTypes.put(8, MediaType.DOCUMENT);
        mediaTypes.put(11, MediaType.GIF);

        // Entries are keyed by code, so the order in which they are put does not matter.
        groupEventTypes.put(3, SystemMessageType.GROUP_LEFT);
        groupEventTypes.put(2, SystemMessageType.GROUP_ENTER);
        groupEventTypes.put(7, SystemMessageType.GROUP_REMOVED);
        groupEventTypes.put(1, SystemMessageType.VOICECALL_MISSED);
        groupEventTypes.put(4, SystemMessageType.VIDEOCALL_MISSED);
    }

    /**
     * Stays null until importIphoneArchive opens the backup copy. startMigration refuses to run
     * while it is null, and cleanUp closes it and sets it back to null.
     */
    private SQLiteDatabase iosDatabase = null;

    /**
     * Passes every argument to the superclass unchanged; this class keeps no state of its own
     * besides iosDatabase.
     */
    public ChatStorageMigrator(
            Context context,
            MainActivity.ImportSettings settings,
            String crypt5Key,
            int chunkSize,
            File backupFolder,
            File convertedFolder,
            File iPhoneMediaFolder,
            File androidImageFolder,
            File videoFolder,
            File audioFolder,
            File documentsFolder,
            File gifFolder,
            boolean includeMedia
    ) {
        super(
                context,
                settings,
                crypt5Key,
                chunkSize,
                backupFolder,
                convertedFolder,
                iPhoneMediaFolder,
                androidImageFolder,
                videoFolder,
                audioFolder,
                documentsFolder,
                gifFolder,
                includeMedia
        );
    }

    /**
     * The probe SELECT fails with a SQLiteException when ZWAMEDIAITEM lacks ZMOVIEDURATION. In
     * that case the column is added as INTEGER, so that processChunk's query, which always names
     * ZWAMEDIAITEM.ZMOVIEDURATION, can compile.
     */
    private void ensureMovieDurationColumn() throws Exception {
        try {
            iosDatabase.execSQL("SELECT ZMOVIEDURATION FROM ZWAMEDIAITEM LIMIT 1");
        } catch (SQLiteException sqlException) {
            try {
                AppLog.warn("WazzapMigrator", "ZMOVIEDURATION field not found. Adding");
                iosDatabase.execSQL("ALTER TABLE ZWAMEDIAITEM ADD COLUMN ZMOVIEDURATION INTEGER");
                AppLog.warn("WazzapMigrator", "ZMOVIEDURATION field added");
            } catch (Exception e) {
                // An ALTER failure whose message mentions "duplicate" or "missing database" is
                // ignored. Any other failure is rethrown as a plain Exception carrying the SQLite
                // message.
                if (!e.getMessage().contains("duplicate") && !e.getMessage().contains("missing database")) {
                    AppLog.error("WazzapMigrator", "Unable to add missing field ZMOVIEDURATION");
                    throw new Exception("Unable to add field ZMOVIEDURATION: " + e.getMessage());
                }
            }
        }
    }

    /**
     * COUNT(*) yields exactly one row on a readable table, so the else branch is only reached when
     * the cursor has no row at all. The count drives both the progress report and the chunk split
     * in startMigration.
     */
    private int countIphoneMessages() {
        Cursor rawResult = iosDatabase.rawQuery("SELECT COUNT(*) FROM ZWAMESSAGE", null);
        if (rawResult.moveToFirst()) {
            int count = rawResult.getInt(0);
            rawResult.close();
            return count;
        } else {
            throw new SQLException(context.getString(R.string.no_message_detected));
        }
    }

    /**
     * Scans the entries of mediaTypeByCode and returns, as a decimal string, the first key whose
     * value is the same enum constant; processChunk stores the result as media_wa_type. When no
     * entry matches, it throws with the localized media-type-not-found message.
     */
    private String getMediaTypeCode(MediaType mediaType) throws Exception {
        for (Map.Entry<Integer, MediaType> entry : mediaTypeByCode.entrySet()) {
            if (entry.getValue() == mediaType) {
                return entry.getKey().toString();
            }
        }
        throw new Exception(
                String.format(
                        context.getString(R.string.media_type_not_found),
                        mediaType.toString()
                )
        );
    }

    /**
     * A null or empty ZMEMBERJID throws; otherwise the jid is reduced to a "+number" string by
     * toPhoneNumber, which may itself throw.
     */
    private static String getGroupMemberJid(ArrayMap<String, Object> values) throws Exception {
        if (values.get("ZMEMBERJID") == null || values.get("ZMEMBERJID").toString().isEmpty()) {
            throw new Exception("No member info");
        } else {
            return toPhoneNumber(values.get("ZMEMBERJID").toString());
        }
    }

    private static String getMessageText(ArrayMap<String, Object> values) throws Exception {
        if (values.get("ZTEXT") == null || values.get("ZTEXT").toString().isEmpty()) {
            throw new Exception("No member info");
        } else {
            return toPhoneNumber(values.get("ZTEXT").toString());
        }
    }

    /**
     * Uses the same "_id > 0" filter as the copy in restoreAndroidMessages. It therefore counts
     * every row that step considers, including rows later excluded as already present.
     */
    private int countAndroidMessages() {
        String sql = "SELECT COUNT(*) FROM messages2 WHERE _id > 0";
        Cursor rawResult = database.rawQuery(sql, null);
        if (rawResult.moveToFirst()) {
            int count = rawResult.getInt(0);
            rawResult.close();
            return count;
        } else {
            throw new SQLException(context.getString(R.string.no_message_detected));
        }
    }

    /**
     * Used for missed-call events. A null or empty ZFROMJID throws, and the result is the
     * "+number" form produced by toPhoneNumber.
     */
    private static String getSenderJid(ArrayMap<String, Object> values) throws Exception {
        if (values.get("ZFROMJID") == null || values.get("ZFROMJID").toString().isEmpty()) {
            throw new Exception("No sender info");
        } else {
            return toPhoneNumber(values.get("ZFROMJID").toString());
        }
    }
    /**
     * Exactly one of ZTHUMBNAILLOCALPATH and ZXMPPTHUMBPATH must be set. If both or neither are
     * set, a SkippedMediaException is thrown. The chosen path has every "Media/" removed and is
     * resolved under iPhoneMediaFolder, e.g. "Media/a/b.thumb" becomes
     * iPhoneMediaFolder/a/b.thumb.
     */
    private File getThumbFile(ArrayMap<String, Object> values) throws SkippedMediaException {
        File thumbFile;

        // The file is only built here; whether it exists is checked later by the callers through
        // checkLocalFileExists.
        if (values.get("ZTHUMBNAILLOCALPATH") != null && values.get("ZXMPPTHUMBPATH") == null) {
            AppLog.warn("WazzapMigrator", "Thumb import: using standard thumbnail");
            thumbFile = new File(
                    iPhoneMediaFolder +
                            File.separator +
                            values.get("ZTHUMBNAILLOCALPATH").toString()
                                    .replace("Media/", "")
            );
        } else if (values.get("ZTHUMBNAILLOCALPATH") == null && values.get("ZXMPPTHUMBPATH") != null) {
            AppLog.warn("WazzapMigrator", "Thumb import: using alternate thumbnail");
            thumbFile = new File(
                    iPhoneMediaFolder +
                            File.separator +
                            values.get("ZXMPPTHUMBPATH").toString()
                                    .replace("Media/", "")
            );
        } else {
            AppLog.error("WazzapMigrator", "No thumb available");
            throw new SkippedMediaException();
        }
        return thumbFile;
    }

    private static void applyGroupEvent(SystemMessageType systemMessageType, ArrayMap<String, Object> values, ArrayMap<String, Object> result) {
        try {
            if (systemMessageType == null) {
                throw new Exception("Unhandled mapping");
            }
            switch(systemMessageType) {
                case GROUP_ENTER:
                    result.put("data", getMessageText(values) + " added " + getGroupMemberJid(values));
                    break;
                case GROUP_REMOVED:
                    result.put("data", getMessageText(values) + " removed " + getGroupMemberJid(values));
                    break;
                // processChunk throws before calling here for GROUP_LEFT, so this branch is
                // reached only by other callers.
                case GROUP_LEFT:
                    result.put("data", "Left");
                    break;
                case VOICECALL_MISSED:
                    result.put("data", "Missed voice call from " + getSenderJid(values));
                    break;
                case VIDEOCALL_MISSED:
                    result.put("data", "Missed video call from " + getSenderJid(values));
                    break;
                default:
                    throw new Exception("Unhandled case");
            }
        } catch (Exception e) {
            AppLog.warn("WazzapMigrator", "Not a real group event " + systemMessageType + " - " + e.getMessage());
        }
    }

    /**
     * A LIMIT 0 query returns no rows but still exposes the column names, so getColumnIndex can
     * test for the column cheaply. Any failure, such as a missing table, is logged and reported as
     * false.
     */
    private boolean columnExists(String tableName, String columnName) {
        Cursor cursor = null;
        try {
            // tableName is concatenated straight into the SQL, so only fixed table names such as
            // the one in processChunk should be passed.
            cursor = iosDatabase.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
            return cursor.getColumnIndex(columnName) != -1;
        } catch (Exception e) {
            AppLog.error("WazzapMigrator", "Unable to check existence for " + columnName + ": " + e.getMessage());
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The steps run in a fixed order: check the local path, resolve the source and target files,
     * run prepareMediaCopy (whose own exceptions propagate as declared), then fill result. Any
     * failure inside the try block becomes an ErrorMediaException. Keys already put into result
     * stay there, but processChunk then skips the insert. The counters are only incremented after
     * the copy and the hash succeed.
     */
    private void importAudio(ArrayMap<String, Object> values, ArrayMap<String, Object> result) throws ErrorMediaException, SkippedMediaException {
        if (values.get("ZMEDIALOCALPATH") == null) {
            AppLog.warn("WazzapMigrator", "Audio import: empty local path");
            throw new SkippedMediaException();
        }
        File originalAudioFile = new File(iPhoneMediaFolder + File.separator + values.get("ZMEDIALOCALPATH").toString().replace("Media/", ""));
        File copiedAudioFile = new File(audioFolder + File.separator + originalAudioFile.getName());
        prepareMediaCopy(originalAudioFile, copiedAudioFile);
        try {
            AppLog.info("WazzapMigrator", "Importing audio " + originalAudioFile.getName());
            result.put("media_name", originalAudioFile.getName());
            result.put("media_size", values.get("ZFILESIZE"));
            if (values.get("ZMEDIAURL") != null) {
                result.put("media_url", values.get("ZMEDIAURL").toString());
            }
            result.put("media_mime_type", getMimeType(originalAudioFile));
            // Own messages get status "8" and received ones "10". A non-numeric ZISFROMME throws
            // here and is turned into a media error.
            result.put("status", Integer.parseInt(values.get("ZISFROMME").toString()) == 1 ? "8" : "10");
            result.put("raw_data", null);
            result.put("media_duration", values.get("ZMOVIEDURATION"));
            // The copy happens before thumb_image and media_hash are computed, because both are
            // read from the copied file rather than the original.
            copyFileIfMissing(originalAudioFile, copiedAudioFile);
            result.put("thumb_image", FileCopier.serializeMediaData(copiedAudioFile));
            result.put("media_hash", Base64.encodeToString(sha256Of(copiedAudioFile), Base64.DEFAULT));
            this.importedMedia++;
            this.importedAudios++;
        } catch (Exception e) {
            throw new ErrorMediaException(e);
        }
    }

    /**
     * Needs a non-null ZVCARDSTRING, whose vCard text becomes the message data. The thumb_image
     * comes from a fresh createMediaData value, not from a file. An IOException from serialization
     * is not wrapped, so processChunk counts it as a message error.
     */
    private void importContact(ArrayMap<String, Object> values, ArrayMap<String, Object> result) throws SkippedMediaException, IOException {
        if (values.get("ZVCARDSTRING") == null) {
            AppLog.error("WazzapMigrator", "Empty contact. Not importing");
            throw new SkippedMediaException();
        }
        AppLog.info("WazzapMigrator", "Importing contact");
        if (values.get("ZVCARDNAME") != null) {
            result.put("media_name", values.get("ZVCARDNAME"));
        }
        result.put("data", values.get("ZVCARDSTRING").toString());

        result.put("thumb_image", FileCopier.serialize(createMediaData()));

        this.importedContacts++;
        this.importedMedia++;
    }

    /**
     * Looks for the thumbnail first next to the document, with its extension replaced by "thumb"
     * (e.g. /m/report.pdf becomes /m/report.thumb). If that file is absent, it falls back to
     * getThumbFile. Any failure in either step, including the final existence check, falls back to
     * the blank thumbnail, so a missing thumbnail never stops a document import.
     */
    private void importDocument(ArrayMap<String, Object> values, ArrayMap<String, Object> result) throws ErrorMediaException, SkippedMediaException {
        File originalFile;
        File mediaFile;
        File thumbFile;

        if (values.get("ZMEDIALOCALPATH") == null) {
            AppLog.warn("WazzapMigrator", "Document import: empty local path");
            throw new SkippedMediaException();
        }
        originalFile = new File(
                iPhoneMediaFolder +
                        File.separator +
                        values.get("ZMEDIALOCALPATH").toString()
                                .replace("Media/", "")
        );

        mediaFile = new File(documentsFolder + File.separator + originalFile.getName());
        prepareMediaCopy(originalFile, mediaFile);
        try {
            // If the name has no '.', lastIndexOf gives -1 and the substring is empty, so the
            // candidate becomes the relative path "thumb".
            thumbFile = new File (
                    originalFile.getAbsolutePath().substring(0, originalFile.getAbsolutePath().lastIndexOf('.') + 1) + "thumb"
            );
            if (!thumbFile.exists()) {
                thumbFile = getThumbFile(values);
            }
            checkLocalFileExists(thumbFile);
        } catch (Exception e) {
            AppLog.warn("WazzapMigrator", "Thumb not found, using blank one for " + originalFile.getAbsolutePath());
            thumbFile = getBlankThumbnail();
        }
        try {
            AppLog.info("WazzapMigrator", "Importing document " + originalFile.getName());
            result.put("media_name", null);
            result.put("media_size", values.get("ZFILESIZE"));
            if (values.get("ZMEDIAURL") != null) {
                result.put("media_url", values.get("ZMEDIAURL").toString());
            }
            // For documents, the MIME type column is filled from ZVCARDSTRING, media_name is left
            // null and the caption comes from ZTEXT.
            result.put("media_mime_type", values.get("ZVCARDSTRING"));
            // raw_data holds the thumbnail bytes, whether they come from the real thumbnail or the
            // blank one.
            result.put("raw_data", FileCopier.readBytes(thumbFile));
            result.put("media_caption", values.get("ZTEXT"));
            result.put("media_duration", "0");
            copyFileIfMissing(originalFile, mediaFile);
            result.put("thumb_image", FileCopier.serializeMediaData(mediaFile));
            result.put("media_hash", Base64.encodeToString(sha256Of(mediaFile), Base64.DEFAULT));
            this.importedMedia++;
            this.importedDocuments++;
        } catch (Exception e) {
            throw new ErrorMediaException(e);
        }
    }

    /**
     * Unlike video and document imports, a GIF has no blank-thumbnail fallback. getThumbFile and
     * checkLocalFileExists run outside the try block, so their exceptions reach processChunk
     * unwrapped and the whole message is dropped.
     */
    private void importGif(ArrayMap<String, Object> values, ArrayMap<String, Object> result) throws ErrorMediaException, SkippedMediaException {
        if (values.get("ZMEDIALOCALPATH") == null) {
            AppLog.warn("WazzapMigrator", "GIF import: empty local path");
            throw new SkippedMediaException();
        }
        File originalGifFile = new File(iPhoneMediaFolder + File.separator + values.get("ZMEDIALOCALPATH").toString().replace("Media/", ""));
        // The thumbnail lookup happens before prepareMediaCopy, so a GIF without a usable
        // thumbnail column is skipped before any copy work.
        File thumbFile = getThumbFile(values);
        File copiedGifFile = new File(this.gifFolder + File.separator + originalGifFile.getName());
        prepareMediaCopy(originalGifFile, copiedGifFile);
        // Media file found, let's see if its thumbnail exists as well
        checkLocalFileExists(thumbFile);
        try {
            AppLog.info("WazzapMigrator", "Importing GIF " + originalGifFile.getName());
            result.put("media_name", originalGifFile.getName());
            result.put("media_size", values.get("ZFILESIZE"));
            if (values.get("ZMEDIAURL") != null) {
                result.put("media_url", values.get("ZMEDIAURL").toString());
            }
            result.put("media_mime_type", getMimeType(originalGifFile));
            result.put("media_duration", values.get("ZMOVIEDURATION"));
            result.put("raw_data", FileCopier.readBytes(thumbFile));
            copyFileIfMissing(originalGifFile, copiedGifFile);
            result.put("thumb_image", FileCopier.serializeMediaData(copiedGifFile));
            result.put("media_hash", Base64.encodeToString(sha256Of(copiedGifFile), Base64.DEFAULT));
            this.importedMedia++;
            this.importedGifs++;
        } catch (Exception e) {
            throw new ErrorMediaException(e);
        }
    }

    /**
     * Both coordinates must be present and non-zero. A value of exactly 0, such as a point on the
     * equator, counts as empty and the message is skipped. No file is copied; thumb_image is a
     * serialized createMediaData value, and an IOException from it reaches processChunk unwrapped.
     */
    private void importGps(ArrayMap<String, Object> values, ArrayMap<String, Object> result) throws SkippedMediaException, IOException {
        if (
                values.get("ZLATITUDE") == null ||
                        values.get("ZLONGITUDE") == null ||
                        (float) values.get("ZLONGITUDE") == 0f ||
                        (float) values.get("ZLATITUDE") == 0f
        ) {
            AppLog.error("WazzapMigrator", "Empty GPS coordinates. Not importing");
            throw new SkippedMediaException();
        }
        AppLog.info("WazzapMigrator", "Importing GPS");
        result.put("latitude", values.get("ZLATITUDE"));
        result.put("longitude", values.get("ZLONGITUDE"));
        result.put("media_size", "0");
        result.put("thumb_image", FileCopier.serialize(createMediaData()));
        if (values.get("ZMEDIAURL") != null) {
            result.put("media_url", values.get("ZMEDIAURL").toString());
        }

        this.importedMedia++;
        this.importedGps++;
    }

    private void insertGroupChats() {
        // The timestamp expression adds 978307200 to the seconds in ZMESSAGEDATE and multiplies by
        // 1000 to get milliseconds, e.g. ZMESSAGEDATE 100 gives 978307300000.
        String sql = (
            "SELECT " +
                "ZPARTNERNAME," +
                "ZCONTACTJID," +
                "ZFROMJID," +
                "CAST((978307200 + ZMESSAGEDATE)*1000 AS INTEGER) as parsedtimestamp " +
                "FROM ZWACHATSESSION " +
                "LEFT JOIN ZWAMESSAGE ON (ZWAMESSAGE.ZCHATSESSION=ZWACHATSESSION.Z_PK) " +
                "WHERE " +
                    "ZCONTACTJID LIKE '%@g.us%' " +
                "GROUP BY ZWACHATSESSION.Z_PK " +
                "ORDER BY ZWACHATSESSION.Z_PK ASC"
        );
        Cursor groupChatsResult = this.iosDatabase.rawQuery(sql, null);
        String insertSql;
        Long timestamp;
        int i;
        // i serves both as the key_id text of the inserted row and as a counter. It starts at 2,
        // so the rows get key ids "2", "3" and so on, and the logged total is i - 2.
        for(i = 2; groupChatsResult.moveToNext(); i += 1) {
            timestamp = groupChatsResult.getLong(groupChatsResult.getColumnIndex("parsedtimestamp"));
            // key_id and timestamp are concatenated into the SQL while the other values use
            // placeholders, so a new statement is compiled for every group row. The three
            // placeholders are, in order, the group jid, the group name and ZFROMJID as
            // remote_resource.
            insertSql = "INSERT INTO messages ("
                    + "key_remote_jid, "
                    + "key_from_me, "
                    + "key_id, "
                    + "status, "
                    + "needs_push, "
                    + "data, "
                    + "timestamp, "
                    + "media_url, "
                    + "media_mime_type, "
                    + "media_wa_type, "
                    + "media_size, "
                    + "media_name, "
                    + "latitude, "
                    + "longitude, "
                    + "thumb_image, "
                    + "remote_resource, "
                    + "received_timestamp, "
                    + "send_timestamp, "
                    + "receipt_server_timestamp, "
                    + "receipt_device_timestamp, "
                    + "raw_data, "
                    + "media_hash, "
                    + "recipient_count, "
                    + "media_duration, "
                    + "origin)"
                    + " VALUES ("
                    + "?, "
                    + "1, "
                    + "'" + Integer.toString(i) + "', "
                    + "6, "
                    + "0, "
                    + "?, "
                    + Long.toString(timestamp.longValue()) + ", "
                    + "NULL, "
                    + "NULL, "
                    + "'0', "
                    + "1, "
                    + "NULL, "
                    + "0.0, "
                    + "0.0, "
                    + "NULL, "
                    + "?, "

                    + "1344027419000, "
                    + "-1, "
                    + "-1, "
                    + "-1, "
                    + "NULL, "
                    + "NULL, "
                    + "NULL, "
                    + "NULL, "
                    + "NULL)";
            // Each statement is closed right after its insert, so no compiled statement outlives
            // its iteration.
            SQLiteStatement insertStatement = this.database.compileStatement(insertSql);
            // String.valueOf turns a NULL column into the text "null", so bindString is never
            // given a null here.
            insertStatement.bindString(1, String.valueOf(groupChatsResult.getString(groupChatsResult.getColumnIndex("ZCONTACTJID"))));
            String data = groupChatsResult.getString(groupChatsResult.getColumnIndex("ZPARTNERNAME"));
            // A missing group name is stored as "notitle". Apostrophes are removed from the group
            // name before it is stored as data.
            insertStatement.bindString(2, (data == null ? "notitle" : data).replace("'", ""));
            // For a session with no messages, ZFROMJID is NULL and remote_resource is stored as
            // the text "null".
            insertStatement.bindString(3, String.valueOf(groupChatsResult.getString(groupChatsResult.getColumnIndex("ZFROMJID"))));
            insertStatement.executeInsert();
            insertStatement.close();
        }
        // The cursor is closed only after every session has been inserted.
        groupChatsResult.close();
        AppLog.info("WazzapMigrator", "Imported " + (i - 2) + " group chats");
    }

    /**
     * Only local paths ending in ".jpg", in any letter case, are imported; paths such as ".png" or
     * ".jpeg" are counted as unsupported.
     */
    private void importImage(ArrayMap<String, Object> values, ArrayMap<String, Object> result) throws ErrorMediaException, SkippedMediaException {
        if (values.get("ZMEDIALOCALPATH") == null) {
            AppLog.warn("WazzapMigrator", "Image import: empty local path");
            throw new SkippedMediaException();
        }
        if (!values.get("ZMEDIALOCALPATH").toString().toLowerCase().endsWith(".jpg")) {
            AppLog.warn("WazzapMigrator", "Image import: not an image: " + values.get("ZMEDIALOCALPATH"));
            throw new SkippedMediaException();
        }
        File originalImageFile = new File(iPhoneMediaFolder + File.separator + values.get("ZMEDIALOCALPATH").toString().replace("Media/", ""));
        File copiedImageFile = new File(this.androidImageFolder + File.separator + originalImageFile.getName());
        prepareMediaCopy(originalImageFile, copiedImageFile);
        try {
            result.put("media_name", originalImageFile.getName());
            result.put("media_size", values.get("ZFILESIZE"));
            if (values.get("ZMEDIAURL") != null) {
                result.put("media_url", values.get("ZMEDIAURL").toString());
            }
            // media_wa_type is set to "1" here, overriding the code importMediaMessage stored
            // before dispatching.
            result.put("media_mime_type", "image/jpeg");
            result.put("media_wa_type", "1");
            // ZTITLE is only selected when processChunk found that column, so on older schemas
            // this lookup gives null and the caption is empty.
            result.put("media_caption", values.get("ZTITLE"));
            // Unlike the other media types, raw_data holds the full original image bytes rather
            // than a thumbnail.
            result.put("raw_data", FileCopier.readBytes(originalImageFile));
            copyFileIfMissing(originalImageFile, copiedImageFile);
            result.put("thumb_image", FileCopier.serializeMediaData(copiedImageFile));
            result.put("media_hash", Base64.encodeToString(sha256Of(copiedImageFile), Base64.DEFAULT));
            this.importedMedia++;
            this.importedImages++;
        } catch (Exception e) {
            throw new ErrorMediaException(e);
        }
    }
    /**
     * A null or empty ZMEDIAURL is skipped as unsupported. Otherwise the URL becomes the text of
     * the message and every media column is cleared, so the row is stored like a plain text
     * message.
     */
    private void importLink(ArrayMap<String, Object> values, ArrayMap<String, Object> result) throws ErrorMediaException, SkippedMediaException {
        if (values.get("ZMEDIAURL") == null || TextUtils.isEmpty(values.get("ZMEDIAURL").toString())) {
            AppLog.warn("WazzapMigrator", "Link import: empty url");
            throw new SkippedMediaException();
        }
        try {
            AppLog.info("WazzapMigrator", "Importing link");
            // Links are sent as text messages
            result.put("data", values.get("ZMEDIAURL").toString());
            result.put("media_url", null);
            result.put("media_name", null);
            result.put("media_hash", null);
            result.put("media_caption", null);
            result.put("media_mime_type", null);
            result.put("remote_resource", null);
            result.put("raw_data", null);
            result.put("media_size", "0");
            result.put("thumb_image", null);
            this.importedMedia++;
            this.importedLinks++;
        } catch (Exception e) {
            throw new ErrorMediaException(e);
        }
    }

    /**
     * Dispatches to the per-type import after setting media_wa_type from getMediaTypeCode. A null
     * mediaType, meaning a ZMESSAGETYPE code missing from mediaTypes, becomes an
     * ErrorMediaException carrying the raw code; a lookup failure becomes one as well. Both end as
     * skippedMediaError in processChunk.
     */
    private void importMediaMessage(MediaType mediaType, ArrayMap<String, Object> values, ArrayMap<String, Object> result, String messageType) throws ErrorMediaException, SkippedMediaException, IOException {
        if (mediaType == null) {
            throw new ErrorMediaException(String.format("Unhandled message type = %s", messageType));
        }
        try {
            result.put( "media_wa_type", getMediaTypeCode(mediaType));
        } catch (Exception e) {
            throw new ErrorMediaException(e.getMessage());
        }
        // Each import method may overwrite keys already set in result; importImage, for one,
        // resets media_wa_type.
        switch (mediaType) {
            case IMAGE:
                importImage(values, result);
                break;
            case AUDIO:
                importAudio(values, result);
                break;
            case VIDEO:
                importVideo(values, result);
                break;
            case GIF:
                importGif(values, result);
                break;
            case GPS:
                importGps(values, result);
                break;
            case CONTACT:
                importContact(values, result);
                break;
            case DOCUMENT:
                importDocument(values, result);
                break;
            case LINK:
                importLink(values, result);
                break;
            // MediaType values without a case here are counted as unsupported media, not as
            // errors.
            default:
                throw new SkippedMediaException();
        }
    }
    /**
     * Imports one page of at most chunkSize iPhone messages, starting at currentOffset, into
     * the target messages table.
     */
    private void processChunk(int currentOffset) {
        // The two maps are reused for every row, and the query is rebuilt for every chunk because
        // the ZTITLE check runs once per call.
        String sql;
        // ZTITLE is only selected when the schema has it, because naming a missing column would
        // make the whole query fail.
        boolean newVersion = columnExists("ZWAMEDIAITEM", "ZTITLE");

        // Pages are taken with ORDER BY ZMESSAGEDATE plus LIMIT/OFFSET, so startMigration's
        // offsets 0, chunkSize, 2*chunkSize and so on address consecutive pages.
        // ismessagewithquote is 1 for a type-0 (text) message that still has a media item.
        sql = (
                "SELECT " +
                        "ZWAMESSAGE.*," +
                        "CAST((978307200 + ZMESSAGEDATE)*1000 AS INTEGER) as parsedtimestamp, " +
                        "(ZWAMESSAGE.ZMESSAGETYPE=0 AND ZMEDIAITEM IS NOT NULL) AS ismessagewithquote," +
                        "ZWAMESSAGE.ZGROUPEVENTTYPE," +
                        (newVersion ? "ZWAMEDIAITEM.ZTITLE, " : "") +
                        "ZWAMEDIAITEM.ZVCARDSTRING, " +
                        "ZWAMEDIAITEM.ZXMPPTHUMBPATH, " +
                        "ZWAMEDIAITEM.ZTHUMBNAILLOCALPATH," +
                        "ZWAMEDIAITEM.ZMOVIEDURATION," +
                        "ZWAMEDIAITEM.ZVCARDSTRING," +
                        "ZWAMEDIAITEM.ZVCARDNAME," +
                        "ZWAMEDIAITEM.ZMEDIAURL," +
                        "ZWAMEDIAITEM.ZMEDIALOCALPATH," +
                        "ZWAMEDIAITEM.ZFILESIZE," +
                        "ZWAMEDIAITEM.ZLONGITUDE," +
                        "ZWAMEDIAITEM.ZLATITUDE," +
                        "ZWAMEDIAITEM.ZFILESIZE," +
                        "ZWAGROUPMEMBER.ZMEMBERJID," +
                        "ZWACHATSESSION.ZCONTACTJID " +
                        "FROM ZWAMESSAGE LEFT OUTER JOIN ZWAMEDIAITEM ON (ZWAMESSAGE.ZMEDIAITEM=ZWAMEDIAITEM.Z_PK) " +
                        "LEFT OUTER JOIN ZWACHATSESSION ON (ZWAMESSAGE.ZCHATSESSION=ZWACHATSESSION.Z_PK) " +
                        "LEFT OUTER JOIN ZWAGROUPMEMBER ON ZWAMESSAGE.ZGROUPMEMBER=ZWAGROUPMEMBER.Z_PK " +
                        "ORDER BY ZMESSAGEDATE LIMIT " + this.chunkSize + " OFFSET " + currentOffset
        );
        Cursor chunkResult = this.iosDatabase.rawQuery(sql, null);
        // Each window is filled from the row asked for, so a row too big for the window fails
        // alone and the rows after it can still be read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ((SQLiteCursor) chunkResult).setFillWindowForwardOnly(true);
        }
        // foreignValues is sized to the result's column count, since putCursorValues fills one
        // entry per column of the current row.
        int columnCount = chunkResult.getColumnCount();
        ArrayMap<String, Object> foreignValues = new ArrayMap<>(columnCount);
        ArrayMap<String, Object> baseMessage = new ArrayMap<>();

        try {
            // One transaction per chunk. Per-row failures, a row too big for the cursor window
            // among them, are caught inside the loop, so one bad message never loses or rolls back
            // the rest of the chunk.
            database.beginTransaction();

            // Rows are read by explicit position. moveToPosition returns false past the last row,
            // which ends a short final page early.
            for (int row = 0; row < this.chunkSize; row++) {
                try {
                    if (!chunkResult.moveToPosition(row)) {
                        break;
                    }
                    // Both maps are cleared before each row, so no value from the previous message
                    // leaks into the next insert.
                    baseMessage.clear();
                    foreignValues.clear();

                    putCursorValues(chunkResult, foreignValues);

                    // A text message with an attached media item is treated as a quote and stored
                    // as plain text with the media columns cleared.
                    boolean messageWithQuote = foreignValues.get("ismessagewithquote").toString().equals("1");
                    boolean currentMessageWithMedia = foreignValues.get("ZMEDIAITEM") != null;
                    boolean deviceOwner = Integer.parseInt(foreignValues.get("ZISFROMME").toString()) == 1;

                    // With metadata skipped (the readSource path), _id is left null. Otherwise it
                    // is Z_PK plus one as text, e.g. Z_PK 41 gives "42".
                    if (isMetadataSkipped()) {
                        baseMessage.put("_id", null);
                    } else {
                        baseMessage.put("_id", Integer.toString(Integer.parseInt(foreignValues.get("Z_PK").toString()) + 1));
                    }
                    String jid;
                    // Group detection by ZCONTACTJID applies only on the readSource path.
                    // Otherwise the remote jid is ZTOJID for own messages and ZFROMJID for
                    // received ones; a null in the chosen column throws and is counted as a
                    // message error.
                    if (isMetadataSkipped() && foreignValues.get("ZCONTACTJID") != null && foreignValues.get("ZCONTACTJID").toString().contains("@g")) {
                        // This is a group message
                        baseMessage.put("key_remote_jid", foreignValues.get("ZCONTACTJID").toString());
                        jid = foreignValues.get("ZCONTACTJID").toString();
                    } else {
                        baseMessage.put("key_remote_jid", foreignValues.get(deviceOwner ? "ZTOJID" : "ZFROMJID").toString());
                        jid = deviceOwner ? foreignValues.get("ZTOJID").toString() : foreignValues.get("ZFROMJID").toString();
                    }

                    // Rows addressed to status@broadcast are dropped and counted in
                    // skippedMessages.
                    if (jid != null && jid.equals("status@broadcast")) { // this is a WAStatus message
                        throw new SkippedMessageException("Skipping expired WhatsApp Status " + jid);
                    }

                    baseMessage.put("key_from_me", foreignValues.get("ZISFROMME").toString());
                    baseMessage.put("key_id", foreignValues.get("ZSTANZAID").toString());
                    // Own messages get status "5" and received ones "0".
                    baseMessage.put("status", deviceOwner ? "5" : "0");

                    // Migrate starred values
                    String starred = null;
                    if (foreignValues.get("ZSTARRED") != null) {
                        starred = foreignValues.get("ZSTARRED").toString();
                    }
                    baseMessage.put("needs_push", "0");
                    baseMessage.put("latitude", 0f);
                    baseMessage.put("longitude", 0f);
                    baseMessage.put("starred", starred);

                    // A null ZTEXT makes toString throw a NullPointerException, which is caught
                    // here so that the data column becomes null instead of losing the row.
                    try {
                        baseMessage.put("data", foreignValues.get("ZTEXT").toString());
                    } catch (NullPointerException e) {
                        baseMessage.put("data", null);
                    }
                    // The same millisecond value from parsedtimestamp is reused below for all four
                    // receipt timestamps.
                    Long messageTimestamp = (Long) foreignValues.get("parsedtimestamp");
                    baseMessage.put("timestamp", messageTimestamp);
                    // When includeMedia is off, a media message is dropped entirely, including any
                    // text, and counted in skippedMediaUnsupported.
                    if (!messageWithQuote && currentMessageWithMedia) {
                        if (!this.includeMedia) {
                            throw new SkippedMediaException();
                        }
                        importMediaMessage(
                                mediaTypes.get(Integer.parseInt(foreignValues.get("ZMESSAGETYPE").toString())),
                                foreignValues,
                                baseMessage,
                                foreignValues.get("ZMESSAGETYPE").toString()
                        );
                    } else {
                        // Messages without media, including quoted ones, get explicit empty media
                        // columns, with size "0" and wa type "0".
                        baseMessage.put("media_name", null);
                        baseMessage.put("media_size", "0");
                        baseMessage.put("media_hash", null);
                        baseMessage.put("media_url", null);
                        baseMessage.put("media_mime_type", null);
                        baseMessage.put("media_wa_type", "0");
                        baseMessage.put("raw_data", null);
                    }
                    // Group chats messages are identified by ZMEMBERJID
                    if (foreignValues.get("ZMEMBERJID") != null) {
                        // For group messages, remote_resource names the member who sent the
                        // message.
                        baseMessage.put("remote_resource", foreignValues.get("ZMEMBERJID").toString());
                    }
                    baseMessage.put("received_timestamp", messageTimestamp);
                    baseMessage.put("send_timestamp", messageTimestamp);
                    baseMessage.put("receipt_server_timestamp", messageTimestamp);
                    baseMessage.put("receipt_device_timestamp", messageTimestamp);
                    // Mapped event types rewrite data through applyGroupEvent. GROUP_LEFT drops
                    // the whole message and is counted under skippedMediaUnsupported. Unmapped or
                    // missing codes leave the message as it is.
                    if (foreignValues.get("ZGROUPEVENTTYPE") != null) {
                        // A non-numeric ZGROUPEVENTTYPE throws here and is counted as a message
                        // error.
                        SystemMessageType type = groupEventTypes.get(Integer.parseInt(foreignValues.get("ZGROUPEVENTTYPE").toString()));
                        if (type != null) {
                            if (type == SystemMessageType.GROUP_LEFT) {
                                throw new SkippedMediaException("Event group skipped");
                            } else {
                                applyGroupEvent(type, foreignValues, baseMessage);
                            }
                        }
                    }
                    // Only rows that reach this point are inserted. processedChats counts only
                    // messages without a media item, so media rows add to the imported counters
                    // instead.
                    insertMessage(baseMessage);
                    if (!currentMessageWithMedia) {
                        processedChats++;
                    }
                } catch (ErrorMediaException exception) {
                    AppLog.error("WazzapMigrator", "Media not imported: " + exception.getMessage());
                    this.skippedMediaError++;
                } catch (SkippedMediaException e) {
                    this.skippedMediaUnsupported++;
                } catch (SkippedMessageException exception) {
                    this.skippedMessages++;
                    AppLog.error("WazzapMigrator", "Skipped message: " + exception.getMessage());
                } catch (Exception e) {
                    this.skippedMessagesWithError++;
                    AppLog.error("WazzapMigrator", "Message not imported: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        } catch (SQLiteBlobTooBigException e) {
            this.skippedMessagesWithError++;
            AppLog.error("WazzapMigrator", "Message not imported: " + e.getMessage());
        }
        // The transaction is always marked successful, so every row inserted in this chunk is
        // committed even when other rows failed. The cursor is closed only after the commit.
        database.setTransactionSuccessful();
        database.endTransaction();
        chunkResult.close();
    }

    /**
     * A thumbnail that is missing or unusable from either lookup falls back to the blank one. The
     * second existence check lets a missing blank thumbnail propagate out of this method. raw_data
     * then holds the thumbnail bytes, while the video itself is copied into videoFolder.
     */
    private void importVideo(ArrayMap<String, Object> values, ArrayMap<String, Object> result) throws ErrorMediaException, SkippedMediaException {
        if (values.get("ZMEDIALOCALPATH") == null) {
            AppLog.warn("WazzapMigrator", "Video import: empty local path");
            throw new SkippedMediaException();
        }
        File originalVideoFile = new File(iPhoneMediaFolder + File.separator + values.get("ZMEDIALOCALPATH").toString().replace("Media/", ""));
        File copiedVideoFile = new File(videoFolder + File.separator + originalVideoFile.getName());
        prepareMediaCopy(originalVideoFile, copiedVideoFile);
        // Media file found, let's see if its thumbnail exists as well
        File thumbFile;
        try {
            thumbFile = getThumbFile(values);
            checkLocalFileExists(thumbFile);
        } catch (SkippedMediaException e) {
            AppLog.warn("WazzapMigrator", "Unavailable thumb, using blank one for " + originalVideoFile.getAbsolutePath());
            thumbFile = getBlankThumbnail();
        } catch (ErrorMediaException e) {
            AppLog.warn("WazzapMigrator", "Thumb not found, using blank one for " + originalVideoFile.getAbsolutePath());
            thumbFile = getBlankThumbnail();
        }
        // Since now, we use either the real thumb or an empty one
        checkLocalFileExists(thumbFile);
        try {
            AppLog.info("WazzapMigrator", "Importing video " + originalVideoFile.getName());
            result.put("media_name", originalVideoFile.getName());
            result.put("media_size", values.get("ZFILESIZE"));
            if (values.get("ZMEDIAURL") != null) {
                result.put("media_url", values.get("ZMEDIAURL").toString());
            }
            result.put("media_mime_type", getMimeType(originalVideoFile));
            result.put("media_duration", values.get("ZMOVIEDURATION"));
            result.put("raw_data", FileCopier.readBytes(thumbFile));
            copyFileIfMissing(originalVideoFile, copiedVideoFile);
            result.put("thumb_image", FileCopier.serializeMediaData(copiedVideoFile));
            result.put("media_hash", Base64.encodeToString(sha256Of(copiedVideoFile), Base64.DEFAULT));
            this.importedMedia++;
            this.importedVideos++;
        } catch (Exception e) {
            throw new ErrorMediaException(e);
        }
    }

    private static String toPhoneNumber(String jid) throws Exception {
        if (!jid.contains("@" + "s.") && !jid.contains("@" + "g.")) {
            throw new Exception("Not a contact");
        }
        char c = '@';
        if (jid.contains("-") ) {
            c = '-';
        }
        String[] tokens = jid.split(String.valueOf(c));
        if (tokens.length != 0) {
            return "+" + tokens[0];
        }
        throw new Exception("Contact not parsable: " + jid);
    }

    /**
     * Copies the rows saved in messages2 back into messages, inside its own transaction. A row is
     * excluded when its key_id equals the key_id of any messages2 row whose remote jid, from-me
     * flag and key_id all match a row already in messages. Chat metadata is updated only after the
     * commit.
     */
    private void restoreAndroidMessages() {
        ItemState item = new ItemState(
                context.getString(R.string.restoring_preexisting_android),
                false
        );
        progressListener.onItemUpdated(item);
        AppLog.info("WazzapMigrator", "Moving back previous Android DB messages");
        database.beginTransaction();
        // The INSERT column list and the SELECT list must stay in the same order, because values
        // are matched by position.
        executeSql(
                "INSERT INTO messages (" +
                        "key_remote_jid, " +
                        "key_from_me, " +
                        "key_id, " +
                        "status, " +
                        "needs_push, " +
                        "data, " +
                        "timestamp, " +
                        "media_url, " +
                        "media_mime_type, " +
                        "media_wa_type, " +
                        "media_size, " +
                        "media_name, " +
                        "media_hash, " +
                        "latitude, longitude, " +
                        "thumb_image, " +
                        "remote_resource, " +
                        "received_timestamp, " +
                        "send_timestamp, " +
                        "receipt_server_timestamp, " +
                        "receipt_device_timestamp, " +
                        "raw_data, " +
                        "recipient_count" +
                        ") SELECT " +
                        "key_remote_jid, " +
                        "key_from_me, " +
                        "key_id, " +
                        "status, " +
                        "needs_push, " +
                        "data, " +
                        "timestamp, " +
                        "media_url, " +
                        "media_mime_type, " +
                        "media_wa_type, " +
                        "media_size, " +
                        "media_name, " +
                        "media_hash, " +
                        "latitude, " +
                        "longitude, " +
                        "thumb_image, " +
                        "remote_resource, " +
                        "received_timestamp, " +
                        "send_timestamp, " +
                        "receipt_server_timestamp, " +
                        "receipt_device_timestamp, " +
                        "raw_data, " +
                        "recipient_count " +
                        "FROM messages2 " +
                        "WHERE _id > 0 " +
                        "AND key_id NOT IN (SELECT m2.key_id FROM messages m1 INNER JOIN messages2 m2 ON " +
                        "(m1.key_remote_jid=m2.key_remote_jid AND m1.key_from_me=m2.key_from_me AND m1.key_id=m2.key_id))"
        );
        database.setTransactionSuccessful();
        database.endTransaction();
        updateChatMetadata();
        // Store previous values
        int previousMessageCount = countAndroidMessages();
        // Both counts read messages2, so they must run before the DROP. They count every messages2
        // row with a positive _id, including rows excluded from the copy, and that number is added
        // to convertedMessages.
        convertedMessages += countAndroidMessages();
        // Remove previously saved messages
        executeSql("DROP TABLE messages2");
        // The logged figure is the count taken before the table was dropped.
        AppLog.info("WazzapMigrator", String.format("Restored %d pre-existing Android msgs", previousMessageCount));
        progressListener.onItemCompleted(item);
    }
    /**
     * Works on a copy in backupFolder unless the archive already is that file; paths are compared
     * canonically and case-insensitively. Schema changes and duplicate deletion therefore touch
     * only the copy. If opening, counting or adding the column fails, the failure is rethrown as
     * ChatStorageEncyptedException with a localized message.
     */
    private void importIphoneArchive(File iPhoneArchive) throws Exception {
        ItemState item = new ItemState(context.getString(R.string.backup_iphone_archive), false);
        progressListener.onItemUpdated(item);
        // We copy the chatstorage file into backup folder if needed
        File backupFile = new File(this.backupFolder + File.separator + iPhoneArchive.getName());
        // An older copy with the same name is deleted before copyFile writes the new one.
        if (!backupFile.getCanonicalPath().toLowerCase().equals(iPhoneArchive.getCanonicalPath().toLowerCase())) {
            AppLog.info("WazzapMigrator", iPhoneArchive.getCanonicalPath() + " is different from " + backupFile.getCanonicalPath() + ". Copying to " + this.backupFolder.getAbsolutePath());
            if (backupFile.exists()) {
                AppLog.warn("WazzapMigrator", "Deleting pre-existing iPhone archive backup at " + backupFile.getAbsolutePath());
                backupFile.delete();
            }
            copyFile(iPhoneArchive, backupFile);
        } else {
            AppLog.warn("WazzapMigrator", iPhoneArchive.getAbsolutePath() + " already placed in " + this.backupFolder.getAbsolutePath());
        }
        progressListener.onItemCompleted(item);
        // Let's connect to iOS database
        progressListener.onItemUpdated(new ItemState(context.getString(R.string.connecting_iphone_archive)));
        try {
            // CREATE_IF_NECESSARY is set, so opening itself does not fail on a missing file; a
            // non-SQLite or unreadable file is instead expected to fail at the first query,
            // countIphoneMessages.
            this.iosDatabase = SQLiteDatabase.openDatabase(backupFile.getAbsolutePath(), null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            AppLog.info("WazzapMigrator", "Opened DB connection to " + backupFile.getAbsolutePath());
            // Print some info
            int iPhoneMessages = countIphoneMessages();
            progressListener.onItemUpdated(new ItemState(String.format(context.getString(R.string.detected_iphone_msgs), iPhoneMessages)));
            reportEntries.add(new ItemState(context.getString(R.string.iphone_messages), Integer.toString(iPhoneMessages)));
            // Add column ZMOVIEDURATION if missing
            ensureMovieDurationColumn();
        } catch (Exception error) {
            // The original error text is appended after a newline, so both the localized reason
            // and the SQLite message reach the user.
            throw new ChatStorageEncyptedException(context.getString(R.string.iphone_archive_encrypted) + "\n" + error.getMessage());
        }
        // Remove duplicates IDs
        this.iosDatabase.execSQL("DELETE FROM ZWAMESSAGE WHERE Z_PK IN (SElECT MIN(Z_PK) FROM ZWAMESSAGE GROUP BY ZSTANZAID HAVING COUNT(*) > 1)");
        // Each execution of the delete removes only the lowest Z_PK of every ZSTANZAID that occurs
        // more than once, so a stanza id present three times keeps two rows. The second
        // ensureMovieDurationColumn runs outside the wrapping try, so any failure there propagates
        // unchanged.
        ensureMovieDurationColumn();
    }

    /**
     * Performs validation, then creates the support folders, opens the iPhone archive, creates the
     * target database and adds group placeholders, strictly in that order; insertGroupChats needs
     * both connections open. Setting metadata skipped makes processChunk leave _id null and use
     * group jids, and makes startMigration call updateChatMetadata.
     */
    @Override
    public void readSource(File iPhoneArchiveSource) throws Exception {
        checkNotFromCloud(iPhoneArchiveSource);
        if (!iPhoneArchiveSource.exists()) {
            throw new Exception(String.format(context.getString(R.string.iphone_archive_doesnt_exist), iPhoneArchiveSource.getAbsolutePath()));
        }
        if (iPhoneArchiveSource.length() == 0) {
            throw new Exception(String.format(context.getString(R.string.iphone_archive_empty), iPhoneArchiveSource.getAbsolutePath()));
        }
        createSupportFolders();
        importIphoneArchive(iPhoneArchiveSource);
        createTargetDatabase();
        insertGroupChats();
        setMetadataSkipped(true);
    }

    /**
     * Both files must exist and be non-empty before any folder or database work starts. With
     * metadata not skipped, processChunk derives _id from Z_PK and startMigration ends with
     * restoreAndroidMessages. No group placeholders are inserted on this path.
     */
    @Override
    public void readSourceWithTarget(File iPhoneArchiveSource, File androidArchiveSource) throws Exception {
        checkNotFromCloud(iPhoneArchiveSource);
        if (!iPhoneArchiveSource.exists()) {
            throw new Exception(String.format(context.getString(R.string.iphone_archive_doesnt_exist), iPhoneArchiveSource.getAbsolutePath()));
        }
        if (!androidArchiveSource.exists()) {
            throw new Exception(String.format(context.getString(R.string.android_archive_doesnt_exist), androidArchiveSource.getAbsolutePath()));
        }
        if (iPhoneArchiveSource.length() == 0) {
            throw new Exception(String.format(context.getString(R.string.iphone_archive_empty), iPhoneArchiveSource.getAbsolutePath()));
        }
        if (androidArchiveSource.length() == 0) {
            throw new Exception(String.format(context.getString(R.string.android_archive_empty), androidArchiveSource.getAbsolutePath()));
        }
        createSupportFolders();
        importIphoneArchive(iPhoneArchiveSource);
        importAndroidArchive(androidArchiveSource);
        setMetadataSkipped(false);
    }

    @Override
    @SneakyThrows
    public void startMigration() {
        ItemState chunkProgress;
        long chunkStartTimestamp;

        // Before starting, check for free space
        checkFreeSpace();

        // Both connections must already be open, which only happens after readSource or
        // readSourceWithTarget has succeeded.
        if (this.iosDatabase == null || this.database == null) {
            throw new Exception(context.getString(R.string.missing_connection_chatstorage));
        }
        // Split messages in n chunks
        int totalMessages = countIphoneMessages();
        // The count used here is taken after importIphoneArchive has deleted duplicate stanza
        // rows.
        int exportChunks = 1;
        AppLog.info("WazzapMigrator", String.format("Detected %d iPhone messages", totalMessages));
        if (totalMessages > chunkSize) {
            AppLog.info("WazzapMigrator", String.format("Splitting messages in chunks of size %d", chunkSize));
            exportChunks = (int) Math.ceil((double) totalMessages / chunkSize);
            progressListener.onItemUpdated(new ItemState(String.format(context.getString(R.string.splitting_messages), exportChunks), true));
        }
        AppLog.warn("WazzapMigrator", "Splitting in " + exportChunks + " chunks");
        chunkProgress = new ItemState(context.getString(R.string.converting_messages), false);
        // The progress item reuses its attempts field for the total number of chunks and its
        // errors field for the current 1-based chunk number.
        chunkProgress.setAttempts(exportChunks);
        progressListener.onItemUpdated(chunkProgress);

        int currentChunk = 0;
        while (currentChunk < exportChunks) {
            int currentOffset;

            AppLog.info("WazzapMigrator", "Chunk " + (currentChunk + 1));
            currentOffset = (chunkSize * currentChunk);

            // Update chunk progress
            chunkProgress.setErrors(currentChunk + 1);
            // Progress is published before each chunk is processed, so the listener shows the
            // chunk currently being worked on.
            progressListener.onItemUpdated(chunkProgress);

            // Single chunk
            chunkStartTimestamp = System.currentTimeMillis();
            // Each chunk commits its own transaction, so rows from finished chunks stay in the
            // target if a later chunk throws.
            processChunk(currentOffset);
            logChunkProgress(currentChunk, currentOffset, chunkStartTimestamp, totalMessages, exportChunks);

            currentChunk++;
        }
        progressListener.onItemCompleted(chunkProgress);

        // Update contact properties
        if (isMetadataSkipped()) { // Update properties only if no Android archive imported
            updateChatMetadata();
        } else {
            restoreAndroidMessages();
        }
        // Close iOS connection
        this.iosDatabase.close();
        // iosDatabase is closed before reporting; the target connection stays open until cleanUp.
        reportResults();
    }

    /**
     * Closes only connections that are still open and sets their fields to null, so it can be
     * called more than once. Afterwards startMigration fails its connection check until a read
     * method runs again.
     */
    @Override
    public void cleanUp() {
        // Close iPhone database if needed
        if (this.iosDatabase != null && this.iosDatabase.isOpen()) {
            this.iosDatabase.close();
            this.iosDatabase = null;
        }
        if (this.database != null && this.database.isOpen()) {
            this.database.close();
            this.database = null;
        }
    }
}
