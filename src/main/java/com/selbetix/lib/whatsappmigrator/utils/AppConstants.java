/*
 * Holds a version string and the path of the app's folder on external storage, used by AppLog and
 * MainActivity.
 */
package com.selbetix.lib.whatsappmigrator.utils;

import android.os.Environment;

import java.io.File;

public class AppConstants {
    public static final String VERSION = "1.0";

    /**
     * The app's own folder on external storage: the log file, the archive copies and the result.
     */
    public static File appFolder() {
        // Returns a new File on every call and creates nothing; AppLog.append makes the folder.
        return new File(Environment.getExternalStorageDirectory(), "WazzapMigrator");
    }
}
