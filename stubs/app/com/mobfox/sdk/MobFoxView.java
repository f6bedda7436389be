package com.mobfox.sdk;

import android.content.Context;
import android.view.View;

/** Stand-in for the MobFox SDK's banner (not the real SDK): an empty view; resuming reports no ad. */
public class MobFoxView extends View {

	BannerListener mListener;

	public MobFoxView(Context context, String publisherId, Mode mode, boolean includeLocation, boolean animation) {
		super(context);
	}

	public void setBannerListener(BannerListener listener) {
		mListener = listener;
	}

	public void pause() {
	}

	public void resume() {
		if (mListener != null)
			mListener.noAdFound();
	}
}
