/*
 * Tests GeoAltitudeUtil.set, which fills in a coordinate's altitude from a first service that
 * answers XML, and from a second service that answers JSON when the first cannot. Setting
 * http.proxyHost and http.proxyPort sends the plain-HTTP calls to a local HttpServer. The server
 * records each requested URI in asked. It answers with earthtools and earthtoolsStatus for the
 * first service's host, and with mapquest and status 200 for everything else.
 */
package com.norlavik.shared.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.norlavik.coordinates.GeoCoordinate;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The services' hosts stay as written; the JVM's HTTP proxy setting points at a server on
 * 127.0.0.1 that answers as they would.
 */
public class GeoAltitudeUtilTest {
	HttpServer proxy;
	final List<String> asked = new ArrayList<>();
	int earthtoolsStatus = 200;
	String earthtools;
	String mapquest;

	@Before
	public void startProxy() throws Exception {
		proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", exchange -> {
			String uri = exchange.getRequestURI().toString();
			asked.add(uri);
			// Requests through a proxy carry the absolute URI, so the host in it decides which
			// canned body answers.
			boolean first = uri.startsWith("http://www.earthtools.org/height/");
			byte[] body = (first ? earthtools : mapquest).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(first ? earthtoolsStatus : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		proxy.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		// These properties apply to the whole JVM, so stopProxy clears them to keep later tests
		// from going through a stopped proxy.
		System.setProperty("http.proxyPort", "" + proxy.getAddress().getPort());
	}

	@After
	public void stopProxy() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		proxy.stop(0);
	}

	@Test
	public void altitudeComesFromTheFirstService() throws Exception {
		// The whitespace around the number inside meters is trimmed before parsing.
		earthtools = "<height><meters> 34.5 </meters></height>";
		GeoCoordinate position = new GeoCoordinate(52.5, 13.25);
		GeoAltitudeUtil.set(position);
		assertEquals(34.5, position.getAltitude(), 0);
		// The path holds latitude then longitude. A single request shows the second service is not
		// asked once the first gives an answer.
		assertEquals(List.of("http://www.earthtools.org/height/52.5/13.25"), asked);
	}

	@Test
	public void secondServiceAnswersWhenTheFirstLacksTheTagOrFails() throws Exception {
		// The XML has no meters tag, so the code falls back to the second service, whose first
		// profile height gives 41.
		earthtools = "<height></height>";
		mapquest = "{\"elevationProfile\":[{\"distance\":0,\"height\":41}]}";
		GeoCoordinate position = new GeoCoordinate(52.5, 13.25);
		GeoAltitudeUtil.set(position);
		assertEquals(41, position.getAltitude(), 0);
		String query = asked.get(1);
		assertTrue(query, query.startsWith("http://open.mapquestapi.com/elevation/v1/profile?"));
		// The comma between latitude and longitude is URL-encoded as %2C.
		assertTrue(query, query.contains("latLngCollection=52.5%2C13.25") && query.contains("shapeFormat=raw"));

		// When the first service returns an error status and the second returns an empty profile,
		// set throws IllegalStateException instead of leaving the altitude at 0.
		earthtoolsStatus = 500;
		mapquest = "{\"elevationProfile\":[]}";
		assertThrows(IllegalStateException.class, () -> GeoAltitudeUtil.set(new GeoCoordinate(1, 2)));
	}
}
