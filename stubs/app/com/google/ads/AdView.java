package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** Stand-in for the AdMob SDK's banner (not the real SDK): an empty view that takes no room; a load reports no fill. */
public class AdView extends View implements Ad {

	AdListener mListener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// No ad is ever served, so the banner measures to nothing.
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(0, 0);
	}

	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	public void loadAd(AdRequest request) {
		if (mListener != null)
			mListener.onFailedToReceiveAd(this, AdRequest.ErrorCode.NO_FILL);
	}
}
