/*
 * Checked exception that carries only a descriptive message, with no cause attached.
 */
package com.koushikdutta.async;

public class HostnameResolutionException extends Exception {
    public HostnameResolutionException(String message) {
        super(message);
    }
}
