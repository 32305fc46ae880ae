/*
 * Files must be named exactly ChatStorage.sqlite, case-sensitively, so chatstorage.sqlite is
 * skipped.
 */
package com.selbetix.lib.whatsappmigrator.utils.filter;

import java.io.File;
import java.io.FileFilter;

/**
 * Folders, to search in, and ChatStorage.sqlite files.
 */
public class IPhoneArchiveFilter implements FileFilter {
    @Override
    public boolean accept(File file) {
        return file.isDirectory() || file.getName().equals("ChatStorage.sqlite");
    }
}
