/*
 * Reads network state from the connectivity service of the process-wide application, so
 * isConnected() works anywhere once the application has been created. The receiver re-checks that
 * state on each connectivity broadcast and calls its listener only when a network is up.
 */
package com.welvetro.access.comman;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Tells whether the device is online, and calls its listener when the connection comes back. */
public class ConnectivityReceiver extends BroadcastReceiver {

    @SuppressWarnings("deprecation")
    public static final String CONNECTIVITY_ACTION = ConnectivityManager.CONNECTIVITY_ACTION;

    public interface ConnectivityListener {
        void onInternetFound();
    }

    private final ConnectivityListener listener;

    public ConnectivityReceiver(ConnectivityListener listener) {
        this.listener = listener;
    }

    @SuppressWarnings("deprecation")
    public static boolean isConnected() {
        // A missing service and a missing active network both read as offline.
        ConnectivityManager cm = (ConnectivityManager) MyApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's contents are ignored; a broadcast for a lost connection finds no network
        // and calls nothing.
        if (isConnected()) {
            listener.onInternetFound();
        }
    }
}
