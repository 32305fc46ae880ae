/*
 * Lists the phone's Google accounts and encrypts a file for a given account. encryptFile derives
 * the AES key from the fixed key and the account name, then streams the source through a CBC
 * cipher into the target.
 */
package com.selbetix.lib.whatsappmigrator.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AccountUtils {
    // The crypt5 format's AES-192 key and IV; the key is XORed with the MD5 of the account name.
    private static final byte[] CRYPT5_KEY = {
            (byte) 0x92, 0x71, 0x5B, 0x55, (byte) 0xc3, (byte) 0xa2, (byte) 0x80, (byte) 0xb1,
            (byte) 0xe4, (byte) 0xed, (byte) 0xa5, 0x1F, 0x77, 0x29, 0x58, 0x43,
            (byte) 0xb4, 0x44, (byte) 0xf5, 0x7B, 0x42, 0x03, (byte) 0xec, (byte) 0xF3};
    private static final byte[] CRYPT5_IV = {
            0x1e, 0x39, (byte) 0xf3, 0x69, (byte) 0xe9, 0x0d, (byte) 0xb3, 0x3a,
            (byte) 0xa7, 0x3b, 0x44, 0x2b, (byte) 0xbb, (byte) 0xb6, (byte) 0xb0, (byte) 0xb9};

    public static Account[] getAccounts(Context context) {
        return AccountManager.get(context).getAccountsByType("com.google");
    }

    /**
     * Writes source to target in the crypt5 format, keyed from the account name.
     */
    public static void encryptFile(File source, File target, String accountName) throws IOException, GeneralSecurityException {
        // A null account name throws NullPointerException here.
        byte[] accountHash = MessageDigest.getInstance("MD5").digest(accountName.getBytes(StandardCharsets.UTF_8));
        // The clone keeps the shared constant unchanged across calls.
        byte[] key = CRYPT5_KEY.clone();
        for (int i = 0; i < key.length; i++) {
            // The 16-byte digest is reused for the 24-byte key: for example, i = 17 gives 17 & 15
            // = 1, so key bytes 16 to 23 take digest bytes 0 to 7.
            key[i] ^= accountHash[i & 0xf];
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(CRYPT5_IV));
        // CipherOutputStream writes the final padded block only when it is closed, which the
        // try-with-resources does; an existing target is overwritten.
        try (InputStream in = new FileInputStream(source); OutputStream out = new CipherOutputStream(new FileOutputStream(target), cipher)) {
            ChatMigrator.copyStream(in, out);
        }
    }
}
