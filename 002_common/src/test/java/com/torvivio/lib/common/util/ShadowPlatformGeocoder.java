package com.torvivio.lib.common.util;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The platform Geocoder for every instance, including the one ReverseGeocoder makes for itself
 * (Robolectric's ShadowGeocoder is set per instance): answers from ADDRESSES.
 */
@Implements(Geocoder.class)
public class ShadowPlatformGeocoder {
	static final List<Address> ADDRESSES = new ArrayList<>();

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		return new ArrayList<>(ADDRESSES.subList(0, Math.min(maxResults, ADDRESSES.size())));
	}
}
