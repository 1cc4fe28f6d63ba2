package com.dalviren.player;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * The player screen, opened by the splash screen once the station config is stored.
 */
public class ActivityPlayer extends Activity {
	// Log tag shared by the app's classes
	public static final String TAG = "RadioPlayer";
	// Call sign of the station being played, read by the other screens
	public static String config_myCallSign;

	private SharedPreferences sharedPrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sharedPrefs = getSharedPreferences("stationConfig", 0);
		config_myCallSign = sharedPrefs.getString("config_myCallSign", "");
	}
}
