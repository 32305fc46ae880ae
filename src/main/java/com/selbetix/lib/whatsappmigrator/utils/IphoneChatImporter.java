/*
 * Converts an iPhone WhatsApp chat database into rows of the Android messages table kept by
 * ChatMigrator. readSource or readSourceWithTarget checks the iPhone archive, copies it into
 * backupFolder and opens that copy as iphoneDb. It then either creates a target database seeded
 * with one row per group chat, or loads an existing Android archive. startMigration reads the
 * iPhone Messages table in pages of chunkSize and turns each row into a key/value map for
 * insertMessage; media rows go through a per-type importer that copies the file and fills the
 * media columns. The metadataSkipped flag decides whether the run ends with a chat metadata update
 * alone or with restoring the pre-existing Android rows from messages2.
 */
package com.selbetix.lib.whatsappmigrator.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Base64;

import androidx.collection.ArrayMap;

import com.selbetix.lib.whatsappmigrator.MainActivity;
import com.selbetix.lib.whatsappmigrator.exceptions.ChatStorageEncyptedException;
import com.selbetix.lib.whatsappmigrator.exceptions.ErrorMediaException;
import com.selbetix.lib.whatsappmigrator.exceptions.SkippedMediaException;
import com.selbetix.lib.whatsappmigrator.model.ItemState;
import com.selbetix.whatsappmigrator.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds the iPhone source connection itself. The target database, the media folders, the counters
 * and the progress listener are inherited from ChatMigrator and are shared by every import method
 * below.
 */
@SuppressLint("UseSparseArrays")
public class IphoneChatImporter extends ChatMigrator {
    /**
     * Keys are values of the iPhone MediaWaType column. A code missing from the map looks up as
     * null, and importMedia reports that as an ErrorMediaException carrying the code. No key maps
     * to GIF.
     */
    @SuppressLint("UseSparseArrays")
    private static Map<Integer, MediaType> mediaTypesByWaType = new ArrayMap<>();
    /**
     * Stays null until openIphoneArchive opens the copied archive. startMigration refuses to run
     * while it is null, and cleanUp closes it and sets it back to null.
     */
    private SQLiteDatabase iphoneDb = null;

    static {
        mediaTypesByWaType.put(1, MediaType.IMAGE);    // image
        mediaTypesByWaType.put(3, MediaType.VIDEO);    // video
        mediaTypesByWaType.put(2, MediaType.AUDIO);    // audio
        mediaTypesByWaType.put(4, MediaType.CONTACT);  // contact
        mediaTypesByWaType.put(5, MediaType.GPS);      // gps
        mediaTypesByWaType.put(9, MediaType.LINK);     // link
        mediaTypesByWaType.put(8, MediaType.DOCUMENT); // doc
        // Codes 3 and 10 both map to VIDEO, so both go through importVideo.
        mediaTypesByWaType.put(10, MediaType.VIDEO);
    }

    /**
     * Marks metadata as skipped, so by default the run ends with updateChatMetadata. Only
     * readSourceWithTarget clears the flag to request the restore of pre-existing Android rows.
     */
    public IphoneChatImporter(Context context, MainActivity.ImportSettings importSettings, String crypt5Key, int chunkSize, File backupFolder, File convertedFolder, File mediaFolder, File androidImageFolder, File videoFolder, File audioFolder, File documentsFolder, File gifFolder, boolean includeMedia) {
        super(context, importSettings, crypt5Key, chunkSize, backupFolder, convertedFolder, mediaFolder, androidImageFolder, videoFolder, audioFolder, documentsFolder, gifFolder, includeMedia);
        setMetadataSkipped(true);
    }

    /**
     * Reverse lookup in the inherited mediaTypeByCode map. Returns, as a string, the first key in
     * iteration order whose value is the given type, and the result becomes the Android
     * media_wa_type. When no entry matches, the exception's text comes from the
     * media_type_not_found resource, and importMedia rewraps it as an ErrorMediaException.
     */
    private String getWaTypeKey(MediaType currentType) throws Exception {
        for (Map.Entry<Integer, MediaType> entry : mediaTypeByCode.entrySet()) {
            if (entry.getValue() == currentType) {
                return entry.getKey().toString();
            }
        }
        throw new Exception(String.format(context.getString(R.string.media_type_not_found), currentType.toString()));
    }

    /**
     * Counts the messages2 rows that restorePreexistingMessages copies back. Those are rows with
     * _id above 0, the same filter the restore query uses.
     */
    private int countPreexistingMessages() {
        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM messages2 WHERE _id > ".concat("0"), null);
        if (!cursor.moveToFirst()) {
            throw new SQLException(context.getString(R.string.no_message_detected));
        }
        // The cursor is closed only after the count has been read; the throw above leaves before
        // reaching the close.
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * Exactly one of the two thumbnail path columns must be set. If both are set or neither is,
     * the media is skipped. Each "Media/" in the stored path is removed and the rest is resolved
     * under iPhoneMediaFolder; for example "Media/ab/t.jpg" becomes iPhoneMediaFolder/ab/t.jpg.
     * Only importGif calls this.
     */
    private File resolveThumbnail(ArrayMap<String, Object> message) throws SkippedMediaException {
        if (message.get("ZTHUMBNAILLOCALPATH") != null && message.get("ZXMPPTHUMBPATH") == null) {
            // standard thumbnail is available
            AppLog.debug("WazzapMigrator", "Video import: using standard thumbnail");
            return new File(iPhoneMediaFolder + File.separator + message.get("ZTHUMBNAILLOCALPATH").toString().replace("Media/", ""));
        } else if (message.get("ZTHUMBNAILLOCALPATH") == null && message.get("ZXMPPTHUMBPATH") != null) {
            // alternate thumbnail
            AppLog.debug("WazzapMigrator", "Video import: using alternate thumbnail");
            return new File(iPhoneMediaFolder + File.separator + message.get("ZXMPPTHUMBPATH").toString().replace("Media/", ""));
        } else {
            AppLog.warn("WazzapMigrator", "Video import: no thumb available");
            throw new SkippedMediaException();
        }
    }

    /**
     * Counts every row of Messages, as importMessagesChunk reads them all (MessageIDs start at 1);
     * startMigration derives the chunk count from this total.
     */
    private int countIphoneMessages() {
        Cursor cursor = iphoneDb.rawQuery("SELECT COUNT(*) FROM Messages", null);
        if (!cursor.moveToFirst()) {
            throw new SQLException(context.getString(R.string.no_message_detected));
        }
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * Imports a voice or audio file. An empty or null LocalFileUri skips the media. The file is
     * copied into audioFolder under a name without the .waptt suffix, and media_name keeps the
     * original source name.
     */
    private void importAudio(ArrayMap<String, Object> sourceMessage, ArrayMap<String, Object> targetData)
            throws ErrorMediaException, SkippedMediaException {
        if (sourceMessage.get("LocalFileUri") == null || TextUtils.isEmpty(sourceMessage.get("LocalFileUri").toString())) {
            AppLog.debug("WazzapMigrator", "Audio import: empty local path");
            throw new SkippedMediaException();
        }
        File sourceAudio = resolveMediaFile(sourceMessage.get("LocalFileUri").toString());
        String audioName = sourceAudio.getName();
        File copyFile;

        // handling .waptt vs .waptt.waptt
        if (audioName.contains(".waptt.waptt")) {
            AppLog.debug("WazzapMigrator", "Found unknown format .waptt.waptt in " + audioName);
            audioName = audioName.replace(".waptt.waptt", ".opus.waptt");
            AppLog.info("WazzapMigrator", "Handling as " + audioName);
        }

        // replacing .waptt
        copyFile = new File(audioFolder + File.separator + audioName.replace(".waptt", ""));

        // preparing copy
        prepareMediaCopy(sourceAudio, copyFile);

        try {
            AppLog.info("WazzapMigrator", "Importing audio " + sourceAudio.getName());
            copyFileIfMissing(sourceAudio, copyFile);
            targetData.put("media_name", sourceAudio.getName());
            targetData.put("media_size", sourceAudio.length());
            if (sourceMessage.get("media_url") != null) {
                targetData.put("media_url", sourceMessage.get("media_url").toString());
            }
            targetData.put("media_mime_type", getMimeType(copyFile));
            // Overwrites the "5"/"0" status set in importMessagesChunk. Own audio gets "8" and
            // received audio gets "10".
            targetData.put("status", sourceMessage.get("key_from_me").toString().equals("1") ? "8" : "10");
            targetData.put("raw_data", null);
            targetData.put("media_duration", sourceMessage.get("media_duration"));
            targetData.put("thumb_image", FileCopier.serializeMediaData(copyFile));
            // Base64.DEFAULT wraps lines and ends the text with a newline, so the stored hash
            // string carries that trailing newline.
            targetData.put("media_hash", Base64.encodeToString(sha256Of(copyFile), Base64.DEFAULT));
            // The counters advance only after every column and the copy have succeeded. Any
            // failure inside the try becomes an ErrorMediaException and leaves the counters
            // unchanged.
            importedMedia++;
            importedAudios++;
        } catch (Exception e) {
            throw new ErrorMediaException(e);
        }
    }

    /**
     * Contact messages need a non-null data column, which is copied as text. Because there is no
     * file, thumb_image is the serialized result of createMediaData() rather than data derived
     * from a copied file.
     */
    private void importContact(ArrayMap<String, Object> sourceMessage, ArrayMap<String, Object> targetData) throws SkippedMediaException, IOException {
        if (sourceMessage.get("data") == null) {
            AppLog.warn("WazzapMigrator", "Empty contact. Not importing");
            throw new SkippedMediaException();
        }
        AppLog.info("WazzapMigrator", "Importing contact");
        if (sourceMessage.get("data") != null) {
            targetData.put("media_name", sourceMessage.get("media_name"));
        }
        targetData.put("data", sourceMessage.get("data").toString());
        targetData.put("thumb_image", FileCopier.serialize(createMediaData()));
        importedContacts++;
        importedMedia++;
    }

    /**
     * Copies the document into documentsFolder under its source name. raw_data holds the bytes of
     * the shared blank thumbnail, media_name is cleared, and the MIME type is taken from the
     * source row instead of being derived from the file.
     */
    private void importDocument(ArrayMap<String, Object> sourceMessage, ArrayMap<String, Object> targetData)
            throws ErrorMediaException, SkippedMediaException {
        if (sourceMessage.get("LocalFileUri") == null || TextUtils.isEmpty(sourceMessage.get("LocalFileUri").toString())) {
            AppLog.debug("WazzapMigrator", "Audio import: empty local path");
            throw new SkippedMediaException();
        }
        File sourceDocument = resolveMediaFile(sourceMessage.get("LocalFileUri").toString());
        File copyFile = new File(documentsFolder + File.separator + sourceDocument.getName());
        File emptyFile = getBlankThumbnail();

        // preparing copy
        prepareMediaCopy(sourceDocument, copyFile);

        // checking that the file exists
        checkLocalFileExists(emptyFile);

        try {
            AppLog.info("WazzapMigrator", "Importing document " + sourceDocument.getName());
            targetData.put("media_name", null);
            targetData.put("media_size", sourceDocument.length());
            if (sourceMessage.get("media_url") != null) {
                targetData.put("media_url", sourceMessage.get("media_url").toString());
            }
            targetData.put("media_mime_type", sourceMessage.get("media_mime_type"));
            // The thumbnail bytes are read before copyFileIfMissing. If the read fails, nothing is
            // copied and the error is wrapped as an ErrorMediaException.
            targetData.put("raw_data", FileCopier.readBytes(emptyFile));
            targetData.put("media_caption", sourceMessage.get("media_caption"));
            targetData.put("media_duration", "0");
            copyFileIfMissing(sourceDocument, copyFile);
            targetData.put("thumb_image", FileCopier.serializeMediaData(copyFile));
            targetData.put("media_hash", Base64.encodeToString(sha256Of(copyFile), Base64.DEFAULT));
            importedMedia++;
            importedDocuments++;
        } catch (Exception e) {
            throw new ErrorMediaException(e);
        }
    }

    /**
     * Same flow as importImage, but the copy goes to gifFolder and raw_data comes from the
     * thumbnail chosen by resolveThumbnail. That call can skip the media before any copy is
     * prepared.
     */
    private void importGif(ArrayMap<String, Object> sourceMessage, ArrayMap<String, Object> targetData)
            throws ErrorMediaException, SkippedMediaException {
        if (sourceMessage.get("LocalFileUri") == null || TextUtils.isEmpty(sourceMessage.get("LocalFileUri").toString())) {
            AppLog.debug("WazzapMigrator", "Image import: empty local path");
            throw new SkippedMediaException();
        }
        File sourceImage = resolveMediaFile(sourceMessage.get("LocalFileUri").toString());
        File thumbnail = resolveThumbnail(sourceMessage);
        File copyFile = new File(gifFolder + File.separator + sourceImage.getName());

        // preparing copy
        prepareMediaCopy(sourceImage, copyFile);

        // checking that the file exists
        checkLocalFileExists(thumbnail);

        try {
            AppLog.info("WazzapMigrator", "Importing GIF " + sourceImage.getName());
            targetData.put("media_name", sourceImage.getName());
            targetData.put("media_size", sourceImage.length());
            if (sourceMessage.get("media_url") != null) {
                targetData.put("media_url", sourceMessage.get("media_url").toString());
            }
            targetData.put("media_mime_type", getMimeType(sourceImage));
            targetData.put("media_duration", sourceMessage.get("media_duration"));
            targetData.put("raw_data", FileCopier.readBytes(thumbnail));
            copyFileIfMissing(sourceImage, copyFile);
            targetData.put("thumb_image", FileCopier.serializeMediaData(copyFile));
            targetData.put("media_hash", Base64.encodeToString(sha256Of(copyFile), Base64.DEFAULT));
            importedMedia++;
            importedGifs++;
        } catch (Exception e) {
            throw new ErrorMediaException(e);
        }
    }

    /**
     * A coordinate that is missing, or that is exactly 0 on either axis, counts as empty and is
     * skipped. The casts expect the cursor values to arrive as Float objects.
     */
    private void importGps(ArrayMap<String, Object> sourceMessage, ArrayMap<String, Object> targetData) throws SkippedMediaException, IOException {
        if (sourceMessage.get("latitude") == null
                || sourceMessage.get("longitude") == null
                || (float) sourceMessage.get("longitude") == 0
                || (float) sourceMessage.get("latitude") == 0) {
            AppLog.warn("WazzapMigrator", "Empty GPS coordinates. Not importing");
            throw new SkippedMediaException();
        }
        AppLog.info("WazzapMigrator", "Importing GPS");
        targetData.put("latitude", sourceMessage.get("latitude"));
        targetData.put("longitude", sourceMessage.get("longitude"));
        targetData.put("media_size", "0");
        // Location rows have no file, so the thumbnail data comes from createMediaData(), as for
        // contacts.
        targetData.put("thumb_image", FileCopier.serialize(createMediaData()));
        if (sourceMessage.get("media_url") != null) {
            targetData.put("media_url", sourceMessage.get("media_url").toString());
        }
        importedMedia++;
        importedGps++;
    }

    private void importGroupChats() {
        Cursor sourceCursor = iphoneDb.rawQuery("SELECT Jid as key_remote_jid, Timestamp as creation, Timestamp/100000 as parsedtimestamp, GroupSubject as subject, LastMessageID as message_table_id, LastMessageID as last_message_table_id, LastMessageID as last_read_message_table_id, LastMessageID as last_read_receipt_sent_message_table_id, IsArchived as archived FROM Conversations WHERE Jid LIKE '%@g.us%'", null);
        int newID = 2;
        while (sourceCursor.moveToNext()) {

            // The value is the Timestamp column divided by 100000 in SQL. getLong returns it as an
            // integer, and 0 when the column is null.
            Long parsedTimestamp = sourceCursor.getLong(sourceCursor.getColumnIndex("parsedtimestamp"));
            // A new statement is compiled for each row because key_id and the timestamp are joined
            // into the SQL text. Only the Jid, the subject and remote_resource are bound as
            // parameters.
            SQLiteStatement stmt = database.compileStatement("INSERT INTO messages (key_remote_jid, key_from_me, key_id, status, needs_push, data, timestamp, media_url, media_mime_type, media_wa_type, media_size, media_name, latitude, longitude, thumb_image, remote_resource, received_timestamp, send_timestamp, receipt_server_timestamp, receipt_device_timestamp, raw_data, media_hash, recipient_count, media_duration, origin) VALUES (?, 1, '" + Integer.toString(newID++) + "', 6, 0, ?, " + Long.toString(
                    parsedTimestamp) + ", NULL, NULL, '0', 1, NULL, 0.0, 0.0, NULL, ?, 1344027419000, -1, -1, -1, NULL, NULL, NULL, NULL, NULL)");
            String subject = sourceCursor.getString(sourceCursor.getColumnIndex("subject"));
            if (subject == null) {
                subject = "notitle";
            }
            stmt.bindString(1, sourceCursor.getString(sourceCursor.getColumnIndex("key_remote_jid")));
            // A null subject has already been replaced by "notitle". Apostrophes are then removed,
            // so "Bob's" is stored as "Bobs".
            stmt.bindString(2, subject.replace("'", ""));
            stmt.bindString(3, sourceCursor.getString(sourceCursor.getColumnIndex("key_remote_jid")));
            stmt.executeInsert();
            stmt.close();
        }
        sourceCursor.close();
        AppLog.info("WazzapMigrator", "Imported " + (newID - 2) + " group chats");
    }

    /**
     * Only names ending in .jpg, in any letter case, are imported. A .png or .jpeg file is
     * skipped. raw_data holds the full bytes of the source image, read before the copy.
     */
    private void importImage(ArrayMap<String, Object> sourceMessage, ArrayMap<String, Object> targetData)
            throws ErrorMediaException, SkippedMediaException {
        if (sourceMessage.get("LocalFileUri") == null || TextUtils.isEmpty(sourceMessage.get("LocalFileUri").toString())) {
            AppLog.debug("WazzapMigrator", "Image import: empty local path");
            throw new SkippedMediaException();
        }
        File sourceImage = resolveMediaFile(sourceMessage.get("LocalFileUri").toString());
        if (!sourceImage.getName().toLowerCase().endsWith(".jpg")) {
            AppLog.debug("WazzapMigrator", "Image import: not an image: " + sourceImage.getAbsolutePath());
            throw new SkippedMediaException();
        }
        File copyFile = new File(androidImageFolder + File.separator + sourceImage.getName());

        // preparing copy
        prepareMediaCopy(sourceImage, copyFile);

        try {
            targetData.put("media_name", sourceImage.getName());
            targetData.put("media_size", sourceImage.length());
            if (sourceMessage.get("media_url") != null) {
                targetData.put("media_url", sourceMessage.get("media_url").toString());
            }
            targetData.put("media_mime_type", "image/jpeg");
            // Replaces the code that importMedia already set from getWaTypeKey, so image rows are
            // stored with "1" whatever that lookup returned.
            targetData.put("media_wa_type", "1");
            targetData.put("media_caption", sourceMessage.get("media_caption"));
            targetData.put("raw_data", FileCopier.readBytes(sourceImage));
            copyFileIfMissing(sourceImage, copyFile);
            targetData.put("thumb_image", FileCopier.serializeMediaData(copyFile));
            targetData.put("media_hash", Base64.encodeToString(sha256Of(copyFile), Base64.DEFAULT));
            importedMedia++;
            importedImages++;
        } catch (Exception e) {
            throw new ErrorMediaException(e);
        }
    }

    /**
     * The link URL travels in the data column. Every media column is cleared and media_size is
     * "0", so no file is read or copied.
     */
    private void importLink(ArrayMap<String, Object> message, ArrayMap<String, Object> targetData)
            throws ErrorMediaException, SkippedMediaException {
        if (message.get("data") == null || TextUtils.isEmpty(message.get("data").toString())) {
            AppLog.debug("WazzapMigrator", "Link import: empty url");
            throw new SkippedMediaException();
        }
        try {
            AppLog.info("WazzapMigrator", "Importing link");
            targetData.put("data", message.get("data").toString());
            targetData.put("media_url", null);
            targetData.put("media_name", null);
            targetData.put("media_hash", null);
            targetData.put("media_caption", null);
            targetData.put("media_mime_type", null);
            targetData.put("remote_resource", null);
            targetData.put("raw_data", null);
            targetData.put("media_size", "0");
            targetData.put("thumb_image", null);
            importedMedia++;
            importedLinks++;
        } catch (Exception e) {
            throw new ErrorMediaException(e);
        }
    }

    /**
     * Sets media_wa_type from getWaTypeKey before dispatching, and each importer may then
     * overwrite it. A null type, meaning an unmapped source code, becomes an ErrorMediaException.
     * An enum value without a case is skipped as unsupported.
     */
    private void importMedia(MediaType type, ArrayMap<String, Object> sourceMessage, ArrayMap<String, Object> targetData, String waType) throws ErrorMediaException, SkippedMediaException, IOException {
        if (type == null) {
            throw new ErrorMediaException(String.format("Unhandled message type = %s", waType));
        }
        try {
            targetData.put("media_wa_type", getWaTypeKey(type));
        } catch (Exception e) {
            throw new ErrorMediaException(e.getMessage());
        }
        switch (type) {
            case IMAGE:
                importImage(sourceMessage, targetData);
                break;
            case AUDIO:
                importAudio(sourceMessage, targetData);
                break;
            case VIDEO:
                importVideo(sourceMessage, targetData);
                break;
            case GIF:
                importGif(sourceMessage, targetData);
                break; // never reached: no iPhone wa type is mapped to GIF
            case GPS:
                importGps(sourceMessage, targetData);
                break;
            case CONTACT:
                importContact(sourceMessage, targetData);
                break;
            case DOCUMENT:
                importDocument(sourceMessage, targetData);
                break;
            case LINK:
                importLink(sourceMessage, targetData);
                break;
            default:
                throw new SkippedMediaException();
        }
    }

    /**
     * Imports one page of chunkSize rows starting at currentOffset, inside a single transaction.
     * Each row is caught on its own, so one bad row only raises a counter, and the transaction is
     * committed even when rows fail. A row whose media fails or is skipped is not inserted at all,
     * because insertMessage runs after the media step.
     */
    private void importMessagesChunk(int currentOffset) {
        // build the list of copied keys for all messages
        final List<String> copyKeys = new ArrayList<>();
        // These five columns are copied to the target unchanged. Every other column is set or
        // derived below.
        copyKeys.add("key_remote_jid");
        copyKeys.add("key_from_me");
        copyKeys.add("key_id");
        copyKeys.add("remote_resource");
        copyKeys.add("starred");

        // LIMIT/OFFSET paging over every Messages row (MessageID > 0) in TimestampLong order; chunk
        // n reads rows n*chunkSize to (n+1)*chunkSize-1. parsedtimestamp is TimestampLong
        // times 1000, e.g. 1600000000 becomes 1600000000000.
        final String query = "SELECT WantsReceipt, KeyRemoteJid as key_remote_jid, KeyFromMe as key_from_me, KeyId as key_id, Status as status, RemoteResource as remote_resource, Data as data, TimestampLong as timestamp, TimestampLong*1000 as parsedtimestamp, MediaUrl as media_url, MediaMimeType as media_mime_type, MediaWaType as media_wa_type, MediaSize as media_size, MediaDurationSeconds as media_duration, MediaOrigin as origin, MediaName as media_name, MediaHash as media_hash, MediaCaption as media_caption, Latitude as latitude, Longitude as longitude, LocalFileUri, IsStarred as starred FROM Messages WHERE MessageID > 0 ORDER BY TimestampLong LIMIT "
                + this.chunkSize + " OFFSET " + currentOffset;
        Cursor sourceCursor = iphoneDb.rawQuery(query, null);
        int columnCount = sourceCursor.getColumnCount();
        // Reused for every row and filled again by putCursorValues for each row. targetData is
        // cleared per row so that media columns from one row cannot leak into the next.
        ArrayMap<String, Object> sourceMessage = new ArrayMap<>(columnCount);
        ArrayMap<String, Object> targetData = new ArrayMap<>();
        database.beginTransaction();
        while (sourceCursor.moveToNext()) {
            try {
                // cleaning target data
                targetData.clear();
                // iterating over all columns in the source db row
                putCursorValues(sourceCursor, sourceMessage);

                // copying standard unmodified values
                copyKeys(sourceMessage, targetData, copyKeys);

                // handling may change depending on media or not
                boolean hasMedia = true;

                // key_from_me equal to "1" marks messages sent by the phone's owner. That choice
                // picks the "5" or "0" status below and the status used by importAudio.
                boolean isFromMe = sourceMessage.get("key_from_me").toString().equals("1");
                String sourceKeyRemoteJid = sourceMessage.get("key_remote_jid").toString();
                if (sourceKeyRemoteJid != null) {
                    // Status posts are thrown as a plain Exception, so they count in both
                    // skippedMessages and skippedMessagesWithError rather than as skipped media.
                    if (sourceKeyRemoteJid.equals("status@broadcast")) {
                        // My Statuses is not supported
                        throw new Exception("Skipping key_remote_jid=" + sourceKeyRemoteJid);
                    }
                }

                // importing general message status
                targetData.put("status", (isFromMe ? "5" : "0"));
                // needs_push is "0" for every row written by this importer.
                targetData.put("needs_push", "0");

                // A null data column makes toString throw a NullPointerException. It is caught
                // here so text-less rows are stored with null data.
                try {
                    targetData.put("data", sourceMessage.get("data").toString());
                } catch (NullPointerException e) {
                    // fail safe for missing data
                    targetData.put("data", null);
                }
                // Holds TimestampLong times 1000 from the query. The cast expects putCursorValues
                // to deliver an integer column as a Long.
                Long parsedTimestamp = (Long) sourceMessage.get("parsedtimestamp");
                targetData.put("timestamp", parsedTimestamp);

                // Code "0" marks a plain text message. Its media columns are reset to the empty
                // values the target expects.
                if (sourceMessage.get("media_wa_type").toString().equals("0")) {
                    hasMedia = false;
                    targetData.put("media_name", null);
                    targetData.put("media_size", "0");
                    targetData.put("media_hash", null);
                    targetData.put("media_url", null);
                    targetData.put("media_mime_type", null);
                    targetData.put("media_wa_type", "0");
                    targetData.put("raw_data", null);
                } else {
                    if (!includeMedia) {
                        // With media excluded, every media message is dropped entirely and counted
                        // in skippedMediaUnsupported.
                        throw new SkippedMediaException();
                    } else {
                        // importing thumbnail and full media
                        MediaType mediaType = mediaTypesByWaType.get(Integer.parseInt(sourceMessage.get("media_wa_type").toString()));
                        importMedia(mediaType, sourceMessage, targetData, sourceMessage.get("media_wa_type").toString());
                    }
                }
                // The source carries one timestamp, so the sent, received and both receipt times
                // all reuse it.
                targetData.put("received_timestamp", parsedTimestamp);
                targetData.put("send_timestamp", parsedTimestamp);
                targetData.put("receipt_server_timestamp", parsedTimestamp);
                targetData.put("receipt_device_timestamp", parsedTimestamp);

                // Write row to android messages db
                insertMessage(targetData);

                // processedChats grows only for text rows. Media rows are counted by the per-type
                // counters inside their importers.
                if (!hasMedia) {
                    processedChats++;
                }
            } catch (ErrorMediaException e) {
                AppLog.warn("WazzapMigrator", "Media not imported: " + e.getMessage());
                skippedMediaError++;
            } catch (SkippedMediaException e) {
                skippedMediaUnsupported++;
            } catch (Exception e) {
                skippedMessages++;
                skippedMessagesWithError++;
                AppLog.warn("WazzapMigrator", "Message not imported: " + e.getMessage());
                e.printStackTrace();
            }
        }
        // Reached after every row has been tried; per-row failures never roll back the rows that
        // were inserted.
        database.setTransactionSuccessful();
        database.endTransaction();
        sourceCursor.close();
    }

    /**
     * Copies the video into videoFolder under its source name. raw_data is the blank thumbnail,
     * and the MIME type comes from the source file. Both video codes, 3 and 10, arrive here.
     */
    private void importVideo(ArrayMap<String, Object> sourceMessage, ArrayMap<String, Object> targetData)
            throws ErrorMediaException, SkippedMediaException {
        if (sourceMessage.get("LocalFileUri") == null || TextUtils.isEmpty(sourceMessage.get("LocalFileUri").toString())) {
            AppLog.debug("WazzapMigrator", "Image import: empty local path");
            throw new SkippedMediaException();
        }
        File sourceVideo = resolveMediaFile(sourceMessage.get("LocalFileUri").toString());
        File emptyFile = getBlankThumbnail();
        File copyFile = new File(videoFolder + File.separator + sourceVideo.getName());

        // preparing copy
        prepareMediaCopy(sourceVideo, copyFile);

        // checking that the file exists
        checkLocalFileExists(emptyFile);

        try {
            AppLog.info("WazzapMigrator", "Importing video " + sourceVideo.getName());
            targetData.put("media_name", sourceVideo.getName());
            targetData.put("media_size", sourceVideo.length());
            if (sourceMessage.get("media_url") != null) {
                targetData.put("media_url", sourceMessage.get("media_url").toString());
            }
            targetData.put("media_mime_type", getMimeType(sourceVideo));
            targetData.put("media_duration", sourceMessage.get("media_duration"));
            targetData.put("raw_data", FileCopier.readBytes(emptyFile));
            copyFileIfMissing(sourceVideo, copyFile);
            targetData.put("thumb_image", FileCopier.serializeMediaData(copyFile));
            targetData.put("media_hash", Base64.encodeToString(sha256Of(copyFile), Base64.DEFAULT));
            importedMedia++;
            importedVideos++;
        } catch (Exception e) {
            throw new ErrorMediaException(e);
        }
    }

    /**
     * Keys missing from sourceMessage are written as null, so each listed column is always present
     * in targetData.
     */
    private static void copyKeys(ArrayMap<String, Object> sourceMessage, ArrayMap<String, Object> targetData, List<String> copyKeys) {
        for (String key : copyKeys) targetData.put(key, sourceMessage.get(key));
    }

    /**
     * Runs only when an Android archive was loaded. It copies messages2 back into messages,
     * refreshes chat metadata, adds the messages2 row count to convertedMessages, and drops
     * messages2.
     */
    private void restorePreexistingMessages() {
        ItemState item = new ItemState(context.getString(R.string.restoring_preexisting_android), false);
        progressListener.onItemUpdated(item);
        AppLog.info("WazzapMigrator", "Moving back previous Android DB messages");
        database.beginTransaction();
        // Copies every messages2 row (their _ids restart at 1) back into messages, except those
        // whose key_id appears among rows that match an imported message on key_remote_jid,
        // key_from_me and key_id. The outer filter compares key_id alone, so an imported row takes
        // precedence over its pre-existing counterpart.
        executeSql("INSERT INTO messages " + "(key_remote_jid, key_from_me, key_id, status, needs_push, data, timestamp, media_url, media_mime_type, media_wa_type, media_size, media_name, media_hash, latitude, longitude, thumb_image, remote_resource, received_timestamp, send_timestamp, receipt_server_timestamp, receipt_device_timestamp, raw_data, recipient_count)" + " SELECT key_remote_jid, key_from_me, key_id, status, needs_push, data, timestamp, media_url, media_mime_type, media_wa_type, media_size, media_name, media_hash, latitude, longitude, thumb_image, remote_resource, received_timestamp, send_timestamp, receipt_server_timestamp, receipt_device_timestamp, raw_data, recipient_count FROM messages2 "
                + "WHERE _id > " + String.valueOf(0) + " " + "AND key_id NOT IN (" + "SELECT m2.key_id FROM messages m1 INNER JOIN messages2 m2 ON (m1.key_remote_jid=m2.key_remote_jid AND m1.key_from_me=m2.key_from_me AND m1.key_id=m2.key_id)" + ")");
        database.setTransactionSuccessful();
        database.endTransaction();
        // finish
        updateChatMetadata();
        // The count has to run before the DROP below. It counts every messages2 row with _id above
        // 0, including any the key_id filter left out of the copy.
        int preexistingMessages = countPreexistingMessages();
        convertedMessages += countPreexistingMessages();
        executeSql("DROP TABLE messages2");
        AppLog.info("WazzapMigrator", String.format("Restored %d pre-existing Android msgs", preexistingMessages));
        progressListener.onItemCompleted(item);
    }

    /**
     * Turns a stored LocalFileUri into a path under iPhoneMediaFolder. Only the text after the
     * first marker is kept, and each backslash becomes File.separator. For example,
     * "file:/a/transfers/ab/x.jpg" becomes iPhoneMediaFolder/ab/x.jpg. If the marker does not
     * split the path into at least two parts, an ErrorMediaException is thrown.
     */
    private File resolveMediaFile(String rawItemPath) throws ErrorMediaException {
        AppLog.info("WazzapMigrator", rawItemPath);
        String partialResult = rawItemPath.replace("file:", "");
        String basePath;
        if (partialResult.contains("/transfers/")) {
            String[] fileParts = partialResult.split("/transfers/");
            if (fileParts.length < 2) {
                throw new ErrorMediaException("Unparseable media: " + rawItemPath);
            }
            basePath = fileParts[1];
            return new File(iPhoneMediaFolder + File.separator + basePath.replaceAll("\\\\", File.separator));
        } else if (partialResult.contains("Camera Roll")) {
            // contains() only looks for "Camera Roll", but the split needs backslashes around it.
            // A path such as "/Camera Roll/x.jpg" therefore yields one part and is rejected.
            String[] fileParts = partialResult.split("\\\\Camera Roll\\\\");
            if (fileParts.length < 2) {
                throw new ErrorMediaException("Unparseable media: " + rawItemPath);
            }
            basePath = fileParts[1];
            return new File(iPhoneMediaFolder + File.separator + basePath.replaceAll("\\\\", File.separator));
        } else if (partialResult.contains("Saved Pictures")) {
            String[] fileParts = partialResult.split("\\\\Saved Pictures\\\\");
            if (fileParts.length < 2) {
                throw new ErrorMediaException("Unparseable media: " + rawItemPath);
            }
            basePath = fileParts[1];
            return new File(iPhoneMediaFolder + File.separator + basePath.replaceAll("\\\\", File.separator));
        } else {
            String[] fileParts = partialResult.split("\\\\WhatsApp\\\\");
            if (fileParts.length < 2) {
                throw new ErrorMediaException("Unparseable media: " + rawItemPath);
            }
            basePath = fileParts[1];
        }
        return new File(iPhoneMediaFolder + File.separator + basePath.replaceAll("\\\\", File.separator));
    }

    private void openIphoneArchive(File iPhoneArchive) throws ChatStorageEncyptedException, IOException {
        ItemState item = new ItemState(context.getString(R.string.backup_iphone_archive), false);
        progressListener.onItemUpdated(item);
        final File backupFile = new File(backupFolder + File.separator + iPhoneArchive.getName());
        // Compares canonical paths without regard to letter case. When the archive already sits at
        // the backup location, the copy and delete steps are skipped.
        if (!backupFile.getCanonicalPath().toLowerCase().equals(iPhoneArchive.getCanonicalPath().toLowerCase())) {
            AppLog.info("WazzapMigrator", iPhoneArchive.getCanonicalPath() + " is different from " + backupFile.getCanonicalPath() + ". Copying to " + backupFolder.getAbsolutePath());
            if (backupFile.exists()) {
                AppLog.debug("WazzapMigrator", "Deleting pre-existing WP archive backup at " + backupFile.getAbsolutePath());
                backupFile.delete();
            }
            copyFile(iPhoneArchive, backupFile);
        } else {
            AppLog.debug("WazzapMigrator", iPhoneArchive.getAbsolutePath() + " already placed in " + backupFolder.getAbsolutePath());
        }
        progressListener.onItemCompleted(item);
        progressListener.onItemUpdated(new ItemState(context.getString(R.string.connecting_iphone_archive)));
        try {
            // With CREATE_IF_NECESSARY, a file that is not a readable database can still open. The
            // following count then fails, and any failure in this block is reported as
            // ChatStorageEncyptedException with the cause's message appended.
            iphoneDb = SQLiteDatabase.openDatabase(backupFile.getAbsolutePath(), null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            AppLog.info("WazzapMigrator", "Opened DB connection to " + backupFile.getAbsolutePath());
            int totalIphoneMessages = countIphoneMessages();
            progressListener.onItemUpdated(new ItemState(String.format(context.getString(R.string.detected_iphone_msgs), totalIphoneMessages)));
            reportEntries.add(new ItemState(context.getString(R.string.iphone_messages), Integer.toString(totalIphoneMessages)));
        } catch (Exception e) {
            throw new ChatStorageEncyptedException(context.getString(R.string.iphone_archive_encrypted) + "\n" + e.getMessage());
        }
        // Enabled before the drops below and left on for the rest of the connection's life.
        iphoneDb.execSQL("PRAGMA writable_schema = ON");
        // The shadow tables are dropped first and the base MessagesFts table last, as the empty
        // suffix. Each failure is logged and ignored, so a missing table does not stop the import.
        for (String suffix : new String[]{"_docsize", "_segdir", "_segments", "_stat", ""}) {
            try {
                iphoneDb.execSQL("DROP TABLE MessagesFts" + suffix);
                AppLog.info("WazzapMigrator", "Dropped MessagesFts" + suffix);
            } catch (Exception e) {
                AppLog.warn("WazzapMigrator", "Error dropping table MessagesFts" + suffix + " - " + e.getMessage());
            }
        }
    }

    /**
     * Checks and opens the iPhone chat archive, creates the target database and imports the group chats.
     */

    @Override
    public void readSource(File file) throws Exception {
        // Every check runs before any folder, copy or database is created, so a rejected file
        // leaves nothing behind.
        checkNotFromCloud(file);
        if (!file.exists()) {
            throw new Exception(String.format(context.getString(R.string.iphone_archive_doesnt_exist), file.getAbsolutePath()));
        }
        if (file.length() == 0) {
            throw new Exception(String.format(context.getString(R.string.iphone_archive_empty), file.getAbsolutePath()));
        }
        createSupportFolders();
        openIphoneArchive(file);
        // The target database is created only after the archive has opened, and importGroupChats
        // then writes into it.
        createTargetDatabase();
        // import group chats
        importGroupChats();
        setMetadataSkipped(true);
    }

    /**
     * Validates both archives, then loads the Android one through importAndroidArchive instead of
     * creating a fresh target. No group chat rows are added in this mode.
     */
    @Override
    public void readSourceWithTarget(File iphoneFile, File androidFile) throws Exception {
        checkNotFromCloud(iphoneFile);
        if (!iphoneFile.exists()) {
            throw new Exception(String.format(context.getString(R.string.iphone_archive_doesnt_exist), iphoneFile.getAbsolutePath()));
        }
        if (!androidFile.exists()) {
            throw new Exception(String.format(context.getString(R.string.android_archive_doesnt_exist), androidFile.getAbsolutePath()));
        }
        if (iphoneFile.length() == 0) {
            throw new Exception(String.format(context.getString(R.string.iphone_archive_empty), iphoneFile.getAbsolutePath()));
        }
        if (androidFile.length() == 0) {
            throw new Exception(String.format(context.getString(R.string.android_archive_empty), androidFile.getAbsolutePath()));
        }
        createSupportFolders();
        openIphoneArchive(iphoneFile);
        importAndroidArchive(androidFile);
        // Target mode runs restorePreexistingMessages afterwards.
        setMetadataSkipped(false);
    }

    /**
     * Needs readSource or readSourceWithTarget to have run first; otherwise the null connection
     * check throws. Any Throwable, checked ones included, is rethrown unchanged through
     * sneakyThrow.
     */
    @Override
    public void startMigration() {
        try {
            checkFreeSpace();
            if (iphoneDb == null || database == null) {
                throw new Exception(context.getString(R.string.missing_connection_chatstorage));
            }
            int iphoneMessages = countIphoneMessages();
            AppLog.info("WazzapMigrator", String.format("Detected %d WP messages", iphoneMessages));
            int numberOfChunks = 1;
            // The chunk count comes from every Messages row, matching the MessageID > 0 filter
            // that importMessagesChunk uses.
            if (iphoneMessages > chunkSize) {
                AppLog.info("WazzapMigrator", String.format("Splitting messages in chunks of size %d", chunkSize));
                // Example: 2500 messages with chunkSize 1000 gives ceil(2.5) = 3 chunks at
                // offsets 0, 1000 and 2000. At or below chunkSize a single chunk is used.
                numberOfChunks = (int) Math.ceil((double) iphoneMessages / chunkSize);
                progressListener.onItemUpdated(new ItemState(String.format(context.getString(R.string.splitting_messages), numberOfChunks), true));
            }
            AppLog.debug("WazzapMigrator", "Splitting in " + numberOfChunks + " chunks");
            ItemState importState = new ItemState(context.getString(R.string.converting_messages), false);
            // The progress item reuses its fields. attempts holds the total number of chunks and
            // errors holds the 1-based number of the chunk now running.
            importState.setAttempts(numberOfChunks);
            progressListener.onItemUpdated(importState);
            for (int chunkNumber = 0; chunkNumber < numberOfChunks; chunkNumber++) {
                int processedChunk = chunkNumber + 1;
                AppLog.info("WazzapMigrator", "Chunk " + processedChunk);
                // Offsets advance in steps of chunkSize, for example 0, 1000 and 2000 for three
                // chunks of 1000.
                int currentOffset = chunkSize * chunkNumber;
                importState.setErrors(processedChunk);
                progressListener.onItemUpdated(importState);
                long startTime = System.currentTimeMillis();
                importMessagesChunk(currentOffset);
                logChunkProgress(chunkNumber, currentOffset, startTime, iphoneMessages, numberOfChunks);
            }
            progressListener.onItemCompleted(importState);
            // Fresh-target runs only refresh chat metadata. Runs with an Android archive also
            // restore its earlier rows, which itself ends by calling updateChatMetadata.
            if (isMetadataSkipped()) {
                updateChatMetadata();
            } else {
                restorePreexistingMessages();
            }

            // Closes the source connection but leaves the field set. The target database stays
            // open until cleanUp.
            iphoneDb.close();
            reportResults();

        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Closes whichever connections are still open and nulls them. A second call finds null fields
     * and does nothing.
     */
    @Override
    public void cleanUp() {
        if (iphoneDb != null && iphoneDb.isOpen()) {
            iphoneDb.close();
            iphoneDb = null;
        }
        if (database != null && database.isOpen()) {
            database.close();
            database = null;
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
