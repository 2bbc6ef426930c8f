/*
 * Only logs its start; START_NOT_STICKY keeps the system from recreating it after its process is
 * killed, and the null binder means it cannot be bound.
 */
package com.welvetro.access.comman;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Runs while the splash screen is shown: SplashActivity starts it in onStart and stops it in onDestroy. */
public class StartupService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d("StartupService started");
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
