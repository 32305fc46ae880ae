package com.ipaulpro.afilechooser.g;

/**
 * Stand-in for aFileChooser's file utilities: the extension of a file name.
 */
public class a {
    /** The extension with its dot, "" when the name has none. */
    public static String c(String name) {
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot) : "";
    }
}
