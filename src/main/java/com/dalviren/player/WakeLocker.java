package com.dalviren.player;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds the wake lock that turns the screen on when an alarm relaunches the app. One lock is held
 * at a time: a new acquire releases the one before.
 */
public abstract class WakeLocker {
	private static PowerManager.WakeLock wakeLock;

	public static void acquire(Context context) {
		if (wakeLock != null) {
			wakeLock.release();
		}

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, ActivityPlayer.TAG + ":alarm");
		wakeLock.acquire();
	}
}
