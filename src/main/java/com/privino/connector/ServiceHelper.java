/*
 * Takes a partial wake lock when created, so the CPU keeps running with the screen off, and lets
 * it go on release().
 */
package com.privino.connector;

import android.app.Service;
import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU awake while the service runs.
 */
class ServiceHelper {

	PowerManager.WakeLock wakeLock;

	static ServiceHelper create(Service service) {
		ServiceHelper helper = new ServiceHelper();
		PowerManager pm = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
		helper.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ConnectorService");
		// Acquired without a timeout, so it stays held until release() is called.
		helper.wakeLock.acquire();
		return helper;
	}

	void release() {
		// Guarded by isHeld, so a second call does not release a lock that is no longer held.
		if (wakeLock.isHeld())
			wakeLock.release();
	}
}
