/*
 * Checked exception that stores only a message, no cause or extra fields.
 */
package com.koushikdutta.async.http;

public class WebSocketHandshakeException extends Exception {
    public WebSocketHandshakeException(String message) {
        super(message);
    }
}
