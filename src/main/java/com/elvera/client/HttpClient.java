package com.elvera.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Talks to the car-wash server: each request POSTs a JSON body to the server's base address
 * plus an action path. The base address is the system property "xiche.server".
 */
public class HttpClient {
	public static final String DEFAULT_SERVER = "https://192.168.13.13:8443";

	/**
	 * POSTs param to the server's action and returns the reply body. Throws on a network
	 * failure or a reply other than HTTP 200.
	 */
	public static String sendPOSTRequestForInputStream(String action, String param) throws IOException {
		URL url = new URL(System.getProperty("xiche.server", DEFAULT_SERVER) + action);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(15000);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		try {
			OutputStream out = conn.getOutputStream();
			out.write(param.getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + action);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; (n = in.read(buf)) > 0;) {
				body.write(buf, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
