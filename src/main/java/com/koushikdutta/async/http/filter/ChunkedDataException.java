/*
 * Checked exception built from a message string alone, without a cause.
 */
package com.koushikdutta.async.http.filter;

public class ChunkedDataException extends Exception {
    public ChunkedDataException(String message) {
        super(message);
    }
}
