/*
 * Checked exception carrying only a message, with no cause or code.
 */
package com.koushikdutta.async.http;

public class BodyDecoderException extends Exception {
    public BodyDecoderException(String message) {
        super(message);
    }
}
