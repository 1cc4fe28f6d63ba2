package com.dalviren.player;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.google.common.base.Joiner;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONObject;

/**
 * Started service that fetches banner ads in a loop and broadcasts each banner under
 * BANNER_REQUEST_RESULT.
 */
public class BannerService extends Service {

	// Action of the broadcast carrying banner request results
	public static final String BANNER_REQUEST_RESULT = "com.dalviren.player.ActivityPlayer.BANNER_REQUEST_RESULT";   
    // Interval to update the banner
    private int config_bannerRotationFqcy;
    // The advertising mode that the Player is configured in
    private String playerAdvertisingMode;
    // Request URL for the ad server
    private String requestUrl;
    
    // Handler for loading banner ads at rotation frequency
    private Handler getBannerHandler = new Handler();
    // Runnable that fetches the banner ad
    private Runnable getBannerRunnable;   
	
    // Variables for maintaining SEQ position state
    private int bnrAdTypePos = 1;
    /**
     * These positions and lists persist across rounds for the life of the service and feed
     * SEQ-mode requests.
     */
    private int bnrAdBlockPos = 1;
    private ArrayList<String> cClassRunning = new ArrayList<String>();
    private ArrayList<String> cClassExclusion = new ArrayList<String>();
    private boolean seqResetToAdn = false;
    
    @Override
	public void onCreate() {
		super.onCreate();
		
		// Seed the classification lists with an empty entry
        cClassRunning.add("");
        // The empty seed keeps each joined list empty on the first request. Once entries exist,
        // the list starts with a comma, e.g. ",7%7C42".
        cClassExclusion.add("");
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Runs on the main thread, where the handler was created, and starts a new background
		// thread each round for the network call. After each fetch finishes, the current
		// getBannerRunnable field is posted again, so rounds in one chain never overlap. A
		// frequency of 30 gives 30000 ms between rounds. A chain that an earlier start command
		// began is replaced by this one, and each round leaves at most one round pending.
		getBannerHandler.removeCallbacks(getBannerRunnable);
		getBannerRunnable = new Runnable() {
	    	public void run() {
	    		/** NETWORK THREAD **/
	    		// Start a new thread
	    		Thread thread =  new Thread() {
	    			@Override
	    			public void run() {
	    				// Construct the request URL and fetch an advertising campaign JSON
				    	try {
				    		
				    		// Extras are re-read each round from the intent captured by the start
				    		// command that built this runnable.
				    		requestUrl = intent.getStringExtra("requestUrl");
				    		playerAdvertisingMode = intent.getStringExtra("playerAdvertisingMode");
				    		// Defaults to 30 seconds. Any value below 1 stops rotation after this
				    		// fetch.
				    		config_bannerRotationFqcy = intent.getIntExtra("config_bannerRotationFqcy", 30);
				    		
				    		// Append the request URL based on player's advertising mode profile
				    		requestUrl = requestUrl + "&playerAdvertisingMode=" + playerAdvertisingMode;
				    		
				    		// Add position parameters according to playerAdvertisingMode
				    		if (playerAdvertisingMode.equals("STN")) {
				    			// %7C is the URL-encoded '|'. STN always asks for position 1|1.
				    			// SEQ sends the current positions, e.g. 1%7C3 after two non-ADNMOP
				    			// banners.
				    			requestUrl = requestUrl + "&adTypePos=1%7C1";
				    		} else if (playerAdvertisingMode.equals("SEQ")) {
				    			requestUrl = requestUrl + "&adTypePos=" + bnrAdTypePos + "%7C" + bnrAdBlockPos;
				    			requestUrl = requestUrl + "&cClassRunning=" + Joiner.on(",").join(cClassRunning);
				    			requestUrl = requestUrl + "&cClassExclusion=" + Joiner.on(",").join(cClassExclusion);
				    		}
				    		Log.e(ActivityPlayer.TAG, "requestUrl = " + requestUrl);
				    		
				    		// Use Apache HTTP client to POST the request on this background thread
					        DefaultHttpClient httpclient = new DefaultHttpClient(new BasicHttpParams());
					        HttpPost httppost = new HttpPost(requestUrl);
					        // Set the header content
					        httppost.setHeader("Content-type", "application/json");
	
					        // Execute HTTP Post Request
					        HttpResponse response = httpclient.execute(httppost);
	
					        // Get the response from the server
						    InputStream inputStream = response.getEntity().getContent();       
				
							// Convert the InputStream to a string
						    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
							StringBuilder sb = new StringBuilder();
						
						    String line = null;
						    while ((line = reader.readLine()) != null) {
						        sb.append(line + "\n");
						    }
							String result = sb.toString(); 
						    if(inputStream != null) inputStream.close();     
						    httpclient.getConnectionManager().shutdown();
						    
						    // Parse the JSON object for banner ads
						    // Create a JSON object of the reply from the ad server
						    JSONObject adCampaignAssets = AdController.getAdCampaignJson(result).getJSONObject("adCampaignAssets");   
						     // Get a count of the filled asset types
							int filledAssetCount = Integer.valueOf(AdController.getAdCampaignJson(result).getString("filledAssetCount")); 
							// If greater than 0, there's something to show
							if (filledAssetCount > 0) {	    		    
								// Get the list of filled asset types
								String filledAssetTypesObjectName = AdController.getAdCampaignJson(result).getString("filledAssetTypes");
								// Split it into an array
								String[] filledAssetTypesTokens = filledAssetTypesObjectName.split(",");
								// Check if any asset matches the type we need
								if (filledAssetTypesTokens.length > 0) {
									for (int i = 0; i < filledAssetTypesTokens.length; i++) {
										// Broadcast each asset that is a banner
										JSONObject thisFilledAsset = adCampaignAssets.getJSONObject(filledAssetTypesTokens[i]);
										// Only BNR assets are broadcast, one broadcast each. Other
										// media types are skipped.
										if (thisFilledAsset.getString("mediaType").equals("BNR")) {
											Log.d(ActivityPlayer.TAG, "Banner ad found.");
											// If operating in SEQ advertising mode...
											if (playerAdvertisingMode.equals("SEQ")) {
												Log.d(ActivityPlayer.TAG, "providerCode = " + thisFilledAsset.getString("providerCode"));
												// If ADNMOP serves, we're at the end of the sequence...return to ADN mode
												if (thisFilledAsset.getString("providerCode").equals("ADNMOP")) {
													Log.d(ActivityPlayer.TAG,"Resetting to ADN mode.");
													// ADNMOP marks the end of the sequence. Positions
													// and lists are not reset here; only the flag sent
													// with the broadcast changes.
													seqResetToAdn = true;	
												} else {
													// Set reset flag to false to maintain SEQ mode
													seqResetToAdn = false;	
													// We have a non-ADNMOP 3rd party ad that's been loaded...increment the ad block position
													bnrAdBlockPos = bnrAdBlockPos + 1;
													// Add the 3rd party code and the campaign ID to cClassRunning
													String thisClassRunningString = thisFilledAsset.getString("cClassificationID") + "%7C" + thisFilledAsset.getString("adCampaignId");
													// Update only if not already in cClassRunning
													if (!cClassRunning.contains(thisClassRunningString)) {
														// The contains() check keeps each entry once.
														cClassRunning.add(thisClassRunningString);
													}
													// If the campaign is flagged for 3rd party category separation, exclude its classification from future requests
													if (thisFilledAsset.getString("cClassificationSeparation").equals("true")) {
														// Add the 3rd party code and the campaign ID to cClassExclusion
														String thisClassExclusionString = thisFilledAsset.getString("cClassificationID") + "%7C" + thisFilledAsset.getString("adCampaignId");
														// Update only if not already in cClassExclusion
														if (!cClassExclusion.contains(thisClassExclusionString)) {
															cClassExclusion.add(thisClassExclusionString);
														}														
													}
												}											
											}
								    		// Create an intent for the broadcast
											Intent bannerRequestIntent = new Intent(BANNER_REQUEST_RESULT);
											// Send back the result of SEQ mode reset
											bannerRequestIntent.putExtra("seqResetToAdn", seqResetToAdn);  
											// And send back the ad that we got
											bannerRequestIntent.putExtra("bnrImageUrl", thisFilledAsset.getString("mediaSRC")); 
											bannerRequestIntent.putExtra("bnrLinkUrl", thisFilledAsset.getString("link")); 
											bannerRequestIntent.putExtra("bnrCodeHtml", thisFilledAsset.getString("bannerCode")); 
											// Send the repackaged intent
											sendBroadcast(bannerRequestIntent);
										}
									}
								}
							} else {
								Log.d(ActivityPlayer.TAG, "No banner ad found.");
							}
				    	} catch(Exception e) {
				    		// Any failure is only logged. Execution still reaches the rescheduling
				    		// below, so one bad reply does not stop rotation.
				    		Log.d(ActivityPlayer.TAG, "Banner ad error...");
				    		e.printStackTrace(); 
				    	}				    	
			            // Check here to see if we should repeat
			            if (config_bannerRotationFqcy >= 1) {
			            	// Post a delayed message to the handler to call the banner ad service again
			            	getBannerHandler.removeCallbacks(getBannerRunnable);
			            	getBannerHandler.postDelayed(getBannerRunnable, config_bannerRotationFqcy * 1000);
					    }
	    			} // End run()
	    		};
	    		// Run thread
	    		thread.start(); 
	    	}}; // End getBannerRunnable
	    	// Initiate the runnable to kick off the first iteration
			getBannerRunnable.run(); 
		
		// The system does not restart the service after killing it. Rotation resumes only with a
		// new start command.
		return Service.START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Start-only. Binding is not supported.
		return null;
	}

	@Override
	public void onDestroy() {
		// Rotation ends with the service: the pending round is removed, and a round in flight
		// posts no other.
		getBannerHandler.removeCallbacks(getBannerRunnable);
		config_bannerRotationFqcy = 0;
		super.onDestroy();
	}
	
}
