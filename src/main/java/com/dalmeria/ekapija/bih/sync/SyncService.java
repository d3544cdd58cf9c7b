/*
 * Runs one sync off the main thread and then stops itself for that start id. START_NOT_STICKY
 * keeps the system from restarting it after it is killed.
 */
package com.dalmeria.ekapija.bih.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs one sync on a worker thread and stops itself.
 */
public class SyncService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Sync.synchronize(SyncService.this, true, false);
				stopSelf(startId);
			}
		}).start();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
