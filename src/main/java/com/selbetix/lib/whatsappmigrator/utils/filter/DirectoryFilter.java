/*
 * Accepts only folders; plain files and missing paths are rejected.
 */
package com.selbetix.lib.whatsappmigrator.utils.filter;

import java.io.File;
import java.io.FileFilter;

public class DirectoryFilter implements FileFilter {
    @Override
    public boolean accept(File file) {
        return file.isDirectory();
    }
}
