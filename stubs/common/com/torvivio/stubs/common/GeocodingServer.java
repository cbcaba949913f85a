// Stand-in for the web geocoding server that ReverseGeocoder falls back to: a small JDK-only HTTP
// server answering GET <path>?latlng=LAT,LNG&language=..&sensor=false with the JSON it reads
// (results[0].formatted_address), from the nearest place in its table within MAX_DISTANCE_KM;
// past that, an empty results list. Start: java GeocodingServer.java [port] (default 8089).
package com.torvivio.stubs.common;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class GeocodingServer {
	/**
	 * Replies come only from the six table entries within this radius, whereas the public reverse
	 * geocoding service resolves any coordinate that lies near an address.
	 */
	public static final double MAX_DISTANCE_KM = 5;

	private static final Object[][] PLACES = {
		{ 37.5665, 126.9780, "Sejong-daero, Jung-gu, Seoul, South Korea" },
		{ 35.1796, 129.0756, "Jungang-daero, Yeonje-gu, Busan, South Korea" },
		{ 48.8584, 2.2945, "Champ de Mars, 5 Avenue Anatole France, 75007 Paris, France" },
		{ 51.5007, -0.1246, "Westminster, London SW1A 0AA, UK" },
		{ 40.7580, -73.9855, "Times Square, Manhattan, NY 10036, USA" },
		{ 35.6586, 139.7454, "4 Chome-2-8 Shibakoen, Minato City, Tokyo, Japan" },
	};

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("geocoding stand-in on http://127.0.0.1:" + server.getAddress().getPort()
				+ "/maps/api/geocode/json");
	}

	/** Starts the server on 127.0.0.1 at port (0 picks a free one). */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/maps/api/geocode/json", GeocodingServer::handle);
		server.start();
		return server;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String body;
		try {
			String[] latlng = param(exchange.getRequestURI().getRawQuery(), "latlng").split(",");
			String address = nearest(Double.parseDouble(latlng[0]), Double.parseDouble(latlng[1]));
			// Each result carries only formatted_address, and the language and sensor parameters
			// are ignored, while the public service returns geometry, address_components, place_id
			// and types for each result, often several, in the requested language.
			body = address == null ? "{\"results\":[],\"status\":\"ZERO_RESULTS\"}"
					: "{\"results\":[{\"formatted_address\":\"" + address + "\"}],\"status\":\"OK\"}";
		} catch (RuntimeException e) {
			status = 400;
			body = "{\"results\":[],\"status\":\"INVALID_REQUEST\"}";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String param(String query, String name) {
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equals(name)) {
				return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			}
		}
		throw new IllegalArgumentException("missing " + name);
	}

	private static String nearest(double lat, double lng) {
		String best = null;
		double bestKm = MAX_DISTANCE_KM;
		for (Object[] place : PLACES) {
			double km = distanceKm(lat, lng, (Double) place[0], (Double) place[1]);
			if (km <= bestKm) {
				bestKm = km;
				best = (String) place[2];
			}
		}
		return best;
	}

	/** Great-circle distance (haversine) on a 6371 km sphere. */
	private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
