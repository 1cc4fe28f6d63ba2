/*
 * Shows a station's profile screen from strings passed in the launching intent: slogan,
 * description, logo and contact links. onCreate stores those extras in fields, fills the text
 * views and asks Picasso to load the logo into logoResize. logoResize scales the bitmap to the
 * screen width once it arrives. One shared click listener reads the stored fields to open Facebook
 * or Twitter in ActivitySocialMedia, open YouTube or the website, send an email or place a call.
 * Any link with no value shows a not-available alert instead. The close icon ends the screen and
 * returns the launching intent as an OK result.
 */
package com.dalviren.player;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.splunk.mint.Mint;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class ActivityStationInfo extends Activity {
    // Request code for calling social media
    private static int REQUEST_CODE_SHOW_SOCIAL_MEDIA = 3;
    // For storing station profile
    private String config_facebookUrl, config_twitterUrl, config_youtubeUrl,
        config_stationSlogan, config_stationInfo, config_stationUrl,
        config_stationEmail, config_stationPhone, config_logoUrl;
    /**
     * Holds the launching intent so the close icon can hand it back unchanged as the result.
     */
    private Intent returnIntent;
    // Contents view   
    
    private ImageView stationLogo;
    private TextView stationSlogan;
    private TextView stationInfo;
    private ImageButton btnFacebook;
    private ImageButton btnTwitter;
    private ImageButton btnYoutube;
    private TextView btnWebsite, btnEmail, btnCall;
   
    // Picasso image loader
    private Picasso mPicasso;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 

        // Starts a Mint crash-reporting session and tags it with the call sign from
        // ActivityPlayer's static field.
        Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
        Mint.addExtraData("stationCallSign", ActivityPlayer.config_myCallSign);
        
        // Builds a separate Picasso instance for this activity rather than using the shared
        // singleton; it only loads the logo.
        mPicasso = new Picasso.Builder(this).build();
        
        // Set the screen to portrait orientation
        if (getResources().getBoolean(R.bool.portrait_only)){
            // Orientation is locked only when the resource flag is true; otherwise the screen
            // follows device rotation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
        // Set the content view
        setContentView(R.layout.activity_info);
        
        ImageView theBlurredBackground = (ImageView) findViewById(R.id.blurred_background);
        // Load the blurred background image
        try {
            // decodeFile returns null when the cached file is absent, which simply leaves the
            // background empty.
            Bitmap theBitmap = BitmapFactory.decodeFile(getExternalCacheDir() + "/image_blurred.png");
            theBlurredBackground.setImageBitmap(theBitmap);
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
            // Asks the runtime to free memory before the one retry below; if the retry also fails,
            // the background stays empty and the screen continues.
            System.gc();
            try {
                Bitmap theBitmap = BitmapFactory.decodeFile(getExternalCacheDir() + "/image_blurred.png");
                theBlurredBackground.setImageBitmap(theBitmap);
            } catch (Exception | OutOfMemoryError e2) {
                e2.printStackTrace();
            }
        } 
        
        returnIntent = getIntent();

        // Enable custom action bar
        try {
            // getActionBar returns null when the theme has no action bar; the resulting
            // NullPointerException is caught so the screen still opens without the custom bar. The
            // colour resource holds only the hex digits, so '#' is prefixed for parseColor.
            getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getActionBar().setCustomView(R.layout.action_bar);
            // Set the action bar background color
            getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + getResources().getString(R.string.app_base_color)))); 
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        
        ImageView iconStationInfo = (ImageView) findViewById(R.id.icon_info); 
        // findViewById returns null when no view with this id is in the window, so the close icon
        // is wired only when it exists.
        if (iconStationInfo != null) {
            iconStationInfo.setImageDrawable(getResources().getDrawable(R.drawable.icon_info_close));
            iconStationInfo.setOnClickListener(new View.OnClickListener() {
            	   @Override
		            public void onClick(View v) {  
		        	   // The caller gets RESULT_OK together with its own launching intent and
		        	   // extras.
		        	   setResult(RESULT_OK, returnIntent);  
        	           finish();
		        	}
           });           
        }
        
        ImageView iconMenu = (ImageView) findViewById(R.id.icon_menu);
        if (iconMenu != null) {
        	// The menu icon is hidden on this screen.
        	iconMenu.setVisibility(View.GONE);
        }
        
        // Get data passed in with launching Intent
        config_stationSlogan = getIntent().getStringExtra("config_stationSlogan");
        // Any extra the caller left out comes back as null; every later use checks for null or
        // empty first.
        config_stationInfo = getIntent().getStringExtra("config_stationInfo");
        config_stationEmail = getIntent().getStringExtra("config_stationEmail");
        config_stationPhone = getIntent().getStringExtra("config_stationPhone");
        config_facebookUrl = getIntent().getStringExtra("config_facebookUrl");
        config_twitterUrl = getIntent().getStringExtra("config_twitterUrl");
        config_youtubeUrl = getIntent().getStringExtra("config_youtubeUrl");
        config_stationUrl = getIntent().getStringExtra("config_stationUrl");
        config_logoUrl = getIntent().getStringExtra("config_logoUrl");

        // Assign UI components to variables
        stationLogo = (ImageView)findViewById(R.id.image_stationLogo);
        stationSlogan = (TextView)findViewById(R.id.text_stationSlogan);
        stationInfo = (TextView)findViewById(R.id.text_stationInfo);
        btnFacebook = (ImageButton)findViewById(R.id.image_facebook);
        // All six controls share one listener, which branches on the clicked view's id.
        btnFacebook.setOnClickListener(socialMediaOnClickListener);
        btnTwitter = (ImageButton)findViewById(R.id.image_twitter);
        btnTwitter.setOnClickListener(socialMediaOnClickListener);
        btnYoutube = (ImageButton)findViewById(R.id.image_youtube);
        btnYoutube.setOnClickListener(socialMediaOnClickListener);
        btnWebsite = (TextView)findViewById(R.id.station_website);
        btnWebsite.setOnClickListener(socialMediaOnClickListener);
        btnEmail = (TextView)findViewById(R.id.station_email);
        btnEmail.setOnClickListener(socialMediaOnClickListener);
        btnCall = (TextView)findViewById(R.id.station_call);
        btnCall.setOnClickListener(socialMediaOnClickListener);

        // Queue up the URL
        mPicasso.load(TextUtils.isEmpty(config_logoUrl) ? null : config_logoUrl).into(logoResize);
        
        // Missing extras show as blank text rather than the word "null".
        stationSlogan.setText(config_stationSlogan != null ? config_stationSlogan : ""); 
        stationInfo.setText(config_stationInfo != null ? config_stationInfo : ""); 
        
        // Set action bar text
        TextView abStationSlogan = (TextView)findViewById(R.id.actionbar_text_station_slogan);
        // Without an action bar there is no slogan view to fill.
        if (config_stationSlogan != null && abStationSlogan != null) {
	        // Shorten text if longer than length_slogan
	        if (config_stationSlogan.length() > getResources().getInteger(R.integer.length_slogan)) {
	        	// Keeps only the first length_slogan characters; with a limit of 20 and a
	        	// 30-character slogan, characters 0 to 19 are shown.
	        	abStationSlogan.setText(config_stationSlogan.substring(0, getResources().getInteger(R.integer.length_slogan)));
	        } else {
	        	abStationSlogan.setText(config_stationSlogan);
	        }
        }
                
    } // End OnCreate()
    
    // Resize the logo to the screen width once loaded
    private Target logoResize = new Target() {
    	// A failed load leaves the logo view as it was; no error image is set.
    	@Override
    	public void onBitmapFailed(Drawable errorDrawable){
        	
        }

		// Worked example: on a 1080 px wide display, maxWidth is 789.75. A 400x200 logo gives
		// newHeight 0.5 * 789.75 = 394.875. The view is set to the rounded 790x395, while the
		// scaled bitmap uses the truncated 789x394.
		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from){   
       		// Retrieve the width of the display
       		int screenWidth;
	        Display display = getWindowManager().getDefaultDisplay();
	        Point size = new Point();
	        // getSize fills the point with the display's width and height in pixels; only the
	        // width is used.
	        display.getSize(size);
	        screenWidth = size.x;

       		// Get the width and height of the image
       		float origWidth = bitmap.getWidth();
       		float origHeight = bitmap.getHeight();
       		// Set the width to 73.125% of the screen width
       		double maxWidth = ((double)screenWidth * 0.73125);
       		// Keep the aspect ratio
       		double newHeight = (origHeight/origWidth)*maxWidth;
       		// Resize the logo view to fit this measurement
       		stationLogo.getLayoutParams().width = (int) Math.round(maxWidth);
       		// The view size is changed through its existing layout params before the image is set.
       		stationLogo.getLayoutParams().height = (int) Math.round(newHeight);
       		// Resize the bitmap
       		Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, (int) maxWidth, (int) newHeight, true); 
       		// Show the resized image
       		stationLogo.setImageBitmap(resizedBitmap);   
		}

		// No placeholder is shown while the logo loads.
		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {
			
		}
    };
    
    // Listener to launch the respective social media URLs
    private View.OnClickListener socialMediaOnClickListener = new View.OnClickListener() {
		   @Override
		  public void onClick(View v) {
		   		// This ACTION_VIEW intent is used only by the YouTube and website branches; the
		   		// other branches build their own intents.
		   		Intent i = new Intent(Intent.ACTION_VIEW);
		   		switch (v.getId()) { 
            	    case R.id.image_facebook:	 	            	       
            	       // Facebook and Twitter open inside the app's own social media screen.
            	       // YouTube and the website go to whatever app handles ACTION_VIEW. An empty
            	       // or missing value shows the not-available alert instead.
            	       if (!TextUtils.isEmpty(config_facebookUrl)) {   // Alert if URL empty
                    	   Intent showSocialMedia = new Intent(ActivityStationInfo.this, ActivitySocialMedia.class); 
                    	   showSocialMedia.putExtra("config_stationSlogan", config_stationSlogan); 
                    	   showSocialMedia.putExtra("socialMediaType", "facebook"); 
                    	   showSocialMedia.putExtra("socialMediaUrl", config_facebookUrl); 
                    	   // Both social branches pass the slogan, a type tag and the URL, so
                    	   // ActivitySocialMedia can show either network.
                    	   startActivityForResult(showSocialMedia, REQUEST_CODE_SHOW_SOCIAL_MEDIA);
                       } else {
                    	   Utils.showAlert(ActivityStationInfo.this, getResources().getString(R.string.text_not_available), false);
                       }      
                       break;
            	    case R.id.image_twitter:	   
            	    	if (!TextUtils.isEmpty(config_twitterUrl)) {   // Alert if URL empty
                    	   Intent showSocialMedia = new Intent(ActivityStationInfo.this, ActivitySocialMedia.class); 
                    	   showSocialMedia.putExtra("config_stationSlogan", config_stationSlogan); 
                    	   showSocialMedia.putExtra("socialMediaType", "twitter"); 
                    	   showSocialMedia.putExtra("socialMediaUrl", config_twitterUrl);  
                    	   startActivityForResult(showSocialMedia, REQUEST_CODE_SHOW_SOCIAL_MEDIA);
	                    } else {
	                 	   Utils.showAlert(ActivityStationInfo.this, getResources().getString(R.string.text_not_available), false);
	                    }      
	                    break;
            	    case R.id.image_youtube:
	            	    if (!TextUtils.isEmpty(config_youtubeUrl)) {   // Alert if URL empty
	                        // The YouTube URL is used exactly as given; unlike the website, no
	                        // scheme is added.
	                        i.setData(Uri.parse(config_youtubeUrl));
	                        startActivity(i); 
	                    } else {
	                 	   Utils.showAlert(ActivityStationInfo.this, getResources().getString(R.string.text_not_available), false);
	                    }       
	                    break;
            	    case R.id.station_website:
            	    	if (!TextUtils.isEmpty(config_stationUrl)) {   // Alert if URL empty
                 	       if (!config_stationUrl.startsWith("http://") && !config_stationUrl.startsWith("https://")) {
                 	    	  config_stationUrl = "http://" + config_stationUrl;
                 	       }
                            i.setData(Uri.parse(config_stationUrl));
                            startActivity(i); 
                        } 	else {
                    	   Utils.showAlert(ActivityStationInfo.this, getResources().getString(R.string.text_not_available), false);
                        }        
                        break;
            	    case R.id.station_email:
            	    	if (!TextUtils.isEmpty(config_stationEmail)) {   // Alert if address empty
                            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                            // The message/rfc822 type narrows the chooser to apps that send email.
                            // The subject reads text_email_subject, the app name, then "App",
                            // joined by spaces.
                            emailIntent.setType("message/rfc822");
                            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{config_stationEmail});
                            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, 
                            		getResources().getString(R.string.text_email_subject) + " " +
                            		getResources().getString(R.string.app_name) + " " + 
                            		"App");
                            // The chooser makes the user pick an app on every tap instead of using
                            // a saved default.
                            startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.label_email_chooser)));
                        } else {
                    	   Utils.showAlert(ActivityStationInfo.this, getResources().getString(R.string.text_not_available), false);
                        }       
                        break;
            	    case R.id.station_call:
                    	if (!TextUtils.isEmpty(config_stationPhone)) {   // Alert if number empty
                   		    try {
	                			// ACTION_CALL places the call directly instead of opening the
	                			// dialer with the number filled in.
	                			Intent callIntent = new Intent(Intent.ACTION_CALL);
	                			// The number is appended to "tel:" as stored, e.g. "5551234"
	                			// becomes "tel:5551234".
	                			callIntent.setData(Uri.parse("tel:" + config_stationPhone));
	                			startActivity(callIntent);
							} catch (ActivityNotFoundException e) {
								Utils.showAlert(ActivityStationInfo.this, getResources().getString(R.string.text_not_available), false);
							}   
                        } else {
                    	   Utils.showAlert(ActivityStationInfo.this, getResources().getString(R.string.text_not_available), false);
                        }        
                        break;
            	    default:
            	 	    // Clicks from any other view id also show the not-available alert.
            	 	    Utils.showAlert(ActivityStationInfo.this, getResources().getString(R.string.text_not_available), false);
                     	break;
		   		} // End case 		    
            } // End onClick()
    };
    
}
