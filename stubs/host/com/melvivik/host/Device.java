package com.melvivik.host;

import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Stand-in for the parts of a device that the JVM host lacks: a mounted external storage and the
 * media store (MediaStoreProvider); it also starts the replacement servers (Replacement). Call
 * Setup() before the app's first screen starts.
 */
public class Device {
	public static Replacement Setup() throws java.io.IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		return Replacement.Start();
	}
}
