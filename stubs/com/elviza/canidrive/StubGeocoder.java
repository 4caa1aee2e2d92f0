/*
 * Reverse-geocodes from a fixed five-row table, giving at most one address and ignoring
 * maxResults, unlike Android's Geocoder, which queries a backend service for up to maxResults
 * matches.
 */
package com.elviza.canidrive;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the geocoding server behind Android's Geocoder, which can't be had under
 * Robolectric: reverse-geocodes against a small table of postal codes, giving the nearest
 * one within about 25 km.
 */
@Implements(Geocoder.class)
public class StubGeocoder {

	static final float MAX_DISTANCE = 25000;
	static final Object[][] POSTAL_CODES = {
		{ "10001", 40.7506, -73.9972 },
		{ "60601", 41.8858, -87.6181 },
		{ "94103", 37.7725, -122.4147 },
		{ "98101", 47.6114, -122.3305 },
		{ "02108", 42.3576, -71.0637 },
	};

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180) {
			throw new IllegalArgumentException("latitude or longitude out of range");
		}
		List<Address> addresses = new ArrayList<Address>();
		Object[] nearestRow = null;
		float nearest = MAX_DISTANCE;
		float[] distance = new float[1];
		for (Object[] row : POSTAL_CODES) {
			Location.distanceBetween(latitude, longitude, (Double) row[1], (Double) row[2], distance);
			if (distance[0] <= nearest) {
				nearest = distance[0];
				nearestRow = row;
			}
		}
		if (nearestRow != null) {
			Address address = new Address(Locale.getDefault());
			address.setPostalCode((String) nearestRow[0]);
			address.setLatitude((Double) nearestRow[1]);
			address.setLongitude((Double) nearestRow[2]);
			addresses.add(address);
		}
		return addresses;
	}
}
