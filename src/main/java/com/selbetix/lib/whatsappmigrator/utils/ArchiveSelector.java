/*
 * Logs the chosen archive's absolute path and its size, formatted by ByteSizeFormatter; a missing
 * file shows as 0 B, since length() gives 0.
 */
package com.selbetix.lib.whatsappmigrator.utils;

import java.io.File;

public class ArchiveSelector {

    /**
     * Records the chosen archive in the log, which the diagnostics e-mail attaches.
     */
    public static void select(File archive) {
        AppLog.info("WazzapMigrator", "Selected archive " + archive.getAbsolutePath() + " (" + ByteSizeFormatter.format(archive.length()) + ")");
    }
}
