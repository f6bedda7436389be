/*
 * Base list adapter that shows an MRequestModel's items and, while the model reports more data,
 * adds a final "load more" row. Subclasses build and fill rows through createView and setupView,
 * keyed by each item's identity string. mModel is never assigned here, so a subclass must set it
 * before the list asks for rows. setParent wires the click handlers and the empty view. load
 * starts a fetch in the model, which answers through didLoadModel or didFailedLoadModel to refresh
 * the list and the empty-view title.
 */
package com.prirara.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prirara.network.MRequest;
import com.melvivik.R;

import java.util.HashMap;

public class MRequestAdapter extends BaseAdapter implements MRequestInterface {
	protected MRequestModel mModel;
	protected Context mContext;
	private TextView emptyTitleView;
	protected AbsListView parent;
	
	/**
	 * Tapping the trailing more row shows its progress bar and loads the next page. Any other tap
	 * goes to every registered click listener, in the HashMap's unspecified order.
	 */
	private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
			if (mModel.hasMore && ((getCount() - 1) == pos)) {
				view.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
				mModel.load(MRequestAdapter.this, true);
			} else {
				for (AdapterView.OnItemClickListener listener : mOnItemClickListeners.values()) {
					listener.onItemClick(adapterView, view, pos, id);
				}
			}
		}
	};
	
	private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id) {
			// The more row does not consume long presses.
			if (mModel.hasMore && ((getCount() - 1) == pos)) {
				return false;
			}
			// Every listener is called, because the call sits before the ifReturn test. The result
			// is true if at least one listener returned true, and false when there are no
			// listeners.
			boolean ifReturn = false;
			
			for (AdapterView.OnItemLongClickListener listener : mOnItemLongClickListeners.values()) {
				// set ifReturn, as long as one listener is true, it will be true, or set as false
				if (!listener.onItemLongClick(adapterView, view, pos, id) && !ifReturn) {
					ifReturn = false;
				} else {
					ifReturn = true;
				}
			}
			return ifReturn;
		}
	};
	/**
	 * Keyed by caller-chosen names; adding again under the same key replaces the earlier listener.
	 */
	private HashMap<String, AdapterView.OnItemClickListener> mOnItemClickListeners;
	private HashMap<String, AdapterView.OnItemLongClickListener> mOnItemLongClickListeners;
	

	public MRequestAdapter(Context context) {
		this.mContext = context;
		mOnItemClickListeners = new HashMap<String, AdapterView.OnItemClickListener>();
		mOnItemLongClickListeners = new HashMap<String, AdapterView.OnItemLongClickListener>();
	}
	
	/**
	 * The empty-view title switches to the loading text even when there is no model to load.
	 */
	public void load(boolean more) {
		if (this.mModel != null) {
			this.mModel.load(this, more);
		}
		if (emptyTitleView != null) {
			emptyTitleView.setText(loadingTitle());
		}
	}

	public boolean isLoading() {
		return this.mModel.isLoading;
	}

	// Adapter Methods
	@Override
	public int getCount() {
		// One extra row for load-more: 20 items with hasMore give 21 rows, the last at position
		// 20.
		return this.mModel.hasMore ? this.mModel.getItems().size() + 1 : this.mModel.getItems().size();
	}

	@Override
	public Object getItem(int pos) {
		// Positions at or past the item count, such as the more row, return null.
		if (this.mModel.getItems().size() > pos) {
			return this.mModel.getItems().get(pos);
		} else {
			return null;
		}		
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, View contentView, ViewGroup parent) {
		View view = null;
		// The more row is always inflated fresh and is never recycled.
		if (mModel.hasMore && position == (getCount() - 1)) {
			view = getMoreView();
		} else {
		
			MRequestItem item = mModel.getItems().get(position);			
			view = contentView;
			
			// 判断view更改，重新创建view.
			if (view == null) {
				view = createView(item.identity);
				view.setTag(item.identity);
			}
			
	        // A recycled view whose tag differs from this item's identity was built for another
	        // row type, or is the more row tagged "more", so a new view is created.
	        if (!(view.getTag().equals(item.identity))) {
	        	view = createView(item.identity);
	        	view.setTag(item.identity);
	        }
	        
			setupView(position, view);
		}
		return view;
	}
	
	public void setupView(int position, View view) {
	}
	
	/**
	 * Subclasses must return a non-null view for each identity they use, because getView tags it
	 * immediately.
	 */
	public View createView(String identity) {
		return null;
	}
	
	// Request Delegate Methods
	public void didLoadModel(MRequest request, String result) {
		// Resets to the empty text, which is visible only when the list has no rows.
		if (emptyTitleView != null) {
			emptyTitleView.setText(emptyTitle());
		}
		notifyDataSetChanged();
	}

	public void didFailedLoadModel(MRequest request, String error) {
		if (emptyTitleView != null) {
			emptyTitleView.setText(errorTitle());
		}
		notifyDataSetChanged();
	}

	public View getMoreView() {
		View view = View.inflate(mContext, R.layout.more_button, null);
		((TextView) view.findViewById(R.id.textView_title)).setText(R.string.load_more);
		((TextView) view.findViewById(R.id.textView_subtitle)).setText("");
		view.setTag("more");
		return view;
	}
	
	public AbsListView getParent() {
		return parent;
	}
	
	/**
	 * The list's empty view must already be set and must be a ViewGroup; each call adds another
	 * child to it.
	 */
	public void setParent(AbsListView absListView) {
		parent = absListView;
		if (parent != null) {
			parent.setOnItemClickListener(clickListener);
			parent.setOnItemLongClickListener(longClickListener);
			View emptyView = parent.getEmptyView();
			if (emptyView != null) {
				((ViewGroup) emptyView).addView(emptyView());
			}
		}		
	}
	public String errorTitle() {
		return this.mContext.getString(R.string.error_title);
	}

	public String emptyTitle() {
		return this.mContext.getString(R.string.empty_title);
	}

	public String loadingTitle() {
		return this.mContext.getString(R.string.loading);
	}

	/**
	 * Keeps the title view so that later load results can update it; the most recently inflated
	 * view wins.
	 */
	public View emptyView() {
		View view = View.inflate(mContext, R.layout.empty_view, null);
		emptyTitleView = (TextView) view.findViewById(R.id.textView_title);
		emptyTitleView.setText(emptyTitle());
		((TextView) view.findViewById(R.id.textView_subtitle)).setText("");
		return view;
	}
	
	public void addOnItemClickListener(String identity, AdapterView.OnItemClickListener listener) {
		mOnItemClickListeners.put(identity, listener);
	}
	
	public void addOnLongItemClickListener(String identity, AdapterView.OnItemLongClickListener listener) {
		mOnItemLongClickListeners.put(identity, listener);
	}
	
	public void removeOnItemClickListener(String identity) {
		Object obj = mOnItemClickListeners.get(identity);
		if (obj != null) {
			mOnItemClickListeners.remove(identity);
		}
	}
	
	public void removeOnItemLongClickListener(String identity) {
		Object obj = mOnItemLongClickListeners.get(identity);
		if (obj != null) {
			mOnItemLongClickListeners.remove(identity);
		}
	}
}
