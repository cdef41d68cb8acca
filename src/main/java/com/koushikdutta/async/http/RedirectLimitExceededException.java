/*
 * Checked exception holding just message text; callers must catch or declare it.
 */
package com.koushikdutta.async.http;

public class RedirectLimitExceededException extends Exception {
    public RedirectLimitExceededException(String message) {
        super(message);
    }
}
