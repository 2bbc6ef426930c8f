/*
 * Stand-in for the Amazon A3L messaging SDK, which no package registry serves. Here this is the
 * result A3LMessaging.init hands to OnInitCallback: a success flag and a push token. This is not
 * the vendor's code.
 */
package com.amazon.A3L.messaging.registration;

public final class InitCallbackResponse {

    private final boolean successful;
    private final String token;

    public InitCallbackResponse(boolean successful, String token) {
        this.successful = successful;
        this.token = token;
    }

    /** Spelled as the app calls it. */
    public boolean isSuccessFul() {
        return successful;
    }

    /** The push token, or null when not successful. */
    public String getToken() {
        return token;
    }
}
