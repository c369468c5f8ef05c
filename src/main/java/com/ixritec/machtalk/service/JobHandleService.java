/*
 * A started service that cannot be bound. A null intent in onStartCommand means the system
 * restarted this sticky service, and only then is CloudService started again.
 */
package com.ixritec.machtalk.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Companion CloudService starts while it is bound (API 21+): a sticky service that restarts
 * CloudService when the system recreates it.
 */
public class JobHandleService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            startService(new Intent(this, CloudService.class));
        }
        return START_STICKY;
    }
}
