/*
 * Stand-in for the Splunk MINT crash-reporting SDK, a remote service that can't be had here.
 * It sends nothing anywhere: the calls the app makes are written to the device log.
 */
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

public class Mint {
    private static final String TAG = "Mint";

    public static void initAndStartSession(Context context, String apiKey) {
        Log.i(TAG, "session started for " + context.getPackageName());
    }

    public static void addExtraData(String key, String value) {
        Log.i(TAG, "extra data " + key + " = " + value);
    }

    public static void logEvent(String event) {
        Log.i(TAG, "event: " + event);
    }
}
