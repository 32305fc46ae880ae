/*
 * Checked exception for a media error, created empty, with a message, or wrapping a cause.
 */
package com.selbetix.lib.whatsappmigrator.exceptions;

public class ErrorMediaException extends Exception {


    public ErrorMediaException(){}
    public ErrorMediaException(String message){
        super(message);
    }
    public ErrorMediaException(Throwable throwable){
        super(throwable);
    }

}
