/*
 * Copies files, reads whole files into ByteData, and serializes WhatsApp MediaData objects into
 * ByteData with Java serialization.
 */
package com.selbetix.lib.whatsappmigrator.utils;

import com.selbetix.lib.whatsappmigrator.model.ByteData;
import com.whatsapp.MediaData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class FileCopier {

    public static void copy(File source, File destination) throws IOException {
        // The destination is overwritten.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
            ChatMigrator.copyStream(in, out);
        }
    }

    /**
     * The MediaData of a media file already in place, serialized as WhatsApp keeps it in
     * thumb_image.
     */
    public static ByteData serializeMediaData(File file) throws IOException {
        // These fields describe a transfer that has already finished: the whole file length,
        // progress 100 and the transferred flag.
        MediaData mediaData = new MediaData();
        mediaData.file = file;
        mediaData.fileSize = file.length();
        mediaData.progress = 100L;
        mediaData.transferred = true;
        return serialize(mediaData);
    }

    public static ByteData serialize(MediaData mediaData) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the ObjectOutputStream before toByteArray flushes its buffer, so the array holds
        // the whole object.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(mediaData);
        }
        return new ByteData(bytes.toByteArray());
    }

    public static ByteData readBytes(File file) throws IOException {
        // The whole file is held in memory.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            ChatMigrator.copyStream(in, bytes);
        }
        return new ByteData(bytes.toByteArray());
    }
}
