package com.facebook.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the Facebook Android SDK's session class (not the real SDK). Sign-in is a plain
 * stand-in that completes at once with a new token; Graph requests are real HTTP calls to the
 * base URL in system property "fb.graph".
 */
public class Facebook {

	public static final String GRAPH_BASE_URL = System.getProperty("fb.graph", "https://graph.facebook.com");
	public static final String TOKEN = "access_token";
	public static final String EXPIRES = "expires_in";

	String mAccessToken;
	long mAccessExpires;

	/** The stand-in needs no application id: sign-in makes its own token. */
	public Facebook(String appId) {
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		authorize(activity, permissions, 0, listener);
	}

	/** Sign-in stand-in: no dialog, the session gets a new token valid for 60 days. */
	public void authorize(Activity activity, String[] permissions, int requestCode, DialogListener listener) {
		long expiresIn = 60L * 24 * 3600;
		setAccessToken(UUID.randomUUID().toString());
		setAccessExpires(System.currentTimeMillis() + expiresIn * 1000);
		Bundle values = new Bundle();
		values.putString(TOKEN, mAccessToken);
		values.putString(EXPIRES, String.valueOf(expiresIn));
		listener.onComplete(values);
	}

	/** The stand-in's sign-in opens no activity, so there is no result to take. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public boolean isSessionValid() {
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	public String request(String graphPath) throws IOException {
		return request(graphPath, new Bundle(), "GET");
	}

	public String request(String graphPath, Bundle params) throws IOException {
		return request(graphPath, params, "GET");
	}

	public String request(String graphPath, Bundle params, String httpMethod) throws IOException {
		if (mAccessToken != null && !params.containsKey(TOKEN))
			params.putString(TOKEN, mAccessToken);
		StringBuilder query = new StringBuilder();
		for (String key : params.keySet()) {
			Object value = params.get(key);
			if (!(value instanceof String))
				continue;
			if (query.length() > 0)
				query.append('&');
			query.append(URLEncoder.encode(key, "UTF-8")).append('=')
					.append(URLEncoder.encode((String) value, "UTF-8"));
		}
		String url = GRAPH_BASE_URL + "/" + graphPath;
		boolean post = "POST".equals(httpMethod);
		if (!post && query.length() > 0)
			url += "?" + query;
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(post ? "POST" : "GET");
		if (post) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(query.toString().getBytes("UTF-8"));
			out.close();
		}
		InputStream in = conn.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST ? conn.getErrorStream() : conn.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; in != null && (n = in.read(buffer)) > 0;)
			body.write(buffer, 0, n);
		if (in != null)
			in.close();
		conn.disconnect();
		return body.toString("UTF-8");
	}
}
