/*
 * Drives the activity under Robolectric by tapping links through its WebViewClient and feeding
 * simulated GPS fixes, then reads the last URL loaded into the WebView after draining the main
 * looper. Each test starts with only GPS enabled, and the expected postal codes match rows of
 * StubGeocoder's table.
 */
package com.elviza.canidrive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class CanIDriveActivityTest {

	static final String TAXI = "file:///android_asset/JAKEWP11CALLTAXI";
	static final String SEARCH = "http://www.google.com/search?q=taxi+";
	/**
	 * The taxi search expected when no postal code is known: the query keeps only the -limo term.
	 */
	static final String PLAIN = SEARCH + "-limo";

	CanIDriveActivity activity;
	WebView view;
	LocationManager lm;

	@Before
	public void setUp() {
		activity = Robolectric.setupActivity(CanIDriveActivity.class);
		view = activity.findViewById(R.id.fullscreen_content);
		lm = activity.getSystemService(LocationManager.class);
		for (String provider : lm.getAllProviders()) {
			// Leaves GPS as the only enabled provider, so taxi taps wait for a GPS fix unless a
			// test turns it off.
			shadowOf(lm).setProviderEnabled(provider, provider.equals(LocationManager.GPS_PROVIDER));
		}
	}

	void tap(String url) {
		// Calls the client directly, as a link tap in the page would, so tel: and taxi handling
		// can be checked.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
	}

	void fix(double latitude, double longitude) {
		shadowOf(lm).simulateLocation(location(latitude, longitude));
	}

	Location location(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	String page() {
		// Runs the tasks queued on the main looper first, so loads that are posted there show up
		// in getLastLoadedUrl.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(view).getLastLoadedUrl();
	}

	@Test
	public void startLoadsPageWithTaxiLinkAndAsksForLocation() throws Exception {
		assertEquals("file:///android_asset/index.html", page());
		assertTrue(shadowOf(view).getWebViewClient() instanceof MyWebViewClient);
		assertTrue(new Scanner(activity.getAssets().open("index.html")).useDelimiter("\\A").next()
				.contains("href=\"JAKEWP11CALLTAXI\""));
		assertArrayEquals(new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);
	}

	@Test
	public void telLinkOpensDialer() {
		shadowOf(activity).clearNextStartedActivities();
		tap("tel:5551234");
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5551234", dial.getDataString());
	}

	@Test
	public void otherLinkLoadsInView() {
		tap("http://example.com/");
		assertEquals("http://example.com/", page());
	}

	@Test
	public void taxiWithoutProviderSearchesAtOnce() {
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		tap(TAXI);
		assertEquals(PLAIN, shadowOf(view).getLastLoadedUrl());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void taxiSearchesNearFix() {
		tap(TAXI);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// About 0.6 km from the 10001 row, well inside the 25 km limit, so the search gets that
		// code.
		fix(40.75, -73.99);
		assertEquals(SEARCH + "10001+-limo", page());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void fixWithoutAddressKeepsEarlierPostalCode() {
		tap(TAXI);
		// (0, 0) lies far beyond 25 km from every row, so the geocoder gives no address and no
		// code is known yet.
		fix(0, 0);
		assertEquals(PLAIN, page());
		tap(TAXI);
		fix(40.75, -73.99);
		tap(TAXI);
		fix(0, 0);
		assertEquals(SEARCH + "10001+-limo", page());
	}

	@Test
	public void noFixInTimeSearchesWithoutPostalCodeAndIgnoresLateFix() throws Exception {
		tap(TAXI);
		// Together the two sleeps pin the give-up delay to between 3 and 4.5 seconds after the
		// tap.
		Thread.sleep(3000);
		assertEquals("file:///android_asset/index.html", page());
		Thread.sleep(1500);
		// the timer thread leaves the page to the UI thread
		assertEquals("file:///android_asset/index.html", shadowOf(view).getLastLoadedUrl());
		assertEquals(PLAIN, page());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// This fix arrives after the timeout and must not replace the plain search.
		fix(40.75, -73.99);
		assertEquals(PLAIN, page());
	}

	@Test
	public void providerDisabledWhileWaitingGeocodesLastKnownFix() {
		// Near the 60601 row; turning GPS off before any fix arrives makes the client fall back to
		// this last known location.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(41.88, -87.62));
		tap(TAXI);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		assertEquals(SEARCH + "60601+-limo", page());
	}
}
