/*
 * Callbacks a load uses to report its result text or its error.
 */
package com.prirara.adapter;

import com.prirara.network.MRequest;

public interface MRequestInterface {
	public abstract void didLoadModel(MRequest request, String result);
	public abstract void didFailedLoadModel(MRequest request, String result);
}
