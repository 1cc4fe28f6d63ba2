package com.dalviren.player;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

/**
 * The player screen, opened by the splash screen once the station config is stored. It shows
 * the banners that BannerService broadcasts and opens the station info screen.
 */
public class ActivityPlayer extends Activity {
	// Log tag shared by the app's classes
	public static final String TAG = "RadioPlayer";
	// Call sign of the station being played, read by the other screens
	public static String config_myCallSign;
	// Request code for showing the station info
	private static int REQUEST_CODE_SHOW_STATION_INFO = 2;
	// The stored config values that the station info screen reads
	private static final String[] STATION_INFO_KEYS = {"config_stationSlogan", "config_stationInfo",
		"config_stationEmail", "config_stationPhone", "config_facebookUrl", "config_twitterUrl",
		"config_youtubeUrl", "config_stationUrl", "config_logoUrl"};

	private SharedPreferences sharedPrefs;
	private boolean config_showAds;
	private ImageView bannerImage;
	private String bnrLinkUrl = "";

	// Shows each banner that BannerService broadcasts
	private BroadcastReceiver bannerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			bnrLinkUrl = intent.getStringExtra("bnrLinkUrl");
			Picasso.with(ActivityPlayer.this).load(intent.getStringExtra("bnrImageUrl")).into(bannerImage);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sharedPrefs = getSharedPreferences("stationConfig", MODE_PRIVATE);
		config_myCallSign = sharedPrefs.getString("config_myCallSign", "");
		setContentView(R.layout.activity_player);

		// The shared custom action bar, with the slogan cut to length_slogan
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(R.layout.action_bar);
		getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + getResources().getString(R.string.app_base_color))));
		String slogan = sharedPrefs.getString("config_stationSlogan", "");
		((TextView) findViewById(R.id.actionbar_text_station_slogan)).setText(
				slogan.substring(0, Math.min(slogan.length(), getResources().getInteger(R.integer.length_slogan))));

		// The menu icon has no use yet.
		findViewById(R.id.icon_menu).setVisibility(View.GONE);
		findViewById(R.id.icon_info).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent showStationInfo = new Intent(ActivityPlayer.this, ActivityStationInfo.class);
				for (String key : STATION_INFO_KEYS) {
					showStationInfo.putExtra(key, sharedPrefs.getString(key, ""));
				}
				startActivityForResult(showStationInfo, REQUEST_CODE_SHOW_STATION_INFO);
			}
		});

		bannerImage = (ImageView) findViewById(R.id.image_banner);
		bannerImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (bnrLinkUrl.length() > 0) {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(bnrLinkUrl)));
					} catch (ActivityNotFoundException e) {
						Toast.makeText(ActivityPlayer.this, getResources().getString(R.string.text_invalid_url), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		// Banner rotation: the same query values as the splash screen's ad requests, with
		// BannerService adding playerAdvertisingMode and adTypePos itself
		config_showAds = sharedPrefs.getBoolean("config_showAds", false);
		if (config_showAds) {
			String requestUrl = sharedPrefs.getString("config_adCampaignGetUrl", "") + "?stationCallSign=" + config_myCallSign
					+ "&ctype=BNR" + "&externalProvider=" + "&geoCTCode=" + sharedPrefs.getString("config_geoCtCode", "")
					+ "&geoDMACode=" + sharedPrefs.getInt("config_geoDmaCode", 0) + "&sGenre=" + sharedPrefs.getString("config_sGenre", "")
					+ "&deviceType=" + ActivitySplashScreen.deviceType + "&deviceOrientation=" + ActivitySplashScreen.config_deviceOrientation;
			try {
				requestUrl += "&appVer=" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				requestUrl += "&appVer=0.0";
			}

			registerReceiver(bannerReceiver, new IntentFilter(BannerService.BANNER_REQUEST_RESULT));
			Intent bannerIntent = new Intent(this, BannerService.class);
			bannerIntent.putExtra("requestUrl", requestUrl);
			bannerIntent.putExtra("playerAdvertisingMode", sharedPrefs.getString("config_playerAdvertisingMode", ""));
			bannerIntent.putExtra("config_bannerRotationFqcy", sharedPrefs.getInt("config_bannerRotationFqcy", 30));
			startService(bannerIntent);
		}
	}

	@Override
	protected void onDestroy() {
		if (config_showAds) {
			unregisterReceiver(bannerReceiver);
			stopService(new Intent(this, BannerService.class));
		}
		super.onDestroy();
	}
}
