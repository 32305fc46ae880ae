/*
 * Builds an Android chat message store, an SQLite database, from a source backup; subclasses
 * supply readSource, startMigration and cleanUp, and this base holds the shared folders, database
 * handle, counters and helpers. Either importAndroidArchive or createTargetDatabase must open
 * database before countMessages, executeSql, insertMessage or updateChatMetadata can run.
 * importAndroidArchive backs up an existing archive and moves its messages into messages2, while
 * createTargetDatabase starts from a bundled schema file. Rows are copied with putCursorValues and
 * insertMessage, updateChatMetadata rebuilds chat_list, and reportResults counts, closes,
 * integrity-checks and encrypts the file. Media helpers test source files with an '@'-to-'_'
 * fallback path, pick MIME types and place .nomedia markers.
 */
package com.selbetix.lib.whatsappmigrator.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.collection.ArrayMap;

import com.ipaulpro.afilechooser.utils.FileUtils;
import com.selbetix.lib.whatsappmigrator.MainActivity;
import com.selbetix.lib.whatsappmigrator.exceptions.ErrorMediaException;
import com.selbetix.lib.whatsappmigrator.exceptions.SkippedMediaException;
import com.selbetix.lib.whatsappmigrator.model.ByteData;
import com.selbetix.lib.whatsappmigrator.model.ItemState;
import com.selbetix.whatsappmigrator.R;
import com.whatsapp.MediaData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

// @formatter:off
@SuppressLint("UseSparseArrays")
public abstract class ChatMigrator {
  /**
   * Maps the numeric media type codes read from source rows to MediaType. It is static, so every
   * instance shares it, and the static block fills it once. A code absent from the map, such as 6,
   * makes get return null, so callers must handle that case.
   */
  protected static Map<Integer, MediaType> mediaTypeByCode = new ArrayMap<>();

  static {
    mediaTypeByCode.put(1, MediaType.IMAGE);
    mediaTypeByCode.put(2, MediaType.AUDIO);
    mediaTypeByCode.put(3, MediaType.VIDEO);
    mediaTypeByCode.put(4, MediaType.CONTACT);
    mediaTypeByCode.put(5, MediaType.GPS);
    mediaTypeByCode.put(9, MediaType.DOCUMENT);
    mediaTypeByCode.put(13, MediaType.GIF);
    // Code 0 maps to LINK, so a lookup on 0 returns a value rather than null.
    mediaTypeByCode.put(0, MediaType.LINK);
  }

  /**
   * The configuration fields below are fixed at construction; createSupportFolders creates the
   * backup, converted and per-type media folders from them.
   */
  protected final Context context;
  protected final MainActivity.ImportSettings progressListener;
  protected final String encryptionKey;
  protected final File backupFolder;
  protected final File convertedFolder;
  /**
   * Only logChunkProgress reads this, and it assumes every chunk held exactly this many messages.
   */
  protected final int chunkSize;
  protected final File iPhoneMediaFolder;
  protected final File androidImageFolder;
  protected final File videoFolder;
  protected final File audioFolder;
  protected final File documentsFolder;
  protected final File gifFolder;
  /**
   * There is one cache per migrator. After the first cursor passes through putCursorValues, later
   * cursors are read with that cursor's column count and names, so every cursor fed to it must
   * share the same column layout.
   */
  protected final ColumnCache columnCache = new ColumnCache();
  /**
   * Points at different files over time: the chosen Android archive, then its working copy in
   * convertedFolder after importAndroidArchive, or backupFolder/msgstore.db after
   * createTargetDatabase. Integrity checking, encryption and deleteDatabaseFile all act on
   * whichever file is current.
   */
  protected File databaseFile;
  /**
   * Stays null until importAndroidArchive or createTargetDatabase opens it; reportResults closes
   * it.
   */
  protected SQLiteDatabase database = null;
  protected int processedChats = 0;
  /**
   * insertMessage raises this counter and skippedMessagesWithError, and subclasses raise the rest;
   * reportResults reads them all once for the report rows and MigrationStats.
   */
  protected int convertedMessages = 0;
  protected int skippedMessages = 0;
  protected int skippedMessagesWithError = 0;
  protected int importedMedia = 0;
  protected int importedGps = 0;
  protected int importedLinks = 0;
  protected int importedContacts = 0;
  protected int importedImages = 0;
  protected int importedVideos = 0;
  protected int importedGifs = 0;
  protected int importedAudios = 0;
  protected int importedDocuments = 0;
  protected int skippedMediaError = 0;
  protected int skippedMediaUnsupported = 0;
  /**
   * Collects label/value rows for the final report: the pre-existing message count from
   * importAndroidArchive, then the totals that reportResults appends.
   */
  protected List<ItemState> reportEntries = new ArrayList<>();
  protected boolean includeMedia = false;
  /**
   * reportResults replaces this with a fresh instance filled from the counters; until then
   * getMigrationStats returns an empty one.
   */
  protected MigrationStats migrationStats = new MigrationStats();
  /**
   * When true, updateChatMetadata leaves existing chat_list rows untouched and only inserts chats
   * that are missing.
   */
  private boolean metadataSkipped = false;

  public ChatMigrator(Context ctx, MainActivity.ImportSettings listener,
      String crypt5Key, int chunkSize, File backupDir, File converted, File mediaDir,
      File androidImagesDir, File videoDir, File audioDir, File documentDir, File gifDir,
      boolean includeMediaFlag) {
    context = ctx;
    progressListener = listener;
    encryptionKey = crypt5Key;
    backupFolder = backupDir;
    convertedFolder = converted;
    this.chunkSize = chunkSize;
    iPhoneMediaFolder = mediaDir;
    androidImageFolder = androidImagesDir;
    videoFolder = videoDir;
    audioFolder = audioDir;
    documentsFolder = documentDir;
    gifFolder = gifDir;
    includeMedia = includeMediaFlag;
    // A missing folder only causes a log line; includeMedia keeps the passed flag. An existing
    // media folder gets a .nomedia marker through createNoMediaFile.
    if (mediaDir == null || !mediaDir.exists()) {
      AppLog.warn("WazzapMigrator", "iPhone media folder does not exist. Disabling media import");
    } else {
      createNoMediaFile(mediaDir);
    }

    if ((androidImagesDir == null) || !androidImagesDir.exists()) {
      AppLog.warn("WazzapMigrator",
          "Android WhatsApp image folder does not exist. Disabling media import");
    }
  }

  /**
   * Streams the file through SHA-256 in 1 KB reads and returns the 32-byte digest. Any failure,
   * including a missing or unreadable file, yields an empty array instead of an exception, so a
   * zero-length result means no hash could be computed.
   */
  public static byte[] sha256Of(File file) {
    try (InputStream fin = new FileInputStream(file)) {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      byte[] buffer = new byte[1024];
      int numRead = -1;
      while ((numRead = fin.read(buffer)) != -1) {
        md.update(buffer, 0, numRead);
      }
      return md.digest();
    } catch (Exception ignored) {
      return new byte[0];
    }
  }

  /**
   * Opens databaseFile read-only in a separate connection and runs SQLite's integrity check;
   * reportResults closes the main connection before reaching this through checkIntegrity. An open
   * failure is logged and reported as false, which checkIntegrity turns into a corruption error.
   */
  private boolean isDatabaseIntact() {
    try {
      SQLiteDatabase sqLiteDatabase =
          SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null,
              SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
      boolean isOk = sqLiteDatabase.isDatabaseIntegrityOk();
      sqLiteDatabase.close();
      return isOk;
    } catch (Exception exc) {
      AppLog.error("WazzapMigrator", "Error checking database integrity: " + exc.getMessage());
    }

    return false;
  }

  /**
   * Copies a bundled asset byte for byte to dest, creating or overwriting it. Both streams close
   * even if the copy throws, and the IOException reaches the caller.
   */
  private void copyAssetToFile(String srcUri, File dest) throws IOException {
    try (InputStream inputStream = context.getAssets().open(srcUri);
         OutputStream outputStream = new FileOutputStream(dest)) {
      copyStream(inputStream, outputStream);
    }
  }

  /**
   * Copies until read reports end of stream. It neither flushes nor closes either stream, so the
   * caller owns both.
   */
  public static void copyStream(InputStream inputStream, OutputStream outputStream)
      throws IOException {
    byte[] buffer = new byte[1024];
    int length;
    while ((length = inputStream.read(buffer)) != -1) {
      outputStream.write(buffer, 0, length);
    }
  }

  /**
   * Returns the mkdirs result, which is false when the folder already existed as well as on
   * failure, so callers pair it with isDirectory. A null target returns false without touching the
   * disk. The scan request is best effort: its exceptions are logged and never change the result.
   */
  public static boolean ensureFolderExists(Context context, File target) {
    if (target == null) {
      return false;
    }
    boolean res = target.mkdirs();
    try {
      MediaScannerConnection.scanFile(context, new String[] { target.getAbsolutePath() }, null,
          null);
    } catch (Exception exc) {
      AppLog.error("WazzapMigrator",
          "Unable to apply MTP workaround for folder " + target.getAbsolutePath() + ": "
              + exc.getMessage());
    }

    return res;
  }

  /* Hides the folder's content from the media scanner */
  public static void createNoMediaFile(File dir) {
    try {
      // Any failed precondition is thrown only to reach the catch block, so the method never
      // throws and problems appear only in the log. An existing .nomedia file is left as it is.
      if (!dir.exists() || !dir.isDirectory() || !dir.canWrite()) {
        throw new Exception("Unable to write to " + dir.getAbsolutePath());
      }

      File nomedia = new File(dir + File.separator + ".nomedia");
      if (!nomedia.exists()) {
        AppLog.info("WazzapMigrator", "Creating .nomedia file inside " + dir.getAbsolutePath());
        nomedia.createNewFile();
      }
    } catch (Exception ex) {
      AppLog.error("WazzapMigrator",
          "Unable to create .nomedia inside " + dir.getAbsolutePath() + ": " + ex.getMessage());
    }
  }

  /**
   * Gives the folder holding a copied file a .nomedia marker; a file with no parent is ignored.
   */
  private static void createNoMediaInParent(File file) {
    File parent = file.getParentFile();
    if (parent != null) {
      createNoMediaFile(parent);
    }
  }

  /**
   * Removes the marker only when it is a regular, writable file. Anything else, such as a
   * directory named .nomedia, is left in place without an error.
   */
  public static void deleteNoMediaFile(File dir) {
    try {
      File nomedia = new File(dir, ".nomedia");
      if (nomedia.exists() && nomedia.isFile() && nomedia.canWrite()) {
        AppLog.info("WazzapMigrator", "Deleting .nomedia " + nomedia.getAbsolutePath());
        nomedia.delete();
      }
    } catch (Exception ex) {
      AppLog.error("WazzapMigrator",
          "Unable to delete .nomedia inside " + dir.getAbsolutePath() + ": " + ex.getMessage());
    }
  }

  /**
   * Deletes any previous target first, so no stale encrypted archive is left beside the new one.
   * An empty source is rejected before encryption. InvalidKeyException is rewrapped as
   * GeneralSecurityException with extra context, and other exceptions pass through. The progress
   * item is completed only on success.
   */
  private void encryptDatabase(File source, File target)
      throws IOException, GeneralSecurityException {
    try {
      if (target.exists()) {
        AppLog.warn("WazzapMigrator",
            "Deleting previously encrypted Android archive @ " + target.getAbsolutePath());
        target.delete();
      }

      ItemState ai = new ItemState(context.getString(R.string.encrypting_whatsapp_database), false);
      progressListener.onItemUpdated(ai);

      if (source.length() == 0) {
        throw new IOException(context.getString(R.string.target_db_empty));
      }

      AccountUtils.encryptFile(source, target, encryptionKey);

      progressListener.onItemCompleted(ai);

      AppLog.info("WazzapMigrator", "Encrypted correctly to " + target.getAbsolutePath());
    } catch (InvalidKeyException ex) {
      ex.printStackTrace();
      throw new GeneralSecurityException(
          ex.getMessage() + "\nUnable to crypt5 encrypt " + "msgstore.db");
    }
  }

  /**
   * Turns each pair of hex digits into one byte; for example "0aff" gives {0x0a, (byte) 0xff},
   * because write keeps the low 8 bits of the parsed int. The input must have even length and
   * contain only hex digits, or substring or parseInt throws.
   */
  private byte[] hexToBytes(String hexString) {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    for (int i = 0; i < hexString.length(); i += 2) {
      String str = hexString.substring(i, i + 2);
      output.write(Integer.parseInt(str, 16));
    }

    return output.toByteArray();
  }

  public MigrationStats getMigrationStats() {
    return migrationStats;
  }

  /**
   * Takes the lower-cased extension without its dot, so "Clip.OPUS" gives "opus", and asks the
   * platform MimeTypeMap first. The aac and opus fallbacks apply only when the platform returns
   * null. CAF and every other unknown extension throw SkippedMediaException instead of returning a
   * guess.
   */
  protected String getMimeType(File file) throws SkippedMediaException {
    MimeTypeMap mime = MimeTypeMap.getSingleton();
    String filename = FileUtils.getExtension(file.getName().toLowerCase()).substring(1);
    String mimeType = mime.getMimeTypeFromExtension(filename);

    if (mimeType != null) {
      return mimeType;
    }

    if (filename.equalsIgnoreCase("caf")) {
      throw new SkippedMediaException("CAF audio format is not supported on Android");
    } else if (filename.equalsIgnoreCase("aac")) {
      return "audio/aac";
    } else if (filename.equalsIgnoreCase("opus")) {
      return "audio/ogg";
    }

    throw new SkippedMediaException(
        "Unhandled media format (" + filename + "): " + file.getName());
  }

  public File getDatabaseFile() {
    return databaseFile;
  }

  /**
   * Counts rows with _id above 1, the same filter importAndroidArchive uses when it moves rows
   * out, so rows with _id 0 or 1 are never counted. A query that returns no row becomes an
   * SQLException with a localized message.
   */
  protected int countMessages() {
    Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM messages WHERE _id > 1", null);
    if (!cursor.moveToFirst()) {
      throw new SQLException(context.getString(R.string.no_message_detected));
    }
    int c = cursor.getInt(0);
    cursor.close();
    return c;
  }

  protected boolean isMetadataSkipped() {
    return metadataSkipped;
  }

  /**
   * Clears values and refills it from the cursor's current row, keyed by column name: INTEGER as
   * Long, FLOAT as Float, STRING as String, BLOB as byte[] and NULL as null. The cursor must
   * already sit on a row. Column types the switch does not list are skipped, and the column names
   * come from columnCache.
   */
  protected void putCursorValues(Cursor cursor, ArrayMap<String, Object> values) {
    values.clear();
    int columnCount = columnCache.getColumnCount(cursor);
    for (int i = 0; i < columnCount; i++) {
      switch (cursor.getType(i)) {
        case Cursor.FIELD_TYPE_NULL:
          values.put(columnCache.getColumnName(cursor, i), null);
          break;
        case Cursor.FIELD_TYPE_FLOAT:
          values.put(columnCache.getColumnName(cursor, i), cursor.getFloat(i));
          break;
        case Cursor.FIELD_TYPE_INTEGER:
          values.put(columnCache.getColumnName(cursor, i), cursor.getLong(i));
          break;
        case Cursor.FIELD_TYPE_BLOB:
          values.put(columnCache.getColumnName(cursor, i), cursor.getBlob(i));
          break;
        case Cursor.FIELD_TYPE_STRING:
          values.put(columnCache.getColumnName(cursor, i), cursor.getString(i));
          break;
        default:
      }
    }
  }

  protected void updateChatMetadata() {
    database.beginTransaction();

    AppLog.info("WazzapMigrator", "Updating metadata");

    // When metadata is kept, existing chat_list rows are refreshed from messages: the last message
    // id, and for group jids the earliest timestamp and the data of the lowest-_id message as
    // subject. A chat with no messages gets NULL from these subqueries.
    if (!isMetadataSkipped()) {
      // Set last row reference
      executeSql(
          "UPDATE chat_list SET message_table_id=(SELECT MAX(messages._id) FROM "
              + "messages WHERE messages.key_remote_jid=chat_list.key_remote_jid)");

      // Set group chat creation date
      executeSql(
          "UPDATE chat_list SET creation=(SELECT MIN(timestamp) FROM messages WHERE"
              + " messages.key_remote_jid=chat_list.key_remote_jid) WHERE chat_list"
              + ".key_remote_jid" + " LIKE '%@g.us%'");

      // Set group chat title
      executeSql(
          "UPDATE chat_list SET subject=(SELECT data FROM messages WHERE messages"
              + ".key_remote_jid=chat_list.key_remote_jid ORDER BY _id LIMIT 1) WHERE chat_list.key_remote_jid"
              + " LIKE '%@g.us%'");
    }

    // Add group chats and broadcast lists to chat list
    executeSql("INSERT INTO chat_list (key_remote_jid, message_table_id,creation,sort_timestamp,"
        + "subject,last_read_message_table_id, last_read_receipt_sent_message_table_id, my_messages, "
        + "plaintext_disabled, last_message_table_id, unseen_message_count, unseen_missed_calls_count, "
        + "unseen_row_count) SELECT key_remote_jid,MAX(_id),MIN(timestamp),MAX(timestamp),(SELECT data "
        + "from messages m2 WHERE m2.key_remote_jid=messages.key_remote_jid ORDER BY _id LIMIT 1) as data"
        + ",MAX(_id),MAX(_id),-1,1,MAX(_id),0,0,0 FROM messages WHERE "
        + "(messages.key_remote_jid LIKE '%@g.us%' OR messages.key_remote_jid LIKE "
        + "'%@broadcast') AND key_remote_jid NOT IN (SELECT key_remote_jid FROM "
        + "chat_list GROUP BY key_remote_jid) AND key_remote_jid!=-1 GROUP BY key_remote_jid");

    // Add 1on1 chat to chat list
    executeSql("INSERT INTO chat_list (key_remote_jid, message_table_id,creation,sort_timestamp,"
        + "last_read_message_table_id, last_read_receipt_sent_message_table_id, my_messages,"
        + " plaintext_disabled, last_message_table_id, unseen_message_count, unseen_missed_calls_count,"
        + " unseen_row_count) SELECT key_remote_jid,MAX(_id),MIN(timestamp),MAX(timestamp),MAX(_id),MAX(_id),-1,1,"
        + "MAX(_id),0,0,0 FROM messages WHERE messages.key_remote_jid NOT LIKE '%@g.us%' AND key_remote_jid "
        + "NOT IN (SELECT key_remote_jid FROM chat_list GROUP BY key_remote_jid) AND key_remote_jid!=-1 "
        + "GROUP BY key_remote_jid");

    // Marks the updates and inserts as successful so endTransaction commits them together; without
    // this call endTransaction would roll them all back.
    database.setTransactionSuccessful();
    database.endTransaction();
  }

  /**
   * The order matters. The count needs the connection open, and the connection is then closed so
   * the integrity check's separate connection and the encryption both read the finished file. A
   * failed integrity check throws and stops everything after it. Encryption errors are only
   * logged, so the report is still produced.
   */
  protected void reportResults() {
    int totalMsgs = countMessages();

    // Close DB
    database.close();

    checkIntegrity();
    encryptTargetDatabase();

    AppLog.info("WazzapMigrator", "All messages have been migrated");

    // Print stats
    reportEntries.add(
        new ItemState(context.getString(R.string.total_msgs_now), Integer.toString(totalMsgs)));
    // Rows are appended in a fixed order after any rows added earlier, such as the Android message
    // count from importAndroidArchive.
    reportEntries.add(
        new ItemState(context.getString(R.string.converted_msgs), Integer.toString(convertedMessages)));
    reportEntries.add(new ItemState(context.getString(R.string.imported_images),
        Integer.toString(importedImages)));
    reportEntries.add(new ItemState(context.getString(R.string.imported_videos),
        Integer.toString(importedVideos)));
    reportEntries.add(
        new ItemState(context.getString(R.string.imported_gifs), Integer.toString(importedGifs)));
    reportEntries.add(new ItemState(context.getString(R.string.imported_audios),
        Integer.toString(importedAudios)));
    reportEntries.add(
        new ItemState(context.getString(R.string.imported_gps), Integer.toString(importedGps)));
    reportEntries.add(new ItemState(context.getString(R.string.imported_contacts),
        Integer.toString(importedContacts)));
    reportEntries.add(new ItemState(context.getString(R.string.imported_documents),
        Integer.toString(importedDocuments)));
    reportEntries.add(
        new ItemState(context.getString(R.string.imported_links), Integer.toString(importedLinks)));
    reportEntries.add(
        new ItemState(context.getString(R.string.imported_media), Integer.toString(importedMedia)));
    reportEntries.add(
        new ItemState(context.getString(R.string.skipped_msgs), Integer.toString(skippedMessages)));
    reportEntries.add(new ItemState(context.getString(R.string.skipped_media_unsupported),
        Integer.toString(skippedMediaUnsupported)));
    reportEntries.add(new ItemState(context.getString(R.string.skipped_msgs_error),
        Integer.toString(skippedMessagesWithError)));
    reportEntries.add(new ItemState(context.getString(R.string.skipped_media_error),
        Integer.toString(skippedMediaError)));

    // Save stats
    migrationStats = new MigrationStats();
    // migrationStats was just replaced, so an object obtained earlier from getMigrationStats does
    // not receive these values.
    migrationStats.setProcessedChats(processedChats);
    migrationStats.setTotalMessages(totalMsgs);
    migrationStats.setConvertedMessages(convertedMessages);
    migrationStats.setImportedImages(importedImages);
    migrationStats.setImportedVideos(importedVideos);
    migrationStats.setImportedGifs(importedGifs);
    migrationStats.setImportedAudios(importedAudios);
    migrationStats.setImportedGps(importedGps);
    migrationStats.setImportedContacts(importedContacts);
    migrationStats.setImportedDocuments(importedDocuments);
    migrationStats.setImportedLinks(importedLinks);
    migrationStats.setImportedMedia(importedMedia);
    migrationStats.setSkippedMessages(skippedMessages);
    migrationStats.setSkippedMediaUnsupported(skippedMediaUnsupported);
    migrationStats.setSkippedMessagesWithError(skippedMessagesWithError);
    migrationStats.setSkippedMediaError(skippedMediaError);

    // The log lines repeat the report values for diagnostics; they do not feed the report.
    AppLog.info("WazzapMigrator", "Total msgs now : " + Integer.toString(totalMsgs));
    AppLog.info("WazzapMigrator", "Converted msgs: " + Integer.toString(convertedMessages));
    AppLog.info("WazzapMigrator", "Imported images: " + Integer.toString(importedImages));
    AppLog.info("WazzapMigrator", "Imported videos: " + Integer.toString(importedVideos));
    AppLog.info("WazzapMigrator", "Imported GIF: " + Integer.toString(importedGifs));
    AppLog.info("WazzapMigrator", "Imported audio: " + Integer.toString(importedAudios));
    AppLog.info("WazzapMigrator", "Imported documents: " + Integer.toString(importedDocuments));
    AppLog.info("WazzapMigrator", "Imported links: " + Integer.toString(importedLinks));
    AppLog.info("WazzapMigrator", "Imported GPS: " + Integer.toString(importedGps));
    AppLog.info("WazzapMigrator", "Imported contacts: " + Integer.toString(importedContacts));
    AppLog.info("WazzapMigrator", "Media imported: " + Integer.toString(importedMedia));
    AppLog.info("WazzapMigrator", "Skipped msgs: " + Integer.toString(skippedMessages));
    AppLog.info("WazzapMigrator",
        "Skipped media (unsupported): " + Integer.toString(skippedMediaUnsupported));
    AppLog.info("WazzapMigrator",
        "Skipped msgs (error): " + Integer.toString(skippedMessagesWithError));
    AppLog.info("WazzapMigrator",
        "Skipped media (error): " + Integer.toString(skippedMediaError));
  }

  /**
   * Shows a progress item around the check. A failed check throws the localized corruption message
   * through sneakyThrow, so the checked Exception escapes even though the method declares none,
   * and the item is left uncompleted.
   */
  protected void checkIntegrity() {
    try {
      ItemState item = new ItemState(context.getString(R.string.checking_database_integrity), false);
      progressListener.onItemUpdated(item);

      if (!isDatabaseIntact()) {
        throw new Exception(context.getString(R.string.database_corrupted));
      }

      progressListener.onItemCompleted(item);
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * It only has an effect when set before updateChatMetadata runs.
   */
  public void setMetadataSkipped(boolean value) {
    metadataSkipped = value;
  }

  /* Caches the column count and column names of a cursor */
  public class ColumnCache {
    /**
     * Keyed by column index, filled lazily the first time each index is requested, and never
     * cleared.
     */
    private ArrayMap<Integer, String> columnNames = new ArrayMap<>();
    /**
     * Zero means the count has not been read yet; a cursor with zero columns would therefore be
     * asked again on every call.
     */
    private int columnCount = 0;

    public int getColumnCount(Cursor cursor) {
      if (this.columnCount == 0) {
        this.columnCount = cursor.getColumnCount();
      }

      return this.columnCount;
    }

    public String getColumnName(Cursor cursor, int index) {
      if (!columnNames.containsKey(index)) {
        columnNames.put(index, cursor.getColumnName(index));
      }

      return columnNames.get(index);
    }
  }

  public abstract void readSource(File source) throws Exception;

  public abstract void readSourceWithTarget(File source, File target) throws Exception;

  /**
   * Creates the folders in a fixed order and stops at the first failure with a localized message
   * naming the path. mkdirs returns false for a folder that already exists, so isDirectory
   * separates "already there" from "could not create". On KitKat and later, the backup and
   * converted folder errors add a note about the storage policy. The converted folder goes through
   * ensureFolderExists, which also asks the media scanner to index it.
   */
  protected void createSupportFolders() throws Exception {
    progressListener.onItemUpdated(new ItemState(context.getString(R.string.creating_support_folders)));

    // Backup folder
    try {
      AppLog.info("WazzapMigrator", "Creating " + backupFolder.getAbsolutePath());
      if (!backupFolder.mkdirs() && !backupFolder.isDirectory()) {
        throw new Exception();
      }
    } catch (Exception exc) {
      String err =
          String.format(context.getString(R.string.unable_create_backup_folder), backupFolder.getAbsolutePath());
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        err += ". " + context.getString(R.string.kitkat_policy);
      }

      throw new Exception(err);
    }

    // Converted folder
    try {
      AppLog.info("WazzapMigrator", "Creating " + convertedFolder.getAbsolutePath());
      if (!ensureFolderExists(context, convertedFolder) && !convertedFolder.isDirectory()) {
        throw new Exception();
      }
    } catch (Exception exc) {
      String err = String.format(context.getString(R.string.unable_create_converted_folder),
          convertedFolder.getAbsolutePath());
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        err += ". " + context.getString(R.string.kitkat_policy);
      }

      throw new Exception(err);
    }

    // Image folder
    try {
      AppLog.info("WazzapMigrator", "Creating " + androidImageFolder.getAbsolutePath());
      if (!androidImageFolder.mkdirs() && !androidImageFolder.isDirectory()) {
        throw new Exception();
      }
    } catch (Exception exc2) {
      throw new Exception(context.getString(R.string.unable_create_whatsapp_image_folder)
          + androidImageFolder.getAbsolutePath());
    }

    // Audio folder
    try {
      AppLog.info("WazzapMigrator", "Creating " + audioFolder.getAbsolutePath());
      if (!audioFolder.mkdirs() && !audioFolder.isDirectory()) {
        throw new Exception();
      }
    } catch (Exception exc2) {
      throw new Exception(context.getString(R.string.unable_create_whatsapp_audio_folder)
          + audioFolder.getAbsolutePath());
    }

    // Video folder
    try {
      AppLog.info("WazzapMigrator", "Creating " + videoFolder.getAbsolutePath());
      if (!videoFolder.mkdirs() && !videoFolder.isDirectory()) {
        throw new Exception();
      }
    } catch (Exception exc2) {
      throw new Exception(String.format(context.getString(R.string
          .unable_create_whatsapp_video_folder), videoFolder.getAbsolutePath()));
    }

    // Documents folder
    try {
      AppLog.info("WazzapMigrator", "Creating " + documentsFolder.getAbsolutePath());
      if (!documentsFolder.mkdirs() && !documentsFolder.isDirectory()) {
        throw new Exception();
      }
    } catch (Exception exc2) {
      throw new Exception(context.getString(R.string.unable_create_whatsapp_documents_folder)
          + documentsFolder.getAbsolutePath());
    }

    // GIF folder
    try {
      AppLog.info("WazzapMigrator", "Creating " + gifFolder.getAbsolutePath());
      if (!gifFolder.mkdirs() && !gifFolder.isDirectory()) {
        throw new Exception();
      }
    } catch (Exception exc2) {
      throw new Exception(context.getString(R.string.unable_create_whatsapp_gif_folder)
          + gifFolder.getAbsolutePath());
    }
  }

  /**
   * Any archive whose name contains ".crypt" is rejected at once with a localized error. Otherwise
   * the archive is backed up and copied to a working file that is opened and counted. Its existing
   * messages are then moved into messages2, which leaves messages holding only rows with _id 1 or
   * below.
   */
  protected void importAndroidArchive(File androidArchive) throws Exception {
    if (androidArchive.getName().contains(".crypt")) {
      throw new Exception(String.format(context.getString(R.string.whatsapp_crypted_archive_not_decryptable), androidArchive.getName()));
    } else {
      this.databaseFile = androidArchive;
    }
    // Back up the Android database
    ItemState item = new ItemState(context.getString(R.string.android_archive_backup), false);
    progressListener.onItemUpdated(item);
    // The backup keeps the archive's own name inside backupFolder and replaces an older backup of
    // the same name; the archive itself is only read.
    File androidArchiveFile = new File(this.backupFolder + File.separator + this.databaseFile.getName());
    if (androidArchiveFile.exists()) {
      AppLog.warn("WazzapMigrator", "Deleting pre-existing Android archive backup at " + androidArchiveFile.getAbsolutePath());
      androidArchiveFile.delete();
    }
    copyFile(this.databaseFile, androidArchiveFile);
    progressListener.onItemCompleted(item);
    // Decrypt the Android database if needed
    File tmpAndroidDatabase = new File(this.convertedFolder + File.separator + "msgstore.db");
    boolean isCrypted = this.databaseFile.getName().endsWith(".crypt") || this.databaseFile.getName().endsWith(".crypt5");
    if (!isCrypted) {
      AppLog.warn("WazzapMigrator", "Detected decrypted file");
      if (tmpAndroidDatabase.exists()) {
        tmpAndroidDatabase.delete();
      }
      FileCopier.copy(this.databaseFile, tmpAndroidDatabase);
      this.databaseFile = tmpAndroidDatabase;
    } else {
      AppLog.warn("WazzapMigrator", "Detected encrypted file, decrypting to " + tmpAndroidDatabase);
      decryptLegacyDatabase(this.databaseFile, tmpAndroidDatabase);
      // We default to use the decrypted file as source db
      this.databaseFile = tmpAndroidDatabase;
    }
    // Opened read-write because rows are moved and deleted below; an open failure is logged and
    // reported with the decryption-failed message.
    try {
      database = SQLiteDatabase.openDatabase(
          this.databaseFile.getAbsolutePath(),
          null,
          SQLiteDatabase.NO_LOCALIZED_COLLATORS
      );
      AppLog.info("WazzapMigrator", "Opened DB connection to " + databaseFile.getAbsolutePath());
    } catch (Exception error) {
      AppLog.error("WazzapMigrator", error.getMessage());
      throw new Exception(context.getString(R.string.decryption_crypt5_failed));
    }
    // A counting failure here is treated as a damaged archive, and the SQL message is appended to
    // the localized text.
    try {
      int previousMessageCount = countMessages();
      reportEntries.add(new ItemState(context.getString(R.string.android_msgs), Integer.toString(previousMessageCount)));
      AppLog.info("WazzapMigrator", "Detected " + previousMessageCount + " Android mgs");
      progressListener.onItemUpdated(new ItemState(String.format(context.getString(R.string.detected_android_msgs), previousMessageCount)));
    } catch (Exception error) {
      throw new Exception(context.getString(R.string.android_whatsapp_corrupted) + "\n" + error.getMessage());
    }
    // Create a temporary table to copy orphan messages (if present)
    try {
      // CREATE IF NOT EXISTS plus the DELETE below lets a rerun reuse a table left by an earlier
      // attempt.
      executeSql("CREATE TABLE IF NOT EXISTS messages2 (" +
          "_id" +
          " INTEGER PRIMARY KEY AUTOINCREMENT, " +
          "key_remote_jid" +
          " TEXT NOT NULL, " +
          "key_from_me" +
          " INTEGER, " +
          "key_id" +
          " TEXT NOT NULL, " +
          "status" +
          " INTEGER, " +
          "needs_push" +
          " INTEGER, " +
          "data" +
          " TEXT, " +
          "timestamp" +
          " INTEGER, " +
          "media_url" +
          " TEXT, " +
          "media_mime_type" +
          " TEXT, " +
          "media_wa_type" +
          " TEXT, " +
          "media_size" +
          " INTEGER, " +
          "media_name" +
          " TEXT, " +
          "latitude" +
          " REAL, " +
          "longitude" +
          " REAL, " +
          "thumb_image" +
          " TEXT, " +
          "remote_resource" +
          " TEXT, " +
          "received_timestamp" +
          " INTEGER, " +
          "send_timestamp" +
          " INTEGER, " +
          "receipt_server_timestamp" +
          " INTEGER, " +
          "receipt_device_timestamp" +
          " INTEGER, " +
          "raw_data" +
          " BLOB, " +
          "media_hash" +
          " TEXT, " +
          "recipient_count" +
          " INTEGER)");
    } catch (SQLException exception) {
      // The schema error is reported together with a hint that the message store seems corrupted.
      throw new Exception(exception.getMessage() + "\n" + context.getString(R.string.msgstore_seems_corrupted));
    }
    // Empty the table if it was already present
    executeSql("DELETE FROM messages2");
    /*
      Use messages2 table to store old messages, to avoid using _id field
      _id field values will be added by an autoincrementing primary key
    */
    ItemState progressItem = new ItemState(context.getString(R.string.preexisting_android_backup), false);
    // The progress item started here is completed only after the old rows have been deleted from
    // messages.
    progressListener.onItemUpdated(progressItem);
    try {
      // Copies every message except rows with _id 0 or 1, rows with status 4, and every row whose
      // key_id occurs more than once. If key_id "A" appears twice, neither copy moves, and both
      // are then deleted below. _id is left out, so messages2 assigns its own ids.
      executeSql("INSERT INTO messages2 (" +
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
          "FROM messages " +
          "WHERE _id > 1 AND status!=4 " +
          "AND key_id NOT IN " +
          "(SELECT key_id FROM messages GROUP BY key_id HAVING COUNT(*)>1)");
    } catch (SQLException exception) {
      // A unique-constraint failure on key_remote_jid, key_from_me and key_id, detected by its
      // message text, becomes a localized explanation; any other SQL error is rethrown unchanged.
      if (exception.getMessage().contains("columns key_remote_jid, key_from_me, key_id are not unique")) {
        throw new SQLException(context.getString(R.string.unable_restore_previously_existing_android));
      }
      throw exception;
    }
    // Runs only after the copy has succeeded, since a failed copy throws before any row is
    // deleted.
    executeSql("DELETE FROM messages WHERE _id > 1");
    progressListener.onItemCompleted(progressItem);
  }

  public abstract void startMigration();

  /**
   * Decides only from substrings of the absolute path whether the file came through a cloud
   * document provider rather than local storage, and rejects it if so.
   */
  protected void checkNotFromCloud(File zipFile) throws Exception {
    String path = zipFile.getAbsolutePath();

    if (path.contains("primary:") || path.contains("com.google.android.apps.docs")) {
      throw new Exception(context.getString(R.string.iphone_archive_directly_from_cloud));
    }
  }

  protected void checkLocalFileExists(File mediaFile) throws ErrorMediaException {
    if (mediaFile == null) {
      throw new ErrorMediaException("Null-value for checkLocalPathFileExistence");
    }

    File alternativeMediaFile = new File(mediaFile.getAbsolutePath().replace("@", "_"));

    if (!mediaFile.exists() && !alternativeMediaFile.exists()) {
      throw new ErrorMediaException("File import: " + mediaFile.getAbsolutePath() + " not found");
    }

    if (alternativeMediaFile.exists() &&
        !alternativeMediaFile.getAbsolutePath().equals(mediaFile.getAbsolutePath())) {
      AppLog.warn("WazzapMigrator",
          "Using " + alternativeMediaFile.getName() + " in place of " + mediaFile.getName());
    }
  }

  protected void prepareMediaCopy(File source, File target) throws ErrorMediaException {
    if (source == null || target == null) {
      throw new ErrorMediaException("Null-value for checkLocalPathFileExistence");
    }

    File alternative = new File(source.getAbsolutePath().replace("@", "_"));

    if (!source.exists() && !alternative.exists()) {
      throw new ErrorMediaException("File import: " + source.getAbsolutePath() + " not found");
    }

    if (alternative.exists()) {
      // Use the path with '@' replaced by '_' for the target too
      AppLog.warn("WazzapMigrator",
          "Using " + alternative.getAbsolutePath() + " in place of " + source.getAbsolutePath());

      target = new File(target.getAbsolutePath().replace("@", "_"));

      AppLog.warn("WazzapMigrator", "Using " + target.getName() + " as target");
    }

    if (target.exists()) {
      AppLog.warn("WazzapMigrator",
          "Deleting target file already copied over to " + target.getAbsolutePath());

      try {
        target.delete();
      } catch (Exception exc) {
        AppLog.error("WazzapMigrator", "Unable to delete " + target.getAbsolutePath());
      }
    }
  }

  /**
   * Compares the size of the whole media folder with the free space and, when space is short,
   * throws a localized message with both sizes formatted. The check is skipped when there is no
   * media folder. sneakyThrow lets the checked exception escape undeclared.
   */
  protected void checkFreeSpace() {
    try {
      if (iPhoneMediaFolder != null && iPhoneMediaFolder.exists()) {
        long totalSpaceNeeded = StorageUtils.getFolderSize(iPhoneMediaFolder);
        long freeSpace = StorageUtils.freeSpace();

        if (totalSpaceNeeded > freeSpace) {
          throw new Exception(String.format(context.getString(R.string.not_enough_free_space),
              ByteSizeFormatter.format(totalSpaceNeeded), ByteSizeFormatter.format(freeSpace)));
        }
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Deletes whatever databaseFile currently points at, which after importAndroidArchive is the
   * working copy and not the chosen archive.
   */
  public void deleteDatabaseFile() {
    if (databaseFile != null && databaseFile.exists()) {
      databaseFile.delete();
    }
  }

  public abstract void cleanUp();

  /**
   * currentChunk is zero-based, so the log shows currentChunk + 1. Elapsed seconds and the rate
   * fall back to 1 when they are zero, to avoid dividing by zero. Any exception while computing or
   * formatting only logs a warning, so progress logging never stops the migration.
   */
  protected void logChunkProgress(int currentChunk, long processedBefore,
      long overallStartTime, long totalMsgs, int totalChunks) {
    // Compute and print some statistics
    long currentStartTime = System.currentTimeMillis();

    try {
      // Each chunk is taken to hold chunkSize messages. For example, with processedBefore 2000,
      // chunkSize 1000, 50 s elapsed and totalMsgs 10000, the rate is 20 msg/s and 7000 remain,
      // which gives about 350 s left.
      long nowProcessed = processedBefore + chunkSize;
      long secs = (currentStartTime - overallStartTime) / 1000;
      long msgPerSec = chunkSize / ((secs > 0) ? secs : 1);
      long remaining = (totalMsgs - nowProcessed);
      long secsLeft = (remaining / ((msgPerSec > 0) ? msgPerSec : 1));
      Calendar cal = Calendar.getInstance();
      cal.add(Calendar.SECOND, (int) secsLeft);
      String estimatedFinish = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(cal.getTime());

      AppLog.info("WazzapMigrator", String.format(
          "Running time chunk %d/%d [%.2f%%]: %ds (%d msg/s, remaining %d to %s)",
          (currentChunk + 1), totalChunks, ((float) nowProcessed / totalMsgs) * 100, secs,
          msgPerSec, remaining, estimatedFinish));
    } catch (Exception e) {
      AppLog.warn("WazzapMigrator", "Unable to compute statistics - " + e.getMessage());
    }
  }

  /**
   * Copies with a 1 KB buffer, creating or truncating dst, and closes both streams even on
   * failure.
   */
  protected void copyFile(File src, File dst) throws IOException {
    AppLog.info("WazzapMigrator", "Copying " + src.getAbsolutePath() + " to " + dst.getAbsolutePath());
    try (InputStream in = new FileInputStream(src);
         OutputStream out = new FileOutputStream(dst)) {
      // Transfer bytes from in to out
      byte[] buf = new byte[1024];
      int len;
      while ((len = in.read(buf)) > 0) {
        out.write(buf, 0, len);
      }
    }
  }

  /**
   * An existing destination is kept as it is, and that case also skips the .nomedia step. After a
   * copy, a destination that is still missing raises a localized error naming both paths;
   * otherwise the folder holding it gets a .nomedia marker.
   */
  protected void copyFileIfMissing(File source, File destination) throws Exception {
    if (destination.exists()) {
      return;
    }

    FileCopier.copy(source, destination);

    if (!destination.exists()) {
      throw new Exception(String.format(context.getString(R.string.cant_be_copied),
          source.getAbsolutePath(), destination.getAbsolutePath()));
    }

    createNoMediaInParent(destination);
  }

  /**
   * Points databaseFile at backupFolder/msgstore.db, replaces any existing file with the bundled
   * schema asset, and opens it read-write. The progress item completes before the file work
   * starts. Any failure is logged and reported as a generic creation error.
   */
  protected void createTargetDatabase() throws Exception {
    AppLog.info("WazzapMigrator", "Creating target Android archive");
    ItemState ai = new ItemState(context.getString(R.string.creating_target_android_archive), false);
    progressListener.onItemUpdated(ai);
    databaseFile = new File(backupFolder + File.separator + "msgstore.db");
    progressListener.onItemCompleted(ai);

    // Create and open database ready for use
    try {
      // Delete pre-existing msgstore.db
      if (databaseFile.exists()) {
        AppLog.warn("WazzapMigrator",
            "Deleting pre-existing msgstore.db " + databaseFile.getAbsolutePath());
        databaseFile.delete();
      }

      // Copy schema db to create msgstore.db
      copyAssetToFile("msgstore.jpg", databaseFile);

      // Open DB connection
      database = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null,
          SQLiteDatabase.NO_LOCALIZED_COLLATORS);
      AppLog.info("WazzapMigrator", "Opened DB connection to " + databaseFile.getAbsolutePath());
    } catch (Exception exc) {
      AppLog.error("WazzapMigrator", exc.getMessage());
      throw new Exception(context.getString(R.string.android_archive_creation_failed));
    }
  }

  /**
   * Builds the column list and the bound values from the same keySet iteration, so column order
   * and binding order always match. For example {key_id: "x", timestamp: 5L} gives "INSERT INTO
   * messages (key_id,timestamp) VALUES (?,?)". Null and empty strings bind as NULL, Long as
   * integer, Float as double and ByteData as blob; anything else is cast to String.
   */
  protected void insertMessage(ArrayMap<String, Object> values) {
    String columnNames = TextUtils.join(",", values.keySet());
    Set<String> keys = values.keySet();
    String[] placeholders = new String[keys.size()];
    for (int i = 0; i < keys.size(); i++) {
      placeholders[i] = "?";
    }

    String valuePlaceholders = TextUtils.join(",", placeholders);
    String sql =
        "INSERT INTO messages (" + columnNames + ") VALUES (" + valuePlaceholders + ")";

    SQLiteStatement statement = database.compileStatement(sql);
    boolean hasBlob = false;
    try {
      int counter = 1; // SQLiteStatement uses 1-based indexing
      for (String key : keys) {
        if (values.get(key) == null || values.get(key).equals("")) {
          statement.bindNull(counter);
        } else if (values.get(key) instanceof Long) {
          statement.bindLong(counter, (Long) values.get(key));
        } else if (values.get(key) instanceof Float) {
          statement.bindDouble(counter, (Float) values.get(key));
        } else if (values.get(key) instanceof ByteData) {
          statement.bindBlob(counter, ((ByteData) values.get(key)).getData());
          hasBlob = true;
        } else {
          statement.bindString(counter, (String) values.get(key));
        }
        counter++;
      }

      long insertedId = statement.executeInsert();
      if (insertedId == -1) {
        throw new SQLException("Row not inserted");
      }

      // After a row with a ByteData value, the surrounding transaction is committed and reopened,
      // so a transaction must already be open on database when such a row arrives.
      if (hasBlob) {
        // Commit and restart the transaction after a row with a BLOB
        database.setTransactionSuccessful();
        database.endTransaction();
        database.beginTransaction();
      }

      convertedMessages++;
    } catch (SQLException exc) {
      // A failed insert is counted and logged with every column and value, but it is not rethrown,
      // so the caller's loop carries on; finally closes the statement in every case.
      skippedMessagesWithError++;

      for (String key : values.keySet()) {
        AppLog.error("WazzapMigrator", key + "\t" + values.get(key));
      }

      exc.printStackTrace();
      AppLog.error("WazzapMigrator", "SQLState:  " + exc.getMessage());
    } finally {
      statement.close();
    }
  }

  /**
   * Deletes any old target first and rejects an empty source. Only names ending in .crypt are
   * handled, using AES in ECB mode with PKCS5 padding and a fixed key built by hexToBytes; any
   * other name throws. InvalidKeyException is rewrapped, and the progress item is completed only
   * on success.
   */
  protected void decryptLegacyDatabase(File source, File target) throws Exception {
    try {
      if (target.exists()) {
        AppLog.warn("WazzapMigrator",
            "Deleting previously decrypted Android archive @ " + target.getAbsolutePath());
        target.delete();
      }

      ItemState ai = new ItemState(context.getString(R.string.decrypting_android_archive), false);
      progressListener.onItemUpdated(ai);

      if (source.length() == 0) {
        throw new IOException(context.getString(R.string.target_db_empty));
      }

      if (source.getName().endsWith(".crypt")) {
        AppLog.info("WazzapMigrator", "Legacy decryption");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(
            hexToBytes("346a23652a46392b4d73257c67317e352e3372482177652c"), "AES"));
        // The input is closed first. cos is closed last, which writes the final cipher block to
        // target.
        try (CipherOutputStream cos = new CipherOutputStream(new FileOutputStream(target), cipher);
             InputStream input = new FileInputStream(source)) {
          copyStream(input, cos);
        }
      } else {
        throw new Exception(
            "Unsupported encryption for " + source.getName() + ". Please send me logs");
      }

      progressListener.onItemCompleted(ai);

      AppLog.info("WazzapMigrator", "Decrypted correctly to " + target.getAbsolutePath());
    } catch (InvalidKeyException ex) {
      ex.printStackTrace();
      throw new GeneralSecurityException(ex.getMessage()
          + "\nYour msgstore.db.crypt is corrupted, can't decryptMsgstoreCrypt it");
    }
  }

  /**
   * Writes the encrypted copy beside databaseFile with .crypt5 appended. Any failure is logged and
   * swallowed, so the caller carries on and the file may be absent.
   */
  protected void encryptTargetDatabase() {
    final File target = getEncryptedDatabaseFile();

    try {
      encryptDatabase(databaseFile, target);
    } catch (Exception exc) {
      exc.printStackTrace();
      AppLog.error("WazzapMigrator", "Error encrypting to crypt5 - " + exc.getMessage());
    }
  }

  /**
   * Compiles and runs a single statement with no bound arguments, so any values must already be in
   * sql; SQL errors propagate as SQLException.
   */
  protected void executeSql(String sql) {
    database.compileStatement(sql).execute();
  }

  /**
   * Returns a MediaData with no file, zero size and progress, and transferred set to false, for
   * the caller to fill in.
   */
  protected MediaData createMediaData() {
    MediaData mediaData = new MediaData();
    mediaData.file = null;
    mediaData.fileSize = 0L;
    mediaData.progress = 0L;
    mediaData.transferred = false;

    return mediaData;
  }

  /**
   * Derived from databaseFile on every call, so /b/msgstore.db gives /b/msgstore.db.crypt5, and
   * the result changes whenever databaseFile does.
   */
  public File getEncryptedDatabaseFile() {
    return new File(databaseFile.getAbsolutePath() + ".crypt5");
  }

  /**
   * Copies the bundled blank thumbnail into the app cache once and reuses it afterwards; a missing
   * or unreadable cached file triggers a fresh copy. Returns null if the copy fails.
   */
  protected File getBlankThumbnail() {
    File cacheDir = context.getCacheDir();
    File cachedThumbFile = new File(cacheDir, "blankvideo.jpg");

    // Cache blank video thumbnail if not already copied
    try {
      if (!cachedThumbFile.exists() || !cachedThumbFile.canRead()) {
        copyAssetToFile("blankvideo.jpg", cachedThumbFile);
      }

      return cachedThumbFile;
    } catch (Exception exc) {
      AppLog.error("WazzapMigrator",
          "Unable to create default thumbnail in " + cachedThumbFile.getAbsolutePath());
      return null;
    }
  }

  /* Rethrows a checked exception without declaring it */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException at each call site, so the compiler accepts throwing any
    // Throwable. The cast is unchecked and erased, so the original exception is thrown unchanged.
    // Callers write "throw sneakyThrow(x)" so flow analysis knows the path ends, and the declared
    // return value is never actually produced.
    throw (T) thrown;
  }

  /**
   * These are the values that mediaTypeByCode returns for the known codes.
   */
  protected enum MediaType {
    AUDIO, VIDEO, GPS, CONTACT, IMAGE, DOCUMENT, LINK, GIF
  }

  protected enum SystemMessageType {
    GROUP_ENTER, GROUP_LEFT, GROUP_REMOVED, VOICECALL, VOICECALL_MISSED, VIDEOCALL, VIDEOCALL_MISSED
  }
}
