/*
 * Checked exception with a message only; its constructor accepts no cause.
 */
package com.koushikdutta.async.http.server;

public class MimeEncodingException extends Exception  {
    public MimeEncodingException(String message) {
        super(message);
    }
}
