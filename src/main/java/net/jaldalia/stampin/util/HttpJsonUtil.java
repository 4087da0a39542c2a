/*
 * Performs GET and form-encoded POST requests over HttpURLConnection. Both go through open for the
 * timeouts and through readBody for the status check and the body. Any IOException, including a
 * timeout, becomes an empty string, and the connection is disconnected in finally either way.
 * Callers therefore see "" both for a network failure and for a non-2xx reply.
 */
package net.jaldalia.stampin.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Blocking HTTP calls for background threads; each gives back the response body, or "" when the
 * call fails or the answer is not 2xx.
 */
public class HttpJsonUtil {
	/**
	 * Applied separately to connecting and to each read, so neither phase blocks longer than 15
	 * seconds.
	 */
	private static final int TIMEOUT_MS = 15000;

	public static String Get(String urlString) {
		HttpURLConnection connection = null;
		try {
			connection = open(urlString);
			return readBody(connection);
		} catch (IOException e) {
			return "";
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * POSTs the names and values, in pairs, as urlencoded form fields.
	 */
	public static String Post(String urlString, String... namesAndValues) {
		HttpURLConnection connection = null;
		try {
			StringBuilder form = new StringBuilder();
			// Walks the pairs two at a time, so an odd trailing name is dropped. For example,
			// ("user_id","1","path","a b") gives user_id=1&path=a+b.
			for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(namesAndValues[i], "UTF-8")).append('=')
						.append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
			}
			byte[] body = form.toString().getBytes("UTF-8");

			connection = open(urlString);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// Fixed-length mode needs the byte count, not the character count, because UTF-8 text
			// can take more bytes than chars.
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream os = connection.getOutputStream();
			os.write(body);
			// Closing the stream completes the request body before getResponseCode asks for the
			// reply.
			os.close();
			return readBody(connection);
		} catch (IOException e) {
			return "";
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static HttpURLConnection open(String urlString) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		return connection;
	}

	private static String readBody(HttpURLConnection connection) throws IOException {
		// Integer division groups status codes: 200 and 204 give 2 and 404 gives 4, so only 2xx
		// bodies are read.
		if (connection.getResponseCode() / 100 != 2) {
			return "";
		}
		InputStream is = connection.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		try {
			while ((len = is.read(buffer)) != -1) {
				bytes.write(buffer, 0, len);
			}
		} finally {
			is.close();
		}
		// The body is decoded as UTF-8 whatever charset the response names.
		return bytes.toString("UTF-8");
	}
}
