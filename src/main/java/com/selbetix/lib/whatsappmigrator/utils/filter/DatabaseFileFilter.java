/*
 * Accepts folders, so that a search can go into them, and any file whose name starts with
 * msgstore, whatever its extension.
 */
package com.selbetix.lib.whatsappmigrator.utils.filter;

import java.io.File;
import java.io.FileFilter;

/**
 * Folders, to search in, and msgstore files (msgstore.db, msgstore.db.crypt, dated backups).
 */
public class DatabaseFileFilter implements FileFilter {
    @Override
    public boolean accept(File file) {
        return file.isDirectory() || file.getName().startsWith("msgstore");
    }
}
