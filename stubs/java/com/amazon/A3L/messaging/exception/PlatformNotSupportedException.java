/*
 * Stand-in for the Amazon A3L messaging SDK, which no package registry serves. Here this is the
 * checked exception A3LMessaging.init declares, so the app's catch blocks compile; the stand-in
 * never throws it. This is not the vendor's code.
 */
package com.amazon.A3L.messaging.exception;

public class PlatformNotSupportedException extends Exception {

    private static final long serialVersionUID = 1L;

    public PlatformNotSupportedException(String message) {
        super(message);
    }
}
