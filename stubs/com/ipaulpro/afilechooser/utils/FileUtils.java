package com.ipaulpro.afilechooser.utils;

/**
 * Stand-in for aFileChooser's file utilities: the extension of a file name.
 */
public class FileUtils {
    /** The extension with its dot, "" when the name has none. */
    public static String getExtension(String name) {
        // A null name throws here, whereas aFileChooser returns null.
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot) : "";
    }
}
