package com.prirara.utilities;

import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;

public class MNetwork {
	static final String TAG = "MNetwork";

	/**
	 * Plain GET of url, decoded by content. Returns null on any failure; call it off the UI
	 * thread.
	 */
	public static Drawable LoadImage(String url, String srcName) {
		try {
			InputStream in = new URL(url).openStream();
			try {
				return Drawable.createFromStream(in, srcName);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "LoadImage " + url + ": " + e);
			return null;
		}
	}
}
