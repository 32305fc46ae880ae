/*
 * Lombok's @Data generates getters, setters, equals, hashCode and toString for these int counters,
 * all of which are zero on a new instance.
 */
package com.selbetix.lib.whatsappmigrator.utils;

import lombok.Data;

/**
 * The counts of one migration.
 */
@Data
public class MigrationStats {
    private int processedChats;
    private int totalMessages;
    private int convertedMessages;
    private int importedImages;
    private int importedVideos;
    private int importedGifs;
    private int importedAudios;
    private int importedGps;
    private int importedContacts;
    private int importedDocuments;
    private int importedLinks;
    private int importedMedia;
    private int skippedMessages;
    private int skippedMediaUnsupported;
    private int skippedMessagesWithError;
    private int skippedMediaError;
}
