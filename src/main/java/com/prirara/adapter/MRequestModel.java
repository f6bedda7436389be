/*
 * Base data source: load records the listener and marks loading, a subclass fills mItems and then
 * calls didLoadModel or didFailedLoadModel, which forward to the listener and clear isLoading.
 */
package com.prirara.adapter;

import android.content.Context;

import com.prirara.network.MRequest;

import java.util.ArrayList;
import java.util.List;

public class MRequestModel implements MRequestInterface {
	
	protected Context mContext;
	public boolean hasMore;
	public boolean isLoading;
	/**
	 * Never created here. It stays null until a subclass assigns it, and getItems hands out this
	 * same list.
	 */
	protected ArrayList<MRequestItem> mItems; // subclass store the data in this arraylist
	public MRequestInterface mListener;
	
	protected boolean isLoadingMore;

	public MRequestModel(Context context) {
		this.mContext = context;
	}

	public List<MRequestItem> getItems() {
		return this.mItems;
	}

	/**
	 * Only records state, while the subclass does the fetching. A new call replaces the earlier
	 * listener.
	 */
	public void load(MRequestInterface requestInterface, boolean moreData) {
		this.mListener = requestInterface;
		this.isLoading = true;
		this.isLoadingMore = moreData;
	}

	public void didLoadModel(MRequest request, String result) {
		if (mListener != null) {
			mListener.didLoadModel(request, result);
		}
		// Cleared after the listener runs, so isLoading still reads true inside the callback.
		isLoading = false;
	}

	public void didFailedLoadModel(MRequest request, String error) {
		if (mListener != null) {
			mListener.didFailedLoadModel(request, error);
		}
		isLoading = false;
	}
}
