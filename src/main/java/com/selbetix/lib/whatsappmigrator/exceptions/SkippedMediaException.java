/*
 * Checked exception for a skipped media item, with an optional message.
 */
package com.selbetix.lib.whatsappmigrator.exceptions;

public class SkippedMediaException extends Exception {
    public SkippedMediaException(){}
    public SkippedMediaException(String message){
        super(message);
    }
}
