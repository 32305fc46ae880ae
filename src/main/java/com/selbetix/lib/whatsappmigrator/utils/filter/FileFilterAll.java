/*
 * Accepts every file and folder, for searches that don't filter.
 */
package com.selbetix.lib.whatsappmigrator.utils.filter;

import java.io.File;
import java.io.FileFilter;

public class FileFilterAll implements FileFilter {
    @Override
    public boolean accept(File file) {
        return true;
    }
}
