package com.google.ads;

import android.app.Activity;

/** Stand-in for the AdMob SDK's interstitial (not the real SDK): nothing is loaded or shown; a load reports no fill. */
public class InterstitialAd implements Ad {

	AdListener mListener;

	public InterstitialAd(Activity activity, String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	public void loadAd(AdRequest request) {
		if (mListener != null)
			mListener.onFailedToReceiveAd(this, AdRequest.ErrorCode.NO_FILL);
	}

	public void show() {
	}
}
