package com.mobfox.sdk;

/** Stand-in for the MobFox SDK's banner listener (not the real SDK). */
public interface BannerListener {
	void bannerLoadFailed(RequestException cause);

	void bannerLoadSucceeded();

	void noAdFound();
}
