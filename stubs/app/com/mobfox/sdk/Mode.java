package com.mobfox.sdk;

/** Stand-in for the MobFox SDK's mode (not the real SDK). */
public enum Mode {
	LIVE
}
