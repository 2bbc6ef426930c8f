/*
 * Stand-in for the Amazon A3L messaging SDK, which no package registry serves. Here this is the
 * callback A3LMessaging.init answers through (the app passes a lambda). This is not the
 * vendor's code.
 */
package com.amazon.A3L.messaging.registration;

public interface OnInitCallback {

    void onReady(InitCallbackResponse response);
}
