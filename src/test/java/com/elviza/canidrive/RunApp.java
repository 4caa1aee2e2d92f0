/*
 * Starts the activity under Robolectric and prints the loaded page. It then taps one link taken
 * from a system property (the taxi asset link by default) and, if a fix is given, feeds it as a
 * GPS location. Finally it prints the resulting page and any started activity.
 */
package com.elviza.canidrive;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app in Robolectric and taps one link:
 * mvn -q test -Dtest=RunApp [-Dlink=URL] [-Dfix=LAT,LON]
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	@Test
	public void run() {
		// Sends android.util.Log output to the console, so the app's logging is visible.
		ShadowLog.stream = System.out;
		CanIDriveActivity activity = Robolectric.setupActivity(CanIDriveActivity.class);
		WebView view = activity.findViewById(R.id.fullscreen_content);
		ShadowWebView shadowView = shadowOf(view);
		System.out.println("Page: " + shadowView.getLastLoadedUrl());

		String fix = System.getProperty("fix");
		LocationManager lm = activity.getSystemService(LocationManager.class);
		for (String provider : lm.getAllProviders()) {
			// GPS is enabled only with -Dfix; without it every provider is off, so a taxi tap
			// takes the no-provider path.
			shadowOf(lm).setProviderEnabled(provider, fix != null && provider.equals(LocationManager.GPS_PROVIDER));
		}
		shadowOf(activity).clearNextStartedActivities();
		String link = System.getProperty("link", "file:///android_asset/JAKEWP11CALLTAXI");
		shadowView.getWebViewClient().shouldOverrideUrlLoading(view, link);
		if (fix != null) {
			// Expects LAT,LON in decimal degrees; a value without a comma fails with
			// ArrayIndexOutOfBoundsException.
			String[] coordinates = fix.split(",");
			Location location = new Location(LocationManager.GPS_PROVIDER);
			location.setLatitude(Double.parseDouble(coordinates[0]));
			location.setLongitude(Double.parseDouble(coordinates[1]));
			shadowOf(lm).simulateLocation(location);
		}
		// Runs the main-looper tasks so that posted loads appear before printing.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Page: " + shadowView.getLastLoadedUrl());
		Intent started = shadowOf(activity).getNextStartedActivity();
		if (started != null) {
			System.out.println("Started: " + started.getAction() + " " + started.getData());
		}
	}
}
