/*
 * Makes one blocking HTTP call with URL-encoded form parameters and returns the body as a UTF-8
 * string. Any failure returns null instead of throwing, so callers must check for null. The calls
 * block, so they belong off the main thread, as JsonTask does.
 */
package com.quavalio.powerapp.other_okdgg2012.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Plain HTTP calls to the shop servers.
 */
public class HttpHelper {

	/**
	 * Any other method value sends a GET with the parameters in the query.
	 */
	public static final int POST = 2;

	/**
	 * Sends the parameters as a form: in the body for POST (2), in the query otherwise. Returns the
	 * response body, or null when the call fails or the server does not answer 200.
	 */
	public String request(String url, int method, List<NameValuePair> params) {
		HttpURLConnection conn = null;
		try {
			StringBuilder form = new StringBuilder();
			if (params != null) {
				for (NameValuePair pair : params) {
					// The separator goes before every pair but the first.
					if (form.length() > 0) {
						form.append('&');
					}
					// A null value is sent as empty. Example: pairs a=1 and b="x y" encode to
					// "a=1&b=x+y".
					form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
							.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
				}
			}
			if (method != POST && form.length() > 0) {
				url += (url.contains("?") ? "&" : "?") + form;
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Both the connect and the read timeout are 10 seconds, after which the call fails and
			// returns null.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (method == POST) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(form.toString().getBytes("UTF-8"));
				out.close();
			}
			// Any status other than 200, redirects included, returns null without reading the
			// body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((read = in.read(buffer)) > 0) {
				body.write(buffer, 0, read);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (Exception e) {
			AppUtil.log(AppUtil.LogLevel.WARN, "request failed : " + url + " " + e);
			return null;
		} finally {
			// The connection is released on every path, including the early returns.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
