/*
 * Runs one reverse geocoding lookup on its own thread. It asks the platform Geocoder first. If
 * that returns nothing and the thread has not been interrupted, it sends an HTTP request to a JSON
 * geocoding endpoint. The address, or null, goes to the Callback together with the caller's tag.
 * The endpoint base URL is static, so it is shared by every instance.
 */
package com.torvivio.lib.common.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReverseGeocoder extends Thread {
	private static final String TAG = ReverseGeocoder.class.getSimpleName();

	/**
	 * Called on the geocoder thread, not on the thread that started it; address is null when both
	 * lookups fail.
	 */
	public interface Callback {
		void onGeocoded(String address, Object tag);
	}

	private final Context mContext;
	private final double mLatitude;
	private final double mLongitude;
	private final Callback mCallback;
	private final Object mTag;

	private static final String GOOGLE_GEOCORDING_URL = "http://maps.google.com/maps/api/geocode/json";
	/**
	 * Read only when getAddressFromWeb builds its request, so setGeocodingUrl affects lookups that
	 * reach that step after the call.
	 */
	private static String sGeocodingUrl = GOOGLE_GEOCORDING_URL;

	/**
	 * Points the web fallback at another geocoding server's base URL.
	 */
	public static void setGeocodingUrl(String url) {
		sGeocodingUrl = url;
	}

	public ReverseGeocoder(Context context, double latitude, double longitude,
			Object tag, Callback callback) {
		super("geocoder_thread");

		mContext = context;
		mLatitude = latitude;
		mLongitude = longitude;
		mTag = tag;
		mCallback = callback;
	}

	@Override
	public void run() {
		String address = getAddress(mLatitude, mLongitude);
		// Thread.interrupted() tests and clears the interrupt status, so an interrupted thread
		// skips the network request and still reports null.
		if (address == null && !interrupted()) {
			address = getAddressFromWeb(mLatitude, mLongitude);
		}

		// The callback is reached even when address is null, so callers must handle a failed
		// lookup here.
		if (mCallback != null) {
			mCallback.onGeocoded(address, mTag);
		}
	}

	/**
	 * Joins every address line of the first match, each followed by a space, so lines "1 Main St"
	 * and "Springfield" give "1 Main St Springfield " with a trailing space. Returns null when
	 * there is no match, the coordinates are rejected or the lookup throws IOException.
	 */
	private String getAddress(double latitude, double longitude) {
		final Geocoder coder = new Geocoder(mContext);
		try {
			List<Address> list = coder.getFromLocation(mLatitude, mLongitude, 1);
			if (list != null && list.size() > 0) {
				Address addr = list.get(0);
				StringBuilder builder = new StringBuilder();
				int maxIndex = addr.getMaxAddressLineIndex();
				for (int i = 0; i <= maxIndex; i++) {
					builder.append(addr.getAddressLine(i)).append(" ");
				}

				return builder.toString();
			}
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "invalid location");
		} catch (IOException e) {
			Log.e(TAG, "failed to get address", e);
		}

		return null;
	}

	private String getAddressFromWeb(double latitude, double longitude) {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		// Retries a failed request up to 5 times; true allows a retry even after the request was
		// already sent.
		httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(5, true));
		StringBuilder builder = new StringBuilder(sGeocodingUrl);
		// For latitude 37.5, longitude 127.0 and language "ko", the query is
		// "?latlng=37.5,127.0&language=ko&sensor=false".
		builder.append("?latlng=").append(latitude).append(",").append(longitude);
		builder.append("&language=").append(Locale.getDefault().getLanguage());
		builder.append("&sensor=false");

		final String url = builder.toString();
		Log.e(TAG, ">>> url=" + url);
		final HttpGet request = new HttpGet(url);

		try {
			// BasicResponseHandler throws HttpResponseException, a ClientProtocolException, for
			// status 300 and above, so non-success replies end in the first catch.
			String response = httpClient.execute(request, new BasicResponseHandler());
			final JSONObject json = new JSONObject(response);
			JSONArray results = json.getJSONArray("results");
			// Only the first result's formatted_address is used; an empty results array gives
			// null.
			if (results.length() <= 0) {
				return null;
			}

			return results.getJSONObject(0).getString("formatted_address");
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG, "failed to get address", e);
		} catch (Exception e) {
			Log.e(TAG, "failed to parse address", e);
		}
		return null;
	}
}
