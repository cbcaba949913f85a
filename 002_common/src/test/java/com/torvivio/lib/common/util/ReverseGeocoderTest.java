/*
 * Runs ReverseGeocoder as a thread against a local stub geocoding HTTP server, with platform
 * Geocoder answers supplied through ShadowPlatformGeocoder.ADDRESSES. Checks that the platform
 * answer comes first, the server's answer second, and null when neither has one.
 */
package com.torvivio.lib.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.location.Address;

import com.sun.net.httpserver.HttpServer;
import com.torvivio.stubs.common.GeocodingServer;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReverseGeocoderTest {
	private HttpServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port, and the URL is built from the port actually
		// bound.
		server = GeocodingServer.start(0);
		ReverseGeocoder.setGeocodingUrl("http://127.0.0.1:" + server.getAddress().getPort()
				+ "/maps/api/geocode/json");
	}

	@After
	public void stopServer() {
		// ADDRESSES is static, so it is cleared to keep addresses from one test out of the next.
		ShadowPlatformGeocoder.ADDRESSES.clear();
		server.stop(0);
	}

	private static String geocode(double latitude, double longitude) throws Exception {
		// The callback runs on the geocoder thread, and these carry its values back to the test
		// after the join.
		AtomicReference<Object> tag = new AtomicReference<>();
		AtomicReference<String> result = new AtomicReference<>();
		ReverseGeocoder geocoder = new ReverseGeocoder(RuntimeEnvironment.getApplication(), latitude,
				longitude, "tag", (address, t) -> {
					result.set(address);
					tag.set(t);
				});
		geocoder.start();
		geocoder.join(10000);
		// The tag check shows the callback ran and was given back the tag passed in.
		assertEquals("tag", tag.get());
		return result.get();
	}

	@Test
	public void deliversPlatformAddressElseServerAnswerElseNull() throws Exception {
		assertEquals("Sejong-daero, Jung-gu, Seoul, South Korea", geocode(37.5651, 126.9895));
		// The server has no answer for these coordinates and the platform list is empty, so the
		// result is null.
		assertNull(geocode(0.5, 0.5));

		Address address = new Address(Locale.US);
		address.setAddressLine(0, "1 Main St");
		address.setAddressLine(1, "Springfield");
		ShadowPlatformGeocoder.ADDRESSES.add(address);
		// A platform address wins over the server's answer. The lines are joined with a space
		// after each one, trailing space included.
		assertEquals("1 Main St Springfield ", geocode(37.5651, 126.9895));
	}
}
