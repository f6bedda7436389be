package com.facebook.android;

/** Stand-in for the Facebook Android SDK's error type (not the real SDK). */
public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
