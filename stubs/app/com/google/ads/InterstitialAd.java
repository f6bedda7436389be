package com.google.ads;

import android.app.Activity;

/** Stand-in for the AdMob SDK's interstitial (not the real SDK): nothing is loaded or shown. */
public class InterstitialAd implements Ad {

	public InterstitialAd(Activity activity, String adUnitId) {
	}

	public void loadAd(AdRequest request) {
	}

	public void show() {
	}
}
