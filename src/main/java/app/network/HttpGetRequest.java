/*
 * Sends an HTTPS GET request and returns its status code and body as an HttpResponse. execute
 * builds the full URL through appendParams and encodeParams, logs it, opens the connection with
 * ten-second connect and read timeouts, and adds every header collected by addHeader. It then
 * reads the body as UTF-8 text through readStream. url and params are set once in the constructor,
 * so headers must be added before execute, and execute can run again with the same settings.
 */
package app.network;

import logging.AppLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

public class HttpGetRequest {
	private final String url;
	private final Map params;
	private final Map headers;

	public HttpGetRequest(String url, Map params) {
		this.url = url;
		this.params = params;
		headers = new HashMap();
	}

	private String encodeParams(Map params) throws UnsupportedEncodingException {
		final StringBuilder builder = new StringBuilder();

		final Iterator iterator = params.entrySet().iterator();

		// An empty map gives "", so appendParams leaves the URL as it is. Keys and values must be
		// Strings, or the casts throw.
		if(!iterator.hasNext()) {
			return "";
		}
		Map.Entry entry = (Map.Entry)iterator.next();
		builder.append((String)entry.getKey());
		builder.append("=");
		final String value = entry.getValue() != null ? (String)entry.getValue() : "";
		// Only values are URL-encoded; keys are appended as given.
		builder.append(URLEncoder.encode(value, "UTF-8"));

		while(iterator.hasNext()) {
			entry = (Map.Entry)iterator.next();
			builder.append("&");

			builder.append((String)entry.getKey());
			builder.append("=");
			final String value2 = entry.getValue() != null ? (String)entry.getValue() : "";
			builder.append(URLEncoder.encode(value2, "UTF-8"));
		}

		return builder.toString();
	}

	private String appendParams(String url, Map params) throws UnsupportedEncodingException {
		String encodedParams = encodeParams(params);
		if(encodedParams.isEmpty()) {
			return url;
		}

		if(url.contains("?")) {
			url += !url.endsWith("&") ? "&" + encodedParams : encodedParams;
		} else {
			url += "?" + encodedParams;
		}

		return url;
	}

	private String readStream(InputStream stream) throws IOException {
		final BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));

		final char[] buf = new char[8192];
		final StringBuilder stringBuilder = new StringBuilder();

		int length;
		while( (length = reader.read(buf)) != -1) {
			stringBuilder.append(buf, 0, length);
		};

		return stringBuilder.toString();
	}

	public HttpResponse execute() throws IOException {
		InputStream stream = null;
		HttpsURLConnection conn = null;

		try {
			String urlWithParams = appendParams(url, params);
			AppLogger.getInstance().info("GET Request URL: " + urlWithParams);

			// The cast requires an https URL; a plain http URL yields a connection of another type
			// and the cast throws.
			conn = (HttpsURLConnection)new URL(urlWithParams).openConnection();
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(10000);
			conn.setRequestMethod("GET");

			for( Map.Entry entry : (Set<Map.Entry>)headers.entrySet() ) {
				conn.addRequestProperty((String)entry.getKey(), (String)entry.getValue());
			}

			conn.connect();

			final int responseCode = conn.getResponseCode();

			// getInputStream throws IOException for error status codes, so such responses never
			// become an HttpResponse; the finally block still runs.
			stream = conn.getInputStream();
			final String body = stream != null ? readStream(stream) : null;

			return new HttpResponse(responseCode, body);
		} finally {
			if(stream != null) {
				stream.close();
			}

			if(conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Headers live in a HashMap, so adding the same name twice keeps only the last value.
	 * Returning this allows chained calls.
	 */
	public HttpGetRequest addHeader(String name, String value) {
		headers.put(name, value);
		return this;
	}
}
