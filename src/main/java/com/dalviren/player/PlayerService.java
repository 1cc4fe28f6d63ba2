package com.dalviren.player;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player's background service, which the splash screen stops before it fetches a fresh
 * config.
 */
public class PlayerService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
