package com.google.ads;

import android.location.Location;

/** Stand-in for the AdMob SDK's request (not the real SDK): it only holds the location. */
public class AdRequest {

	public enum ErrorCode {
		NO_FILL
	}

	Location mLocation;

	public AdRequest setLocation(Location location) {
		mLocation = location;
		return this;
	}
}
