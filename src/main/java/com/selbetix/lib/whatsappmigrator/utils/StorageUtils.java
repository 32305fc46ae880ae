/*
 * Static helpers for free space, folder sizes and an activity's liveness, plus two fixed answers:
 * the warning's update text and whether the iPhone archive filter is used.
 */
package com.selbetix.lib.whatsappmigrator.utils;

import android.app.Activity;
import android.os.Environment;

import java.io.File;

public class StorageUtils {

    /**
     * The date of the post-migration warning's last update.
     */
    public static String getLastUpdate() {
        // Returned as is; nothing computes it.
        return "2026-12-16";
    }

    public static boolean isActivityAlive(Activity activity) {
        // A null activity counts as not alive.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Searches look only at folders and ChatStorage.sqlite files.
     */
    public static boolean useIPhoneArchiveFilter() {
        return true;
    }

    /**
     * Free bytes on external storage, where downloads, media and the result are written.
     */
    public static long freeSpace() {
        // Measures external storage; getAvailableInternalSpace measures the data directory
        // instead.
        return Environment.getExternalStorageDirectory().getUsableSpace();
    }

    public static long getAvailableInternalSpace() {
        return Environment.getDataDirectory().getUsableSpace();
    }

    /**
     * Sums file lengths recursively. listFiles returns null for a file or an unreadable folder,
     * which then counts as 0.
     */
    public static long getFolderSize(File folder) {
        long size = 0;
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                size += child.isDirectory() ? getFolderSize(child) : child.length();
            }
        }
        return size;
    }
}
