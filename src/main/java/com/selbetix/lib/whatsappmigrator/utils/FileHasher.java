/*
 * Computes a file's MD5 by reading it in 8 KB blocks, then hex-encodes the digest.
 */
package com.selbetix.lib.whatsappmigrator.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

import lombok.SneakyThrows;

public class FileHasher {

    /**
     * The file's MD5 as lowercase hex, the form of Drive's md5Checksum. A read error is thrown
     * unchecked.
     */
    @SneakyThrows
    public static String md5(File file) {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // %02x formats each byte as two unsigned hex digits, so 0x0a gives "0a" and 0xff gives
            // "ff", and the result is always 32 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
