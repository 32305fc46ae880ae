/*
 * Checked exception that signals encrypted chat storage, created with or without a message.
 */
package com.selbetix.lib.whatsappmigrator.exceptions;

public class ChatStorageEncyptedException extends Exception {
    public ChatStorageEncyptedException(){}
    public ChatStorageEncyptedException(String message){
        super(message);
    }
}
