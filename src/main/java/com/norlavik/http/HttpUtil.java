/*
 * Sends HTTP GET requests through HttpURLConnection and returns the whole response body decoded as
 * UTF-8. getWithParams URL-encodes a map into a query string and passes the full URL to get.
 */
package com.norlavik.http;

import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Plain HTTP GET requests that answer the response body.
 */
public class HttpUtil {

	public static String get(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// HttpURLConnection.getInputStream throws IOException when the connection fails or the
		// status is an error, so a body is only read for successful responses.
		try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
			return CharStreams.toString(reader);
		} finally {
			// Runs after a successful read and after a failed one, so the connection is always
			// released.
			connection.disconnect();
		}
	}

	public static String getWithParams(String url, Map<String, String> params) throws IOException {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			// The first pair gets '?' and later pairs get '&'. For example, {lat=1, lon=2} gives
			// ?lat=1&lon=2 in the map's iteration order. An empty map appends nothing, so url must
			// not already carry a query.
			query.append(query.length() == 0 ? '?' : '&').append(URLEncoder.encode(param.getKey(), "UTF-8"))
					.append('=').append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
		}
		return get(url + query);
	}

	private HttpUtil() {
	}
}
