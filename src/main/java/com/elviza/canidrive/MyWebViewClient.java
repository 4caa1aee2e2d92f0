package com.elviza.canidrive;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MyWebViewClient extends WebViewClient {

	boolean haventFoundOneYet;
	double latitude;
	double longitude;
	String zipcode;
	final String TAG = "MyWebViewClient";
	private final int WAIT_TIME = 5000;

	/**
	 * Overriding shouldOverrideUrlLoading allows us to grab the URL, so a
	 * marker URL containing "JAKEWP11CALLTAXI" tells us the user asked for a
	 * taxi. The if statement then takes care of setting the WebView with the
	 * correct page.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// The marker may appear anywhere in the trimmed URL.
		if (url != null && url.trim().contains("JAKEWP11CALLTAXI")) {
			/* This will find a local taxi and load the page */
			findLocalTaxi(view);
		} else if (url.startsWith("tel:")) {
			/* If it's a phone number we want to open the dialer */
			Intent i = new Intent(Intent.ACTION_DIAL);
			i.setData(Uri.parse(url));
			view.getContext().startActivity(i);
		} else {
			view.loadUrl(url);
		}
		// Returning true stops the WebView from loading the URL itself, so every branch above
		// handles it.
		return true;
	}

	public void findLocalTaxi(final WebView view) {
		final Context context = view.getContext();
		final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		final Timer timer = new Timer();
		// Reset for every search so the first fix of this request is handled.
		haventFoundOneYet = true;
		
		final ProgressDialog loadingBar = ProgressDialog.show(context, "",
				"Loading. Please wait...", true);

		// Define the criteria how to select the location provider
		Criteria criteria = new Criteria();
		criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);

		final LocationListener locationListener = new LocationListener() {

			@Override
			public void onLocationChanged(final Location location) {
				Log.i(TAG, "OnLocationChanged() - haventFoundOneYet = "
								+ haventFoundOneYet);

				// Cancel timeout timer
				timer.cancel();

				// the update can come in more than once; only handle the first
				if (haventFoundOneYet) {
					// The flag is cleared before geocoding, so a second fix that arrives during
					// the lookup is ignored.
					haventFoundOneYet = false;
					if (location != null) {
						longitude = location.getLongitude();
						latitude = location.getLatitude();
					}
					/*
					 * Perform reverse geocoding to obtain zipcode based on the
					 * given longitude/latitude, not perfect, but sufficient.
					 */
					Geocoder gcd = new Geocoder(context, Locale.getDefault());
					List<Address> addresses;
					try {
						// With no fix, this geocodes the coordinates kept from an earlier search,
						// or 0.0, 0.0 on the first one.
						addresses = gcd.getFromLocation(latitude, longitude, 1);

						if (addresses.size() > 0) {
							zipcode = addresses.get(0).getPostalCode();
						}
					} catch (Exception e) {
						Log.e("Main", "Error with geocoder: " + e);
						lm.removeUpdates(this);
					}

					Log.i("Main", "long: " + longitude + " lat: " + latitude
							+ " zip: " + zipcode);

					// The zipcode field is kept across searches, so a lookup that finds no address
					// reuses the previous zipcode.
					if (zipcode == null || zipcode.equals("")) {
						// no zipcode, search without one
						view.loadUrl("http://www.google.com/search?q=taxi+-limo");
						loadingBar.dismiss();

					} else {
						view.loadUrl("http://www.google.com/search?q=taxi+"
								+ zipcode + "+-limo");
						loadingBar.dismiss();
					}
				}

				lm.removeUpdates(this);
			}

			@Override
			public void onProviderDisabled(String provider) {

				/*
				 * Cancel timeout timer
				 */
				timer.cancel();
				Log.i(TAG, "onProviderDisabled()");
				// The disabled provider's last known fix is used instead of waiting for an update.
				Location location = lm.getLastKnownLocation(provider);
				if (location != null) {
					longitude = location.getLongitude();
					latitude = location.getLatitude();
				}
				/*
				 * Perform reverse geocoding to obtain zipcode based on the
				 * given longitude/latitude, not perfect, but sufficient.
				 */
				Geocoder gcd = new Geocoder(context, Locale.getDefault());

				List<Address> addresses;
				try {
					addresses = gcd.getFromLocation(latitude, longitude, 1);

					if (addresses.size() > 0) {

						Log.i(TAG, "Geocoder address: "
								+ addresses.get(0).toString());
						zipcode = addresses.get(0).getPostalCode();

					}


				} catch (Exception e) {
					Log.e("Main", "Error with geocoder: " + e);
					lm.removeUpdates(this);
				}

				Log.i("Main", "long: " + longitude + " lat: " + latitude
						+ " zip: " + zipcode);
				if (zipcode == null || zipcode.equals("")) {
					// no zipcode, search without one
					view.loadUrl("http://www.google.com/search?q=taxi+-limo");
					loadingBar.dismiss();

				} else {
					view.loadUrl("http://www.google.com/search?q=taxi+"
							+ zipcode + "+-limo");
					loadingBar.dismiss();
				}
				lm.removeUpdates(this);
			}

			@Override
			public void onProviderEnabled(String provider) {
				Log.i(TAG, "onProviderEnabled()");
			}

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {

				Log.i(TAG, "onStatusChanged() - Provider = " + provider);
			}
		};

		final String bestProvider = lm.getBestProvider(criteria, true);
		Log.i(TAG, "bestProvider = " + bestProvider);

		// With no enabled provider there is nothing to wait for, so the search runs at once
		// without a zipcode.
		if (bestProvider != null) {
			// At most one update every 5000 ms, with no minimum distance.
			lm.requestLocationUpdates(bestProvider, WAIT_TIME, 0,
					locationListener);
			Log.i(TAG, "requested updates");

			/*
			 * Creates a timeout task and set it up to start on a new thread
			 * from now in 4000 milliseconds. Reduce this value if the wait time
			 * is too long.
			 */
			Log.i(TAG, "before timer");
			// This runs on the Timer's own thread, not the thread that called findLocalTaxi.
			final TimerTask stopTask = new TimerTask() {

				@Override
				public void run() {
					Log.i(TAG, "Times up!");

					// stops the location provider
					lm.removeUpdates(locationListener);
					// The page and the dialog belong to the UI thread, where the fix is handled too,
					// so only the first of the two loads a page.
					view.post(new Runnable() {

						@Override
						public void run() {
							if (haventFoundOneYet) {
								// Clearing the flag here means a fix that arrives after the timeout
								// loads no second page.
								haventFoundOneYet = false;

								// search without a zipcode
								view.loadUrl("http://www.google.com/search?q=taxi+-limo");
								loadingBar.dismiss();
							}
						}
					});

					// tidy up Timer
					timer.cancel();
				}
			};

			// The timeout fires after WAIT_TIME - 1000 = 4000 ms, before the 5000 ms minimum
			// interval between updates passes.
			timer.schedule(stopTask, WAIT_TIME-1000);
			Log.i(TAG, "after timer");
		} else {
			view.loadUrl("http://www.google.com/search?q=taxi+-limo");
			loadingBar.dismiss();
		}
	}
}
