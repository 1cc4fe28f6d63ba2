package com.dalviren.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.IOException;

import org.jsoup.Jsoup;

public class Utils {
	/**
	 * Shows the message in an alert with an OK button. With closeActivity, OK also finishes the
	 * activity.
	 */
	public static void showAlert(final Activity activity, String message, final boolean closeActivity) {
		new AlertDialog.Builder(activity)
			.setMessage(message)
			.setCancelable(false)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (closeActivity) {
						activity.finish();
					}
				}
			})
			.show();
	}

	/**
	 * Returns the body of a GET of the URL. A failed request or an error status throws.
	 */
	public static String getJsonAsString(String url) throws IOException {
		return Jsoup.connect(url).ignoreContentType(true).execute().body();
	}
}
