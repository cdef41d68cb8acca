/*
 * Checked exception whose sole content is the message passed to it.
 */
package com.koushikdutta.async.http;

public class ConnectionFailedException extends Exception {
    public ConnectionFailedException(String message) {
        super(message);
    }
}
