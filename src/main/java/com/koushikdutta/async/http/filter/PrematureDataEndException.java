/*
 * Checked exception carrying just a message; its constructor takes no cause.
 */
package com.koushikdutta.async.http.filter;

public class PrematureDataEndException extends Exception {
    public PrematureDataEndException(String message) {
        super(message);
    }
}
