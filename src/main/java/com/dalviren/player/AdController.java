package com.dalviren.player;

import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class AdController {
	/**
	 * Parses the reply from the ad server into a JSON object
	 * 
	 * @param jsonText
	 * @return the parsed reply
	 * @throws JSONException 
	 * @throws IOException 
	 * @throws ClientProtocolException 
	 */
	public static JSONObject getAdCampaignJson (String jsonText) throws JSONException, ClientProtocolException, IOException {
		// Throws JSONException on malformed text. The other declared exceptions are not thrown by
		// this body.
		return new JSONObject(jsonText);
	}

	/**
	 * Loads a Drawable from the given URL.
	 * 
	 * @return Drawable
	 * @throws IOException 
	 */
	public static Drawable getPrb (String prbUrl) throws IOException {  

		URL url = new URL(prbUrl);  // Create a URL for the desired page
	    // getContent() opens a network connection and blocks, so callers must stay off the main
	    // thread.
	    try (InputStream in = (InputStream)url.getContent()) {
	        return Drawable.createFromStream(in, "src name");  // Get the data
	    }
	}

}
