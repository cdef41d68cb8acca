/*
 * Checked exception that keeps both a message and the underlying cause.
 */
package com.koushikdutta.async.http.filter;

public class DataRemainingException extends Exception {

    public DataRemainingException(String message, Exception cause) {
        super(message, cause);
    }
}
