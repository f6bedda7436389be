package com.melvivik.host;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Stand-in for the parts of a device that the JVM host lacks: a mounted external storage and the
 * media store (MediaStoreProvider); it also starts the replacement servers (Replacement). Call
 * Setup() before the app's first screen starts.
 */
public class Device {
	public static Replacement Setup() throws java.io.IOException {
		// The host's native graphics start on first use, which must be on the main thread: the app
		// decodes its first picture on a worker thread, through BitmapFactory or, for the gallery's
		// thumbnails, through ImageDecoder from a file.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
		File file = File.createTempFile("device", ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			png.writeTo(out);
		}
		ImageDecoder.decodeBitmap(ImageDecoder.createSource(file));
		file.delete();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		return Replacement.Start();
	}
}
