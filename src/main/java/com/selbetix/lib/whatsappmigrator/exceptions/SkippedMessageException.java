/*
 * Checked exception for a skipped message, created with or without a detail text.
 */
package com.selbetix.lib.whatsappmigrator.exceptions;

public class SkippedMessageException extends Exception {
    public SkippedMessageException(){}
    public SkippedMessageException(String message){
        super(message);
    }
}
