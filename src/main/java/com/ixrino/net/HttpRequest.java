/*
 * Sends form-encoded POST requests with fixed timeouts and returns the response body as text. Any
 * status outside 2xx becomes an IOException that includes the status and the URL.
 */
package com.ixrino.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP requests.
 */
public class HttpRequest {

	private static final int TIMEOUT_MILIS = 30 * 1000;

	/**
	 * Posts the content as a UTF-8 form and returns the response body. A failed connection or a
	 * status outside 2xx throws.
	 */
	public String sendPost(String url, String content) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MILIS);
			connection.setReadTimeout(TIMEOUT_MILIS);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// The body is written and the stream closed before getResponseCode, which is what
			// sends the request and waits for the reply.
			OutputStream out = connection.getOutputStream();
			out.write(content.getBytes("UTF-8"));
			out.close();

			int status = connection.getResponseCode();
			if (status < 200 || status > 299) {
				throw new IOException("HTTP " + status + " from " + url);
			}
			return readAll(connection.getInputStream());
		} finally {
			connection.disconnect();
		}
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Reads in 4096-byte chunks and decodes only once the body is complete, so a multi-byte
		// UTF-8 character split between two reads is still decoded correctly.
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1) {
			body.write(buffer, 0, read);
		}
		in.close();
		return body.toString("UTF-8");
	}
}
