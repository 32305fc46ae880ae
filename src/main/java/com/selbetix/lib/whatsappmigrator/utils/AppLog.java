/*
 * Each level method writes to the Android log, then appends a line through append. The log file
 * lives in the app folder, and SupportHelper and the diagnostics use it as an attachment.
 */
package com.selbetix.lib.whatsappmigrator.utils;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes each line to the Android log and appends it to the log file that the diagnostics e-mail
 * attaches.
 */
public class AppLog {

    public static void info(String tag, String message) {
        // String.valueOf turns a null message into "null" for the Android log.
        Log.i(tag, String.valueOf(message));
        append("I", tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, String.valueOf(message));
        append("W", tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
        append("E", tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
        append("D", tag, message);
    }

    /**
     * The log file, in the app folder on external storage.
     */
    public static File getLogAttachment() {
        return new File(AppConstants.appFolder(), "WazzapMigrator.log");
    }

    /**
     * Synchronized so that lines from different threads do not interleave. The file is opened in
     * append mode on every call, and its folder is made first.
     */
    private static synchronized void append(String level, String tag, String message) {
        File logFile = getLogAttachment();
        logFile.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(logFile, true)) {
            // Each line reads as the time, a space, the level letter, a slash, the tag, a colon
            // and the message.
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                    + " " + level + "/" + tag + ": " + message + "\n");
        } catch (IOException e) {
            // A write failure goes only to the Android log and is never thrown.
            Log.e(tag, "Unable to write to " + logFile.getAbsolutePath() + ": " + e.getMessage());
        }
    }
}
