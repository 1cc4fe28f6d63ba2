/*
 * Shows a splash screen while a background task downloads the station's XML configuration, asks
 * the ad server for preroll banner, video and audio assets, and builds the menu string. On
 * success, onPostExecute saves every value into the "stationConfig" shared preferences and, after
 * a fixed delay, runs the prerolls in the order banner, video, audio before starting
 * ActivityPlayer and finishing. The prerolls hand off through shared fields: the URLs filled by
 * the fetch methods and the playing flags. Each step ends by starting the next preroll whose URL
 * is non-empty and which is not already playing, or by opening the player. If any part of the
 * configuration parse throws, only a connection alert is shown.
 */
package com.dalviren.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.splunk.mint.Mint;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * The MediaPlayer listener methods serve the preroll audio player, which registers this activity
 * as its prepared, buffering, error and completion listener.
 */
public class ActivitySplashScreen extends Activity implements
		MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    /**
     * Delay in milliseconds between a successful fetch and the first preroll or the player: 4000
     * ms is 4 seconds.
     */
    private static int SPLASH_TIME_OUT = 4000;
		/**
		 * Either "p" or "l" and sent to the ad server as deviceOrientation; the "p" default stays
		 * when the configuration reports neither portrait nor landscape.
		 */
		static String config_deviceOrientation = "p";
    /**
     * Set only at the very end of doInBackground, so it is true only when the whole parse and menu
     * build finished without an exception.
     */
    private boolean didRetrieveConfig;
    /**
     * audioFocusRequest holds the result of requestAudioFocus from playPrerollAudio and is checked
     * both before preparing and again in onPrepared.
     */
    public static AudioManager audioManager;
    public static int audioFocusRequest;
    /**
     * "t" for large and larger screen layouts, "p" for all others; set in onCreate and sent with
     * each ad request.
     */
    static String deviceType;
    /**
     * Created only in onPostExecute on success; every path that opens the player uses it, and
     * those paths run only after it exists.
     */
    private Intent playerIntent;
    /**
     * Comma-separated "label|number" entries, always ending in "exit|106" when the parse succeeds.
     */
    private String menuItems = "";
    
    private String config_myCallSign;
    private String config_myAuthToken;
    private boolean config_enableStream;
    private String config_playSessionId;
    private String config_stationSlogan;
    private String config_stationInfo;
    private String config_stationEmail;
    private String config_stationPhone;
    private String config_facebookUrl;
    private String config_twitterUrl;
    private String config_youtubeUrl;
    private String config_stationUrl;
    private String config_logoUrl;
    private String config_streamUrl;
    private String config_statusUrl;
    private int config_songChange_hf_check;
    private int config_songChange_hf_padding;
    private String config_blackoutCheckUrl;
    private String config_mediaRateUrl;
    private String config_showAlbumArt;
    private String config_showSongInfo;
    private boolean config_buySong;
    private boolean config_sleepTimer;
    private boolean config_alarmClock;
    private String config_playlistUrl;
    private String config_streamStartMode;
    private String config_defaultAlbumArt;
    private int config_dcsTriggerDelay;
    /**
     * Device clock minus server clock in milliseconds, worked out in onPostExecute and 0 when the
     * server time cannot be parsed.
     */
    private long config_timeOffset;
    private String config_localServerTsUtc;
    private boolean config_showAds;
    private int config_bannerRotationFqcy;
    private int config_prerollBannerDuration;
    private String config_playerAdvertisingMode;
    private String config_adCampaignGetUrl;
    private String config_geoCtCode;
    private int config_geoDmaCode;
    private String config_sGenre;
    private boolean config_sLocaFillOnAdnFail;
    private boolean config_sTerrFillOnLocalFail;
    private boolean config_sBedFillOnAllFail;
    private String config_sBedFillFileName;
    private String config_rejoinPriority;
    private boolean adReplacementStatus;
    /**
     * Entries separated by "|", each with seven "^"-separated fields; empty when the configuration
     * lists no files.
     */
    private String config_odFileList = "";
    private boolean config_odAutoStart;
    private boolean config_ondemandFill;
    private String config_odPath;
    private String config_odCover;
    private String config_odStreamRoot;
    /**
     * Parallel lists: index i of each comes from the same stGstation element.
     */
    private ArrayList<String> config_arrayCallSigns = new ArrayList<String>();
    private ArrayList<String> config_arrayAuthTokens = new ArrayList<String>();
    private ArrayList<String> config_arrayStationSlogans = new ArrayList<String>();
    /**
     * Entries of the form "custom^label^url^index" separated by "|".
     */
    private String config_customMenuItems;
    private PrefetchData prefetchData;
    private SharedPreferences sharedPrefs;
    /**
     * Empty string means no such preroll; the fetch methods fill these on the background thread
     * and the playback chain tests length() > 0.
     */
    private String prbImageUrl = "";
    private String prbLinkUrl = "";
    private String prvVideoUrl = "";
    private String praImageUrl = "";
    private String praLinkUrl = "";
    private String praAudioUrl = "";
    /**
     * prvVideoPlaying and praAudioPlaying mark a preroll as started, so the banner and video
     * endings never start the same preroll twice.
     */
    private boolean prvVideoPlaying = false;
    private boolean praAudioPlaying = false;
    /**
     * prbFilled is set and read only in getPrerollAudio, where it limits the image to the first
     * banner asset.
     */
    private boolean prbFilled = false;
    /**
     * When true after getPrerollVideo, getPrerollAudio is not called at all.
     */
    private boolean prvFilled = false;
    private ImageView ivPrbImage;
    private Handler handlerPrerollBanner;
    private Runnable runnablePrerollBanner;
    private SurfaceView prvSurfaceView;
    private SurfaceHolder prvSurfaceHolder;
    private MediaPlayer prvMediaPlayer;
    private Handler handlerPrerollVideo;
    private Runnable runnablePrerollVideo;
    private MediaPlayer praMediaPlayer;
    private Handler handlerPrerollAudio;
    private Runnable runnablePrerollAudio;
    private TextView theRemainingTime;
    /**
     * Taken from the launching intent; it may be null and is only stored in preferences when
     * non-null.
     */
    private String selectedOdFile = "";
		private Display display;
		private Point size;
		private int displayWidth;
		/**
		 * 73.125% of the display width in pixels, the side used to size banner images; for a
		 * 1080-pixel width it is 789.75, rounded to 790 wide by 658 high.
		 */
		private double newSize;
		
		/**
		 * Scales the loaded logo to 73.125% of the display width and keeps its aspect ratio; for a
		 * 1080-pixel display and a 400 x 200 bitmap the view becomes 790 x 395.
		 */
		private Target logoResize = new Target() {
      @Override
      public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
          ImageView theLogo = (ImageView)findViewById(R.id.imgLogo);
          
          // The preroll layout is looked up for prb_image when the current layout has no imgLogo
          // view.
          if (theLogo == null) {
          	theLogo = (ImageView)findViewById(R.id.prb_image);
	        }
          
          float originalWidth = bitmap.getWidth();
          float originalHeight = bitmap.getHeight();
          
          double newWidth = (double)displayWidth * 0.73125;
          // Height follows the bitmap's height-to-width ratio: 200 / 400 times 789.75 gives
          // 394.875, which rounds to 395.
          double newHeight = (originalHeight / originalWidth) * newWidth;
          
          theLogo.getLayoutParams().width = (int)Math.round(newWidth);
          theLogo.getLayoutParams().height = (int)Math.round(newHeight);
          
          theLogo.setImageBitmap(bitmap);
      }

      // A failed or empty load leaves the logo view as it was.
      @Override public void onBitmapFailed(Drawable errorDrawable) {}
      @Override public void onPrepareLoad(Drawable placeHolderDrawable) {}
	  };
	  
	  /**
	   * Focus changes are ignored; the same instance must be passed to requestAudioFocus and
	   * abandonAudioFocus so the right request is released.
	   */
	  AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
      public void onAudioFocusChange(int focusChange) {

      }
  };
				
	/**
	 * Sets orientation and screen class, stops any running PlayerService, shows the version and
	 * starts the configuration fetch on its own thread pool.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			// Start Mint
			Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
			
			audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			
			// Removes any image_blurred.png left in the external cache before the player is
			// started.
			File imagePath = new File(getExternalCacheDir() + "/image_blurred.png");
	    if (imagePath.exists()) {
	        imagePath.delete();
	    }
	    
			// SCREENLAYOUT_SIZE_MASK isolates the size class; LARGE and XLARGE compare as greater
			// or equal, so both give "t".
			deviceType = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
	                >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "t" : "p";
	                
	    final Configuration theConfig = getResources().getConfiguration();

			// The portrait_only resource overrides the device orientation and forces portrait.
			if (getResources().getBoolean(R.bool.portrait_only)){
			    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			    config_deviceOrientation = "p";
			}else {
  			if (theConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
	          config_deviceOrientation = "p";
			  } else if(theConfig.orientation==Configuration.ORIENTATION_LANDSCAPE){
	          config_deviceOrientation = "l";
			  }
			}

			// The layout must be set before any findViewById; the width captured just after sizes
			// both the logo and the preroll banner.
			setContentView(R.layout.activity_splash);
			display = getWindowManager().getDefaultDisplay();
			size = new Point();
			display.getSize(size);
			displayWidth = size.x;
			newSize = (double)displayWidth * 0.73125;
			
			// Kill the player service instance, if any
	    final Intent audioIntent = new Intent(this, PlayerService.class);

	    stopService(audioIntent);

			// Show version number on splash screen
			TextView appAboutLabel = (TextView) findViewById(R.id.appAboutLabel);
			PackageInfo pInfo = null;
	    try {
	        pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	    } catch (PackageManager.NameNotFoundException e1) {
	        e1.printStackTrace();
	    }
	    String versionName = pInfo.versionName;
	    String versionCode = Integer.toString(pInfo.versionCode);
			// The label shows the fixed product name, then versionName and versionCode separated
			// by " / ".
			appAboutLabel.setText("Cirrus\u00AE Mobile Player " + versionName + " / " + versionCode);

			selectedOdFile = getIntent().getStringExtra("selectedOdFile");

			// With a bounded queue of 80, threads beyond the 60 core threads are created only once
			// the queue is full. Idle threads, core threads too, die after 10 s.
			int corePoolSize = 60;
	    int maximumPoolSize = 80;
	    int keepAliveTime = 10;

	    // The queue holds up to 80 waiting tasks, the same number as the maximum pool size.
	    BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(maximumPoolSize);

			ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(
          corePoolSize,       // Initial pool size
          maximumPoolSize,    // Max pool size
          keepAliveTime,
          TimeUnit.SECONDS,
          workQueue);
			threadPoolExecutor.allowCoreThreadTimeOut(true);

			if (prefetchData != null) {
		    prefetchData.cancel(true);
		    prefetchData = null;
		  }

			prefetchData = new PrefetchData();
			// executeOnExecutor runs the fetch on this pool instead of AsyncTask's default serial
			// executor.
			prefetchData.executeOnExecutor(threadPoolExecutor);
	}
	
	/**
	 * doInBackground writes the fetched values into the activity's fields, and onPostExecute reads
	 * them on the UI thread; nothing else synchronises the two.
	 */
	private class PrefetchData extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Both extras must be present to be used; if either is missing, both call sign and
			// token come from string resources.
			if (getIntent().getStringExtra("this_callsign") != null && getIntent().getStringExtra("this_authtoken") != null) {
				config_myCallSign = getIntent().getStringExtra("this_callsign");
				config_myAuthToken = getIntent().getStringExtra("this_authtoken");
			} else {
				config_myCallSign = getResources().getString(R.string.call_sign);
				config_myAuthToken = getResources().getString(R.string.auth_token);
			}
			Mint.addExtraData("stationCallSign", config_myCallSign);

			// The call sign is appended directly to the control_url resource, followed by the
			// authToken and appVer parameters.
			String controlUrl = getResources().getString(R.string.control_url) + config_myCallSign + "&authToken=" + config_myAuthToken;
			
			try {
        // ---add the app version string to controlUrl---
        controlUrl += "&appVer=" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
        controlUrl += "&appVer=0.0";
      }
			
      try{
		    // The request blocks this background thread; any network or parse failure jumps to the
		    // catch and marks the configuration as failed.
		    Document myDoc = Jsoup.connect(controlUrl).get();
    		
		    // ---keep the auth token out of the log---
		    Log.w(ActivityPlayer.TAG,"controlUrl = " + controlUrl.replace("&authToken=" + config_myAuthToken, "&authToken=***"));

		    // ---isolate the required config elements for additional parsing to follow---
		    config_enableStream = myDoc.getElementsByTag("enableStream").text().equals("true");
		    config_playSessionId = myDoc.getElementsByTag("playSessionID").text();
		    // Only the first stationSlogan is read, because stGstation entries also contain
		    // stationSlogan tags that text() on all matches would join in; with none present,
		    // first() gives null and the parse fails.
		    config_stationSlogan = myDoc.getElementsByTag("stationSlogan").first().text();
		    config_stationInfo = myDoc.getElementsByTag("stationInfo").text();
		    config_stationEmail = myDoc.getElementsByTag("stationEmail").text();
		    config_stationPhone = myDoc.getElementsByTag("stationPhone").text();
		    config_facebookUrl = myDoc.getElementsByTag("socURLFacebook").text();
		    config_twitterUrl = myDoc.getElementsByTag("socURLTwitter").text();
		    config_youtubeUrl = myDoc.getElementsByTag("socURLYouTube").text();
		    config_stationUrl = myDoc.getElementsByTag("stationUrl").text();
		    config_logoUrl = myDoc.getElementsByTag("logoUrl").text();
		    config_streamUrl = myDoc.getElementsByTag("streamUrl").text();
		    config_showAds = myDoc.getElementsByTag("showAds").text().equals("true");
		    config_statusUrl = myDoc.getElementsByTag("statusUrl").text();

		    // Integer.valueOf throws on empty or non-numeric text, so a missing numeric tag aborts
		    // the whole parse and the error alert is shown.
		    config_songChange_hf_check = Integer.valueOf(myDoc.getElementsByTag("songChangeHfCheck").text());
		    config_songChange_hf_padding = Integer.valueOf(myDoc.getElementsByTag("songChangeHfPadding").text());
		    // Built from the call sign rather than read from the configuration.
		    config_blackoutCheckUrl = "http://stream-config.example/dx/blackout_check.cfm?stationCallSign=" + config_myCallSign;
		    config_mediaRateUrl = myDoc.getElementsByTag("mediaRateURL").text();

		    config_showAlbumArt = myDoc.getElementsByTag("dspAlbumArt").text();
		    config_showSongInfo = myDoc.getElementsByTag("dspSongData").text();

		    config_playlistUrl = "https://stream-config.example/dx/get_playlist_history.cfm?stationCallSign=" + config_myCallSign + "&authToken=" + config_myAuthToken;

		    config_streamStartMode = myDoc.getElementsByTag("streamStartMode").text();
		    config_defaultAlbumArt = myDoc.getElementsByTag("dftAlbumArt").text();
		    config_dcsTriggerDelay = Integer.valueOf(myDoc.getElementsByTag("dcsTriggerDelay").text());
		    config_buySong = myDoc.getElementsByTag("dspBuySong").text().equals("true");
		    config_sleepTimer = myDoc.getElementsByTag("dspSleepTimer").text().equals("true");
		    config_localServerTsUtc = myDoc.getElementsByTag("localServerTSUTC").text();
		    config_alarmClock = myDoc.getElementsByTag("dspAlarmClock").text().equals("true");
		    config_bannerRotationFqcy = Integer.valueOf(myDoc.getElementsByTag("bannerRotationFqcy").text());
		    config_prerollBannerDuration = Integer.valueOf(myDoc.getElementsByTag("prerollBannerDuration").text());
		    config_playerAdvertisingMode = myDoc.getElementsByTag("playerAdvertisingMode").text();
		    config_adCampaignGetUrl = myDoc.getElementsByTag("adCampaignGetUrl").text();
		    config_geoCtCode = myDoc.getElementsByTag("geoCtCode").text();
		    config_geoDmaCode = Integer.valueOf(myDoc.getElementsByTag("geoDMACode").text());
		    config_sGenre = myDoc.getElementsByTag("sGenre").text();
		    config_sLocaFillOnAdnFail = myDoc.getElementsByTag("sLocaFillOnAdnFail").text().equals("true");
		    config_sTerrFillOnLocalFail = myDoc.getElementsByTag("sTerrFillOnLocalFail").text().equals("true");
		    config_sBedFillOnAllFail = myDoc.getElementsByTag("sBedFillOnAllFail").text().equals("true");
		    config_sBedFillFileName = myDoc.getElementsByTag("sBedFillFileName").text();
		    config_rejoinPriority = myDoc.getElementsByTag("rejoinPriority").text();
    
        adReplacementStatus = myDoc.getElementsByTag("adReplacementStatus").text().equals("true");

        // ---fetch the preroll ads---
        getPrerollBanner();
		    getPrerollVideo();

		    // The audio request is skipped when a preroll video was found.
		    if (!prvFilled) {
		        getPrerollAudio();
		    }

		    // get(0) throws when there is no ondemand element, which fails the whole parse.
		    final Elements ondemandAttributes = myDoc.getElementsByTag("ondemand");
		    // ---set the ondemand feature autostart---
		    config_odAutoStart = ondemandAttributes.get(0).attr("autostart").equals("true");
		    config_ondemandFill = myDoc.getElementsByTag("onDemandFill").text().equals("true");
		    config_odPath = ondemandAttributes.get(0).attr("path");
		    config_odCover = ondemandAttributes.get(0).attr("cover");
		    config_odStreamRoot = myDoc.getElementsByTag("streamRoot").text();

		    final Elements filelistElements = myDoc.getElementsByTag("file");
		    for (int i = 0; i < filelistElements.size(); i++) {
	        final Element e = filelistElements.get(i);
	        String thisFilename = e.getElementsByTag("fileName").text();

	        // URLEncoder turns spaces into "+", replaced here by "%20": "My Show.mp3" becomes
	        // "My%20Show.mp3".
	        thisFilename = URLEncoder.encode(thisFilename, "utf-8").replaceAll("\\+", "%20");

	        final String thisFiledspname = e.getElementsByTag("fileDspName").text();
	        final String thisDuration = e.getElementsByTag("duration").text();

	        // Fields are display name, empty, cover, empty, duration, encoded file name and index,
	        // e.g. "Morning^^cover.jpg^^300^Morning%20Show.mp3^0".
	        config_odFileList += thisFiledspname + "^" + "^" + config_odCover + "^" + "^" + thisDuration + "^" + thisFilename + "^" + i;

	        // The separator goes only between entries, never after the last one.
	        if (i < filelistElements.size() - 1) {
            config_odFileList += "|";
	        }

		    }

		    // Each stGstation adds exactly one value to each of the three lists, keeping them the
		    // same length.
		    final Elements stationlistElements = myDoc.getElementsByTag("stGstation");
		    for (int i = 0; i < stationlistElements.size(); i++) {
             Element e = stationlistElements.get(i);
 	           String thisCallsign = e.getElementsByTag("callSign").text();
 	           String thisAuthtoken = e.getElementsByTag("authToken").text();
 	           String thisSlogan = e.getElementsByTag("stationSlogan").text();
 	           
 	           config_arrayCallSigns.add(thisCallsign);
 	           config_arrayAuthTokens.add(thisAuthtoken);
 	           config_arrayStationSlogans.add(thisSlogan);
		    }

		    // ---parse and store the appr. custom menu items---
		    config_customMenuItems = "";
		    final Elements customMenuElements = myDoc.getElementsByTag("menuItem");
		    for (int i = 0; i < customMenuElements.size(); i++) {
		        final Element e = customMenuElements.get(i);
		        final String thisLabel = e.getElementsByTag("label").text();
		        final String thisUrl = e.getElementsByTag("url").text();

		        // The loop index i becomes the fourth field, so items keep their document order.
		        config_customMenuItems += "custom^" + thisLabel + "^" + thisUrl + "^" + i;

		        if (i < customMenuElements.size()-1) {
	            config_customMenuItems += "|";
		        }

		    }
		    // ---end loop: parse and store the appr. custom menu items---

		    // ---populate a string with a comma-separated list corresponding to the menu items to be shown---
		    // ---NOTE: a pipe separates menu label from menu item number---
		    if (config_enableStream) {
		        // ---live stream
		        if (config_streamUrl.length() > 0 && config_streamStartMode.equals("live")) {
          		// Live stream needs both a stream URL and the "live" start mode.
          		menuItems += "live stream|1,";
          	}
		        // ---on-demand
		        if (config_odFileList.length() > 0) {
          		menuItems += "on demand|2,";
          	}
		        // ---sleep timer
		        if (config_sleepTimer) {
          		menuItems += "sleep timer|3,";
          	}
		        // ---alarm clock
		        if (config_alarmClock) {
          		menuItems += "alarm clock|4,";
          	}
		        // ---swap stations
		        if (config_arrayCallSigns.size() > 1) {
          		// Swapping needs at least two stations in the list.
          		menuItems += "swap stations|5,";
          	}
		        // ---custom menu item list string
		        if (config_customMenuItems.length() > 0) {
            	String[] customMenuTokens = config_customMenuItems.split("\\|");
            	for(int i = 0; i < customMenuTokens.length; i++) {
              	// Custom items are numbered down from 105: the first gets 105 and the second 104,
              	// e.g. "custom^News^u^0|105,".
              	menuItems += customMenuTokens[i] + "|" + (105 - i) + ",";
              }
		        }
		    }
		    // ---exit
		    menuItems += "exit|106";
		    // ---end populate string---

		    didRetrieveConfig = true;

      } catch (Exception e) {
			    // ---error marker---
       	didRetrieveConfig = false;
      	// ---detected an error reading the station configuration file---
			  e.printStackTrace();
      }
			return null;
	}

		/*
		 * Create a new Handler to start the next Activity then
		 * close this activity so that the user won't turn back
		 * to it by pressing the Back button
		 */
		@Override
		protected void onPostExecute(Void result) {
				// Runs on the UI thread after doInBackground, whether the fetch succeeded or not.
				super.onPostExecute(result);
					
				// The logo is requested on both the success and the failure path.
				Picasso.with(ActivitySplashScreen.this)
        			 .load(TextUtils.isEmpty(config_logoUrl) ? null : config_logoUrl)
			           .into(logoResize);
					
				if (didRetrieveConfig) {
					playerIntent = new Intent(ActivitySplashScreen.this, ActivityPlayer.class);
					playerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					// ---save the fetched station config into the preference file---
					sharedPrefs = getSharedPreferences("stationConfig", MODE_PRIVATE);

					SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
					sharedPrefsEditor.putString("config_myCallSign", config_myCallSign);
					sharedPrefsEditor.putString("config_myAuthToken", config_myAuthToken);
					sharedPrefsEditor.putBoolean("config_enableStream", config_enableStream);
					sharedPrefsEditor.putString("config_playSessionId", config_playSessionId);
					sharedPrefsEditor.putString("config_stationSlogan", config_stationSlogan);
					sharedPrefsEditor.putString("config_stationInfo", config_stationInfo);
					sharedPrefsEditor.putString("config_stationEmail", config_stationEmail);
					sharedPrefsEditor.putString("config_stationPhone", config_stationPhone);
					sharedPrefsEditor.putString("config_facebookUrl", config_facebookUrl);
					sharedPrefsEditor.putString("config_twitterUrl", config_twitterUrl);
					sharedPrefsEditor.putString("config_youtubeUrl", config_youtubeUrl);
					sharedPrefsEditor.putString("config_stationUrl", config_stationUrl);
					sharedPrefsEditor.putString("config_logoUrl", config_logoUrl);
					sharedPrefsEditor.putString("config_streamUrl", config_streamUrl);
                    sharedPrefsEditor.putString("config_streamStartMode", config_streamStartMode);
					sharedPrefsEditor.putString("config_defaultAlbumArt", config_defaultAlbumArt);
                    sharedPrefsEditor.putInt("config_dcsTriggerDelay", config_dcsTriggerDelay);
					sharedPrefsEditor.putString("config_statusUrl", config_statusUrl);
                    sharedPrefsEditor.putInt("config_songChange_hf_check", config_songChange_hf_check);
                    sharedPrefsEditor.putInt("config_songChange_hf_padding", config_songChange_hf_padding);
			    	sharedPrefsEditor.putString("config_playlistUrl", config_playlistUrl);
					sharedPrefsEditor.putBoolean("config_buySong", config_buySong);
					sharedPrefsEditor.putString("config_blackoutCheckUrl", config_blackoutCheckUrl);
					sharedPrefsEditor.putString("config_mediaRateUrl", config_mediaRateUrl);
			    	sharedPrefsEditor.putString("config_showAlbumArt", config_showAlbumArt);
			    	sharedPrefsEditor.putString("config_showSongInfo", config_showSongInfo);

			    	try {
				       // The server time is parsed strictly as "dd MMM yyyy HH:mm:ss" in UTC with
				       // US month names.
				       SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.US);
				       formatter.setLenient(false);
				       formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

				       Date curDate = new Date();
				       Date serverDate = formatter.parse(config_localServerTsUtc);

				       long curMillis = curDate.getTime();
				       long serverMillis = serverDate.getTime();

				       // Positive when the device clock runs ahead of the server: a device 5000 ms
				       // ahead gives 5000, one 5000 ms behind gives -5000.
				       config_timeOffset = curMillis - serverMillis;

				    } catch(Exception e) {
				       e.printStackTrace();
				       // An empty or unparseable server time, or one not matching the strict
				       // format, gives an offset of 0.
				       config_timeOffset = 0;
				    }

				    sharedPrefsEditor.putLong("config_timeOffset", config_timeOffset);
			    	sharedPrefsEditor.putBoolean("config_showAds", config_showAds);
			    	sharedPrefsEditor.putInt("config_bannerRotationFqcy", config_bannerRotationFqcy);
			    	sharedPrefsEditor.putInt("config_prerollBannerDuration", config_prerollBannerDuration);
			    	sharedPrefsEditor.putString("config_playerAdvertisingMode", config_playerAdvertisingMode);
			    	sharedPrefsEditor.putString("config_adCampaignGetUrl", config_adCampaignGetUrl);
			    	sharedPrefsEditor.putString("config_geoCtCode", config_geoCtCode);
			    	sharedPrefsEditor.putInt("config_geoDmaCode", config_geoDmaCode);
			    	sharedPrefsEditor.putString("config_sGenre", config_sGenre);
			    	sharedPrefsEditor.putBoolean("config_sLocaFillOnAdnFail", config_sLocaFillOnAdnFail);
			    	sharedPrefsEditor.putBoolean("config_sTerrFillOnLocalFail", config_sTerrFillOnLocalFail);
			    	sharedPrefsEditor.putBoolean("config_sBedFillOnAllFail", config_sBedFillOnAllFail);
			    	sharedPrefsEditor.putString("config_sBedFillFileName", config_sBedFillFileName);
			    	sharedPrefsEditor.putString("config_rejoinPriority", config_rejoinPriority);
			    	sharedPrefsEditor.putBoolean("adReplacementStatus", adReplacementStatus);

			    	// ---store the appr. on-demand data into the preferences---
			    	sharedPrefsEditor.putString("config_odFileList", config_odFileList);
    
			    	sharedPrefsEditor.putBoolean("config_odAutoStart", config_odAutoStart);
			    	sharedPrefsEditor.putBoolean("config_ondemandFill", config_ondemandFill);
			    	sharedPrefsEditor.putString("config_odPath", config_odPath);
				  	sharedPrefsEditor.putString("config_odCover", config_odCover);
				  	sharedPrefsEditor.putString("config_odStreamRoot", config_odStreamRoot);

				  	// ---store the station scan mode options into the preferences---
				  	// The lists are parallel, so each is kept in order and whole, joined by "|".
				  	sharedPrefsEditor.putString("config_arrayCallSigns", TextUtils.join("|", config_arrayCallSigns));

				  	sharedPrefsEditor.putString("config_arrayAuthTokens", TextUtils.join("|", config_arrayAuthTokens));

				  	sharedPrefsEditor.putString("config_arrayStationSlogans", TextUtils.join("|", config_arrayStationSlogans));

				  	// ---store parsed custom menu items into the preferences---
				  	sharedPrefsEditor.putString("config_customMenuItems", config_customMenuItems);

				  	// ---store the appr. menu items data into the preferences---
				  	sharedPrefsEditor.putString("config_menuItems", menuItems);

				  	// When no file was passed in, any value already stored under selectedOdFile is
				  	// left as it was.
				  	if (selectedOdFile != null) {
				  		sharedPrefsEditor.putString("selectedOdFile", selectedOdFile);
				  	}

				  	// ---commit the preference changes---
			  		sharedPrefsEditor.commit();

						// After SPLASH_TIME_OUT the first preroll whose URL is non-empty starts,
						// in the order banner, video, audio; with none, the player opens.
						new Handler().postDelayed(new Runnable() {
	        		@Override
				    		// --- using a Handler to run a timer before starting this new Activity
				    		// --- and will close this Activity
	        		public void run() {

				    			// The preroll layout replaces the splash only when some preroll
				    			// exists; the prb_image, time_remain, video_surface and btnClose
				    			// lookups that follow rely on it.
				    			if (prbImageUrl.length() > 0 || prvVideoUrl.length() > 0 || praAudioUrl.length() > 0) {
	                // --- use the preroll layout instead---
	                setContentView(R.layout.activity_preroll_banner);
          			}

				    			if (prbImageUrl.length() > 0) {

				    				theRemainingTime = (TextView) findViewById(R.id.time_remain);
		                theRemainingTime.setVisibility(View.VISIBLE);
		                // The configured duration is in seconds: 10 becomes 10000 ms, ticking once
		                // a second.
		                countdownTimer theTimer = new countdownTimer(config_prerollBannerDuration * 1000, 1000);
		                theTimer.start();

				    				ivPrbImage = (ImageView) findViewById(R.id.prb_image);
		                
		                ivPrbImage.setOnClickListener(new View.OnClickListener() {
					            @Override
					            public void onClick(View v) {
					            	// An empty link does nothing; a link no installed app can open
					            	// shows the invalid-URL toast.
					            	if (prbLinkUrl.length() > 0) {
						            	try {
					                Intent prbLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(prbLinkUrl));
							              startActivity(prbLinkIntent);
						            	} catch (ActivityNotFoundException e) {
					                	e.printStackTrace();
					                	Toast.makeText(ActivitySplashScreen.this, getResources().getString(R.string.text_invalid_url), Toast.LENGTH_SHORT).show();
						                }
					              }
					            }
					            
					        });
					        
					        // The banner is resized to newSize by newSize times 0.8333, e.g. 790 x
					        // 658 on a 1080-pixel display.
					        Picasso.with(ActivitySplashScreen.this)
					      		.load(prbImageUrl)
					      		.resize((int)Math.round(newSize), (int)Math.round(newSize * 0.8333))
					        	.into(ivPrbImage);
									
                  // The close button skips the banner at once and takes the same next step as the
                  // banner timeout.
                  Button btnPrbClose = (Button) findViewById(R.id.btnClose);
                  btnPrbClose.setVisibility(View.VISIBLE);

                  btnPrbClose.setOnClickListener(new View.OnClickListener() {
			              @Override
			              public void onClick(View v) {
                    	ivPrbImage.setVisibility(View.GONE);
	                  	// Removing the pending timeout keeps it from making a second transition
	                  	// later.
	                  	handlerPrerollBanner.removeCallbacks(runnablePrerollBanner);
	                  	// A preroll that is still playing is skipped: its player is released first.
	                  	if (prvVideoPlaying && prvMediaPlayer != null) {
	                  		prvMediaPlayer.release();
	                  	}
	                  	if (praAudioPlaying) {
	                  		praMediaPlayer.release();
	                  		audioManager.abandonAudioFocus(afChangeListener);
	                  	}
                    	// After the banner comes the video if one exists and has not started, then
                    	// the audio under the same rule, then the player.
                    	if (prvVideoUrl.length() > 0 && !prvVideoPlaying) {
                        playPrerollVideo(prvVideoUrl);
                    	} else if (praAudioUrl.length() > 0 && !praAudioPlaying) {
                        playPrerollAudio(praAudioUrl);
                    	} else {
                        if (prefetchData != null && prefetchData.getStatus() == Status.RUNNING) {
                            prefetchData.cancel(true);
                            prefetchData = null;
                        }

                        startActivity(playerIntent);
                        finish();
                    	}
			              }
                  });

					        // Runs when the banner duration ends and takes the same next step as
					        // the close button.
					        runnablePrerollBanner = new Runnable() {
					        	@Override
					        	public void run() {
						        	ivPrbImage.setVisibility(View.GONE);
						        	if (prvVideoUrl.length() > 0 && !prvVideoPlaying) {
					              playPrerollVideo(prvVideoUrl);
						        	} else if (praAudioUrl.length() > 0 && !praAudioPlaying) {
					              playPrerollAudio(praAudioUrl);
						        	} else {
					              if (prefetchData != null && prefetchData.getStatus() == Status.RUNNING) {
					                  prefetchData.cancel(true);
					                  prefetchData = null;
					              }
			
					              startActivity(playerIntent);
					              finish();
						        	}
					        	}
					        };

					        handlerPrerollBanner = new Handler();
					        // Posted once with the same duration as the countdown, e.g. 15 seconds
					        // gives 15000 ms.
					        handlerPrerollBanner.postDelayed(runnablePrerollBanner, config_prerollBannerDuration * 1000);
				    			} else if (prvVideoUrl.length() > 0) {
				        		playPrerollVideo(prvVideoUrl);
				    			} else if (praAudioUrl.length() > 0) {
				        		playPrerollAudio(praAudioUrl);
				    			} else {
				        		if (prefetchData != null && prefetchData.getStatus() == Status.RUNNING) {
	                    prefetchData.cancel(true);
	                    prefetchData = null;
				        		}

				        		startActivity(playerIntent);
	                	finish();
	            		}
	        		}
	    			}, SPLASH_TIME_OUT);
				} else {
		    	// ---error marker---
        	// ---display a connection error message---
					Utils.showAlert(ActivitySplashScreen.this, getResources().getString(R.string.text_cant_connect_2), true);
				}
		}

		@Override
		protected void onCancelled() {
		}

	}

	/**
	 * Runs on the background thread; it builds a PRB request, reads the JSON reply and fills
	 * prbImageUrl and prbLinkUrl when the count of filled assets is above zero. Any exception,
	 * such as a network error, a missing key or a non-numeric count, is logged and leaves both
	 * URLs empty, so the banner is skipped.
	 */
	private void getPrerollBanner() {
      Mint.logEvent("getPrerollBanner() called for " + config_myCallSign);
	    String adUrl = config_adCampaignGetUrl + "?stationCallSign=" + config_myCallSign + "&playerAdvertisingMode=" + config_playerAdvertisingMode 
	    		+ "&ctype=PRB" + "&adTypePos=1%7C1" + "&externalProvider=" + "&geoCTCode=" + config_geoCtCode + "&geoDMACode=" + config_geoDmaCode
	    		+ "&sGenre=" + config_sGenre + "&deviceType=" + deviceType + "&deviceOrientation=" + config_deviceOrientation;

	    try {
        // ---add the app version string to adUrl---
        adUrl += "&appVer=" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
        adUrl += "&appVer=0.0";
      }

	    try {
        String adResponse = Utils.getJsonAsString(adUrl);

        JSONObject adCampaignAssets = AdController.getAdCampaignJson(adResponse).getJSONObject("adCampaignAssets");
        String filledAssetCount = AdController.getAdCampaignJson(adResponse).getString("filledAssetCount");

        if (Integer.valueOf(filledAssetCount) > 0) {
        	String filledAssetTypesObjectName = AdController.getAdCampaignJson(adResponse).getString("filledAssetTypes");
        	// The whole filledAssetTypes value is used as the key into adCampaignAssets for this
        	// asset.
        	JSONObject thisFilledAsset = adCampaignAssets.getJSONObject(filledAssetTypesObjectName);
	    		if (thisFilledAsset != null) {
		        Log.d(ActivityPlayer.TAG, "Found a preroll banner.");
            Mint.logEvent("Found PRB for " + config_myCallSign);
		        
		        prbImageUrl = thisFilledAsset.getString("mediaSRC");
		        prbLinkUrl = thisFilledAsset.getString("link");
	    		} else {
	        	Log.d(ActivityPlayer.TAG, "No preroll banner.");
		        Mint.logEvent("No PRB for " + config_myCallSign);
	    		}
        } else {
        	Log.d(ActivityPlayer.TAG, "No preroll banner.");
	    		Mint.logEvent("No PRB for " + config_myCallSign);
        }
      } catch (Exception e) {
        	Log.d(ActivityPlayer.TAG, "Preroll banner error...");
           Mint.logEvent("PRB Error for " + config_myCallSign);

          e.printStackTrace();
      }
	}
    
	/**
	 * Sends a PRV request and walks the comma-separated filledAssetTypes; a PRV asset with
	 * mediaType VID sets prvVideoUrl. Each token overwrites prvFilled, so its final value comes
	 * from the last token: "BNR,PRV" with a VID asset ends true, while "PRV,BNR" ends false with
	 * prvVideoUrl still set.
	 */
	private void getPrerollVideo() {
      Mint.logEvent("getPrerollVideo() called for " + config_myCallSign);
	    String adUrl = config_adCampaignGetUrl + "?stationCallSign=" + config_myCallSign + "&playerAdvertisingMode=" + config_playerAdvertisingMode 
	    		+ "&ctype=PRV" + "&adTypePos=1%7C1" + "&externalProvider=" + "&geoCTCode=" + config_geoCtCode + "&geoDMACode=" + config_geoDmaCode
	    		+ "&sGenre=" + config_sGenre + "&deviceType=" + deviceType + "&deviceOrientation=" + config_deviceOrientation;

	    try {
        // ---add the app version string to adUrl---
        adUrl += "&appVer=" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
        adUrl += "&appVer=0.0";
      }

	    try {
        String adResponse = Utils.getJsonAsString(adUrl);

        JSONObject adCampaignAssets = AdController.getAdCampaignJson(adResponse).getJSONObject("adCampaignAssets");
        String filledAssetCount = AdController.getAdCampaignJson(adResponse).getString("filledAssetCount");

        if (Integer.valueOf(filledAssetCount) > 0) {
      		String filledAssetTypes = AdController.getAdCampaignJson(adResponse).getString("filledAssetTypes");
	    		// split(",") on "PRV" gives one token; on "PRV,BNR" it gives two.
	    		String[] filledAssetTypesTokens = filledAssetTypes.split(",");
	    		
          if (filledAssetTypesTokens.length > 0) {
	          for (int i = 0; i < filledAssetTypesTokens.length; i ++) {
			      	if (filledAssetTypesTokens[i].equals("PRV")) {
			      		JSONObject thisFilledAsset = adCampaignAssets.getJSONObject(filledAssetTypesTokens[i]);
			      		if (thisFilledAsset.getString("mediaType").equals("VID")) {
			      			prvFilled = true;

				        	Log.d(ActivityPlayer.TAG, "Found preroll video.");
			            Mint.logEvent("PRV found for " + config_myCallSign);
				          prvVideoUrl = thisFilledAsset.getString("mediaSRC");
			      		} else {
			      			prvFilled = false;

			        		Log.d(ActivityPlayer.TAG, "No preroll video.");
			            Mint.logEvent("No PRV for " + config_myCallSign);
			      		}
			      	} else {
			      		prvFilled = false;

			        	Log.d(ActivityPlayer.TAG, "No preroll video.");
							Mint.logEvent("No PRV for " + config_myCallSign);
			      	}
	          }
          }
        } else{
        	prvFilled = false;

        	Log.d(ActivityPlayer.TAG, "No preroll video.");
					Mint.logEvent("No PRV for " + config_myCallSign);
        }
      } catch (Exception e) {
      	// Any failure leaves prvFilled false, so the audio request is still made.
      	prvFilled = false;

      	Log.d(ActivityPlayer.TAG, "Preroll video error...");
        Mint.logEvent("PRV error for " + config_myCallSign);

        e.printStackTrace();
      }
	}
    
	/**
	 * Sends a PRA request and sorts each filled asset by mediaType: the first BNR asset becomes
	 * the image and link shown during the audio, and each AUD asset overwrites praAudioUrl, so the
	 * last one wins.
	 */
	private void getPrerollAudio() {
		Log.d(ActivityPlayer.TAG, "getPrerollAudio() called");
    Mint.logEvent("getPrerollAudio() called for " + config_myCallSign);

	    String adUrl = config_adCampaignGetUrl + "?stationCallSign=" + config_myCallSign + "&playerAdvertisingMode=" + config_playerAdvertisingMode 
	    		+ "&ctype=PRA" + "&adTypePos=1%7C1" + "&externalProvider=" + "&geoCTCode=" + config_geoCtCode + "&geoDMACode=" + config_geoDmaCode
	    		+ "&sGenre=" + config_sGenre + "&deviceType=" + deviceType + "&deviceOrientation=" + config_deviceOrientation;

	    try {
        // ---add the app version string to adUrl---
        adUrl += "&appVer=" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
        adUrl += "&appVer=0.0";
      }

	    try {
        String adResponse = Utils.getJsonAsString(adUrl);

        JSONObject adCampaignAssets = AdController.getAdCampaignJson(adResponse).getJSONObject("adCampaignAssets");
        String filledAssetCount = AdController.getAdCampaignJson(adResponse).getString("filledAssetCount");

        if (Integer.valueOf(filledAssetCount) > 0) {
        	String filledAssetTypes = AdController.getAdCampaignJson(adResponse).getString("filledAssetTypes");
	    		String[] filledAssetTypesTokens = filledAssetTypes.split(",");
	    		
	       	if (filledAssetTypesTokens.length > 0) {
		        Log.d(ActivityPlayer.TAG, "Found preroll audio.");
            Mint.logEvent("Found PRA for " + config_myCallSign);
	       		
	       		for (int i = 0; i < filledAssetTypesTokens.length; i ++) {
	       			// Every token must be a key in adCampaignAssets; a missing one throws and ends
	       			// the loop, keeping any URLs already set.
	       			JSONObject thisFilledAsset = adCampaignAssets.getJSONObject(filledAssetTypesTokens[i]);
	       			if (thisFilledAsset.getString("mediaType").equals("BNR") && !prbFilled) {
	       				prbFilled = true;
	       				
					        praImageUrl = thisFilledAsset.getString("mediaSRC");
					        praLinkUrl = thisFilledAsset.getString("link");
	       			} else if (thisFilledAsset.getString("mediaType").equals("AUD")) {	       			
					        praAudioUrl = thisFilledAsset.getString("mediaSRC");
	       			}
	       		}
		    	}
        } else {
        	Log.d(ActivityPlayer.TAG, "No preroll audio.");
            Mint.logEvent("No PRA for " + config_myCallSign);
        }
      } catch (Exception e) {
      	Log.d(ActivityPlayer.TAG, "Preroll audio error...");
        Mint.logEvent("PRA error for " + config_myCallSign);

        e.printStackTrace();
      }
	}

	/**
	 * Marks the video as playing, hides the banner image, and builds the player only once the
	 * video surface exists.
	 */
	private void playPrerollVideo(String url) {
		prvVideoPlaying = true;
    
    ivPrbImage = (ImageView) findViewById(R.id.prb_image);
    ivPrbImage.setVisibility(View.GONE);
    
    handlerPrerollVideo = new Handler();
    runnablePrerollVideo = new Runnable() {
    	@Override
    	public void run() {
    		// The surface becomes visible here; its holder gets a usable surface only after
    		// surfaceCreated, which is why the player is built there.
    		prvSurfaceView = (SurfaceView) findViewById(R.id.video_surface);
        prvSurfaceView.setVisibility(View.VISIBLE);
    			
    		prvSurfaceHolder = prvSurfaceView.getHolder();
    			
        prvSurfaceHolder.addCallback(new SurfaceHolder.Callback() {
        	@Override
          public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

          }

        	@Override
          public void surfaceDestroyed(SurfaceHolder holder) {

          }
  
          @Override
          public void surfaceCreated(SurfaceHolder holder) {

              try {
                  prvMediaPlayer = new MediaPlayer();
                  prvMediaPlayer.setDisplay(prvSurfaceHolder);
                  prvMediaPlayer.setDataSource(prvVideoUrl);
                  // prepareAsync() returns at once, and the video is sized and started once it
                  // is prepared. A URL that fails to load ends in the completion listener below,
                  // as no error listener is set; one that is refused at once throws into the catch.
                  prvMediaPlayer.prepareAsync();
                  
                  // The listeners are attached after prepareAsync(); MediaPlayer delivers its
                  // callbacks through the looper of the creating thread, here the main thread, so
                  // they arrive only after this method returns.
                  prvMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        int videoWidth = prvMediaPlayer.getVideoWidth();
                        int videoHeight = prvMediaPlayer.getVideoHeight();
                        
                        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();				//Find the width of the screen
                        ViewGroup.LayoutParams lp = prvSurfaceView.getLayoutParams();							//Get a layout parameter instance
                        
                        lp.width = screenWidth; 													//Set the layout params width to that of the screen
                        // Height keeps the video's aspect ratio at full screen width: 1280 x 720
                        // on a 1080-wide screen gives 720 / 1280 x 1080 = 607.5, cast down to 607.
                        lp.height = (int) (((float)videoHeight / (float)videoWidth) * (float)screenWidth); 	//Set the height, keeping the video's aspect ratio
                        prvSurfaceView.setLayoutParams(lp); 											//Set the width/height
                        
                        prvMediaPlayer.start();
                        
                        theRemainingTime = (TextView) findViewById(R.id.time_remain);
                        theRemainingTime.setVisibility(View.VISIBLE);
                        // getDuration() is only known once prepared, so the countdown starts here
                        // with the video length in milliseconds.
                        countdownTimer theTimer = new countdownTimer(prvMediaPlayer.getDuration(), 1000);
                        theTimer.start();
                    }

                  });
                  
                  prvMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                  
                  // ---when the preroll video ends, move on to the next preroll or the player---
                  prvMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                      public void onCompletion(MediaPlayer _mediaPlayer) {
                          // The player is released before moving on, then the audio preroll starts
                          // if there is one not yet playing, otherwise the player opens.
                          prvMediaPlayer.release();
                          
                          Log.d(ActivityPlayer.TAG, "Preroll video completed.");
                          
                          handlerPrerollVideo.removeCallbacks(runnablePrerollVideo);
    
                          if (praAudioUrl.length() > 0 && !praAudioPlaying) {
                              // ---the preroll video is finished, so start
                              // the preroll audio---
                              prvVideoPlaying = false;
                              playPrerollAudio(praAudioUrl);
                          } else {
                              if (prefetchData != null && prefetchData.getStatus() == Status.RUNNING) {
                                  prefetchData.cancel(true);
                                  prefetchData = null;
                              }
    
                              startActivity(playerIntent);
                              finish();
                          }
                      }
                  });
                  
              } catch (Exception e) {
              	// Reached when the player refuses the data source or the prepare call at once; it
              	// takes the same next step as a finished video.
              	Log.d(ActivityPlayer.TAG, "Preroll video playback error...");
                  e.printStackTrace();
                  prvMediaPlayer.release();
                  
                  handlerPrerollVideo.removeCallbacks(runnablePrerollVideo);
                  
                  if (praAudioUrl.length() > 0 && !praAudioPlaying) {
                      // ---the preroll video failed, so start the
                      // preroll audio---
                      prvVideoPlaying = false;
                      playPrerollAudio(praAudioUrl);
                  } else {
                      if (prefetchData != null && prefetchData.getStatus() == Status.RUNNING) {
                          prefetchData.cancel(true);
                          prefetchData = null;
                      }
                      
                      startActivity(playerIntent);
                      finish();
                  }
              }
                
          }

        });
    	}
    };
    
    runnablePrerollVideo.run();
	}

	/**
	 * The audio is prepared and started only when focus was granted; without focus the preroll
	 * is skipped and the player opens. The image, or the station logo when there is no image, is
	 * shown while the audio plays.
	 */
	private void playPrerollAudio(String url) {
      // The result is kept in audioFocusRequest and decides both whether the audio is prepared and
      // whether onPrepared starts it.
      audioFocusRequest = audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

      // Set before playback so the banner close button and the video's completion handler do not
      // start the audio a second time.
      praAudioPlaying = true;
        
      ivPrbImage = (ImageView) findViewById(R.id.prb_image);
      // A banner or video preroll before this one hid the image view.
      ivPrbImage.setVisibility(View.VISIBLE);
      prvSurfaceView = (SurfaceView) findViewById(R.id.video_surface);
      prvSurfaceView.setVisibility(View.GONE);
            
      // With an image from the PRA reply, it is shown and made clickable; otherwise the station
      // logo goes through logoResize, into imgLogo if the layout has one, else into prb_image.
      if (praImageUrl.length() > 0) {
      	ivPrbImage.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
          	if (praLinkUrl.length() > 0) {
            	try {
          			Intent prbLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(praLinkUrl));
        				startActivity(prbLinkIntent);
		          } catch (ActivityNotFoundException e) {
		            e.printStackTrace();
		            Toast.makeText(ActivitySplashScreen.this, getResources().getString(R.string.text_invalid_url), Toast.LENGTH_SHORT).show();
		          }
        		}
	      	}
		    });
		        
		    // Sized the same way as the preroll banner: newSize by newSize times 0.8333.
		    Picasso.with(this)
        			 .load(praImageUrl)
        			 .resize((int)Math.round(newSize), (int)Math.round(newSize * 0.8333))
        			 .skipMemoryCache()
        			 .into(ivPrbImage);
		   	
		  } else {
		  	Picasso.with(this)
        			.load(TextUtils.isEmpty(config_logoUrl) ? null : config_logoUrl)
      			  .skipMemoryCache()
              .into(logoResize);
		  }
    		
      handlerPrerollAudio = new Handler();
      // Run directly on the calling thread at the end of this method, not posted to
      // handlerPrerollAudio.
      runnablePrerollAudio = new Runnable() {
          @Override
          public void run() {
              praMediaPlayer = new MediaPlayer();
              // Without focus the player is released again and the station player opens.
              if (audioFocusRequest == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
              	try {
		              	praMediaPlayer.setDataSource(url);
		                // This activity's onPrepared starts playback and the countdown once the
		                // audio is ready.
		                praMediaPlayer.setOnPreparedListener(ActivitySplashScreen.this);
		                praMediaPlayer.setOnBufferingUpdateListener(ActivitySplashScreen.this);
		                praMediaPlayer.setOnErrorListener(ActivitySplashScreen.this);
		                praMediaPlayer.setOnCompletionListener(ActivitySplashScreen.this);
		                praMediaPlayer.prepareAsync();
              	} catch (Exception e) {
		            	e.printStackTrace();
		            }
              } else {
              	praMediaPlayer.release();
              	startActivity(playerIntent);
              	finish();
              	return;
              }
              
              try {
              		theRemainingTime = (TextView) findViewById(R.id.time_remain);
              		theRemainingTime.setVisibility(View.VISIBLE);
                  // Replaces the completion listener set above, so the end of the audio, or an
                  // error left unhandled by onError, releases the player, abandons focus and opens
                  // ActivityPlayer.
                  praMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                      public void onCompletion(MediaPlayer _mediaPlayer) {
                          praAudioPlaying = false;
                          
                          praMediaPlayer.release();
                          audioManager.abandonAudioFocus(afChangeListener);
                          
                          Log.d(ActivityPlayer.TAG, "Preroll audio completed.");
                          
                          handlerPrerollAudio.removeCallbacks(runnablePrerollAudio);
                          
                          if (prefetchData != null && prefetchData.getStatus() == Status.RUNNING) {
                              prefetchData.cancel(true);
                              prefetchData = null;
                          }
                          
                          startActivity(playerIntent);
                          finish();
                      }
                  });
              } catch (Exception e) {
                  e.printStackTrace();
              }
          }
      };
    
      runnablePrerollAudio.run();
	}

	/**
	 * Ends the whole process rather than just this activity, at any point on this screen,
	 * including during the configuration fetch.
	 */
	@Override
	public void onBackPressed() {
      // ---if the user presses Back while the preroll banner is being shown
      // (or slated to be shown), close the app entirely
      Mint.logEvent("User exited by skipping prerolls " + config_myCallSign);
      System.exit(0);
  }
    
  /**
   * Buffering progress is ignored.
   */
  @Override
  public void onBufferingUpdate(MediaPlayer theMP, int progress) {
  }

  /**
   * Starts the audio and its countdown only if focus was granted when it was requested. The
   * duration is known only once the audio is prepared.
   */
  @Override
  public void onPrepared(MediaPlayer _mediaplayer) {
      // ---start playing the preroll audio---
      if (audioFocusRequest == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
      	// Playback starts only with focus granted; otherwise the prepared player stays idle.
      	_mediaplayer.start();
      	countdownTimer theTimer = new countdownTimer(_mediaplayer.getDuration(), 1000);
      	theTimer.start();
      }
  }

  /**
   * Stops praMediaPlayer only while it is playing; praMediaPlayer must already exist when this is
   * called.
   */
  public void stop() {
  	if (praMediaPlayer.isPlaying()) {
        praMediaPlayer.stop();
    }
  }

  @Override
	public void onCompletion(MediaPlayer mp) {
      stop();
  }
    
  /**
   * Logs what twice and then extra, e.g. what 100 and extra 0 give "Media Player Error:  Non
   * standard (100) (100) 0".
   */
  @Override
  public boolean onError(MediaPlayer player, int what, int extra) {
      Log.d(ActivityPlayer.TAG, "MediaPlayer onError");

      StringBuilder sb = new StringBuilder();
      sb.append("Media Player Error: ");
      sb.append(" Non standard (");
      sb.append(what);
      sb.append(")");
      sb.append(" (" + what + ") ");
      sb.append(extra);
      Log.d(ActivityPlayer.TAG, sb.toString());
      // Returning false leaves the error unhandled, so MediaPlayer goes on to call the completion
      // listener, which moves on to the player.
      return false;
  }
    
  /**
  * Countdown timer to show the remaining preroll time
  *
  */

	public class countdownTimer extends CountDownTimer {

		public countdownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
	  public void onFinish() {

	  }

	  @SuppressLint("DefaultLocale")
	@Override
	  public void onTick(long millisUntilFinished) {
	    // 3,725,000 ms gives 3725 % 60 = 5 seconds, 62 % 60 = 2 minutes and 1 hour; hours wrap at
	    // 24.
	    int sec = (int)(millisUntilFinished / 1000) % 60;
	    int min = (int)(millisUntilFinished / (60*1000) % 60);
	    int hr = (int)(millisUntilFinished / (60*60*1000) % 24);
	      
	    // Each part is zero-padded to two digits, so the example shows 01:02:05.
	    String theSec = String.format("%02d", sec);
	    String theMin = String.format("%02d", min);
	    String theHr = String.format("%02d", hr);
	      
	    // The text is the remaining-time label from resources, a space, then HH:MM:SS.
	    theRemainingTime.setText(getResources().getString(R.string.text_preroll_remaining_time) + " " + theHr + ":" + theMin + ":" + theSec);
	  }
	} // end countdownTimer class
}
