package com.privonix.smartdns.util;

import android.util.Log;

import com.privonix.smartdns.SDnsCommon;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpUtil {
	public static final int kTimeoutMs = 2000;

	/**
	 * GETs url+params with the given request headers (may be null). Returns the body of a 200
	 * answer, or null on any other answer, an error or a timeout.
	 */
	public static String getHttpURLConnectionResult(String url, String params, Map<String, String> headers) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url + params).openConnection();
			conn.setConnectTimeout(kTimeoutMs);
			conn.setReadTimeout(kTimeoutMs);
			if( headers != null ) {
				for( Map.Entry<String, String> header : headers.entrySet() ) {
					conn.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			if( conn.getResponseCode() != HttpURLConnection.HTTP_OK ) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while( (n = in.read(buf)) > 0 ) {
				body.write(buf, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (Exception e) {
			Log.i(SDnsCommon.TAG, "http request failed, url=" + url + params + " " + e.toString());
			return null;
		} finally {
			if( conn != null ) conn.disconnect();
		}
	}
}
