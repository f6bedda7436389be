/*
 * Fetches photos for the shared background loader over the network, passing ID to
 * MNetwork.LoadImage as both arguments.
 */
package com.melvivik;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.prirara.utilities.MNetwork;

public class ImageLoader extends com.prirara.utilities.AsyncPhotoLoader{

	public ImageLoader(Context context) {
		super(context);
	}

	@Override
	public Drawable loadPhoto(String ID) {
		return MNetwork.LoadImage(ID, ID);
	}
}
