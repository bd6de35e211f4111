package com.calmenia.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The SDK's plain HTTP calls; any answer but 2xx throws. */
public final class Http {

	public static byte[] get(String url) throws IOException {
		return call(url, null);
	}

	public static String getText(String url) throws IOException {
		return new String(get(url), StandardCharsets.UTF_8);
	}

	public static void post(String url, String body) throws IOException {
		call(url, body.getBytes(StandardCharsets.UTF_8));
	}

	private static byte[] call(String url, byte[] body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		try {
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body);
				}
			}
			int code = connection.getResponseCode();
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code + " from " + url);
			}
			try (InputStream in = connection.getInputStream()) {
				return in.readAllBytes();
			}
		} finally {
			connection.disconnect();
		}
	}
}
