/*
 * Handles an alarm broadcast by taking the wake lock through WakeLocker and launching the splash
 * screen, passing along the selectedOdFile extra when the alarm carries one.
 */
package com.dalviren.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {
     
	private String selectedOdFile = "";
	
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(ActivityPlayer.TAG, "AlarmReceiver fired!");
           
        // Acquire the wake lock
        WakeLocker.acquire(context);
         
        // Launch our activity
        Intent theIntent = new Intent(context, ActivitySplashScreen.class);
        // Pass along the selected on-demand file, if any
    	selectedOdFile = intent.getStringExtra("selectedOdFile"); 
    	// The extra is copied only when present.
    	if (selectedOdFile != null) {
    		theIntent.putExtra("selectedOdFile", selectedOdFile);
    	}
        // NEW_TASK is required because a receiver's context is not an activity.
        theIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(theIntent);  
    }
    
}
