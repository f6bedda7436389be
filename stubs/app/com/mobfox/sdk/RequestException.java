package com.mobfox.sdk;

/** Stand-in for the MobFox SDK's request error (not the real SDK). */
public class RequestException extends Exception {

	private static final long serialVersionUID = 1L;
}
