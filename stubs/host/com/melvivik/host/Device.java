package com.melvivik.host;

import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Stand-in for the parts of a device that the JVM host lacks: a mounted external storage and the
 * media store (MediaStoreProvider). Call Setup() before the app's first screen starts.
 */
public class Device {
	public static void Setup() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
	}
}
