/*
 * Lists PMNotification events in a ListView and adds one footer row after them that reads loading,
 * more or an empty message. Callers drive paging through the mIsLoading and mAllLoaded flags and
 * supply data with SetData (replace) or AddCanvas (append); Delete removes one event. Each event
 * row shows text built by createPeople, the maximum time, a read or unread background, and either
 * a generic icon or the single user's picture. The picture comes from an async loader that
 * refreshes the visible row when it arrives, and ReleasePhoto disposes that loader.
 */
package com.melvivik.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.FBUtils;
import com.melvivik.AsyncPhotoLoader;
import com.melvivik.R;
import com.galbetia.network.PMInfo;
import com.galbetia.network.PMNotification;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter for manage events
 */
public class EventsAdapter extends BaseAdapter {

	final String TAG = "EventsAdapter";
	/**
	 * Set by the caller when no further pages exist; once at least one event is held, it removes
	 * the footer row from getCount.
	 */
	boolean mAllLoaded;
	/**
	 * Only changes the footer text; its setter does not notify the list.
	 */
	boolean mIsLoading;
	/**
	 * Footer text shown when nothing is loading and there is nothing more to offer.
	 */
	private int mEmptyTextResource = R.string.no_events;

	ListView mParent;
	Context mContext;
	List<PMNotification> mEvents;
	AsyncPhotoLoader mLoader;

	public EventsAdapter(Context context, ListView parent) {

		mParent = parent;
		mContext = context;
		mEvents = new ArrayList<PMNotification>();
		mLoader = new AsyncPhotoLoader(context) {
			@Override
			public Drawable loadPhoto(String ID) {
				return FBUtils.LoadImage(ID, ID);
			}
		};

	}

	public void setmEmptyTextResource(int mEmptyTextResource) {
		this.mEmptyTextResource = mEmptyTextResource;
	}

	public boolean ismIsLoading() {
		return mIsLoading;
	}

	/**
	 * Counts only real events, never the footer row.
	 */
	public boolean hasCanvas() {
		return mEvents.size() > 0;
	}

	public void setmIsLoading(boolean mIsLoading) {
		this.mIsLoading = mIsLoading;
	}

	public boolean ismAllLoaded() {
		return mAllLoaded;
	}

	public void setmAllLoaded(boolean mAllLoaded) {
		this.mAllLoaded = mAllLoaded;
	}

	public void Delete(int pos) {
		// Positions at or past the end, including the footer, are ignored.
		if (mEvents.size() > pos) {
			mEvents.remove(pos);
			this.notifyDataSetChanged();
		}
	}

	public void ReleasePhoto() {
		mLoader.Dispose();
	}

	public void AddCanvas(List<PMNotification> canvas) {
		mEvents.addAll(canvas);
		this.notifyDataSetChanged();
	}

	/**
	 * Keeps the given list itself, so later AddCanvas and Delete calls change the caller's list.
	 */
	public void SetData(List<PMNotification> canvas) {
		mEvents = canvas;
		this.notifyDataSetChanged();
	}

	/**
	 * With no events there is still one row for the footer. Five events not all loaded give 6
	 * rows; five events all loaded give 5.
	 */
	public int getCount() {
		if (mEvents.size() == 0)
			return 1;
		if (mAllLoaded)
			return mEvents.size();
		return mEvents.size() + 1;
	}

	public Object getItem(int pos) {
		// The footer position has no item and returns null.
		if (pos < mEvents.size())
			return mEvents.get(pos);
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	// fill an event item view, or the loading / more / empty row past the end
	public View getView(final int pos, View convertView, ViewGroup arg2) {

		final View v = convertView == null ? View.inflate(mContext,
				R.layout.landmark_item, null) : convertView;

		TextView name = (TextView) v.findViewById(R.id.TextView_Function);
		TextView paste = (TextView) v.findViewById(R.id.TextView_Desc);
		ImageView icon = (ImageView) v.findViewById(R.id.ImageView_Icon);

		// Event rows fill every field. The footer row shows loading first, then more when events
		// exist and not all are loaded, and otherwise the empty text; it also clears the
		// background, description and icon left by a recycled event row.
		if (pos < mEvents.size()) {
			PMNotification canvas = mEvents.get(pos);
			name.setText(createPeople(canvas));
			paste.setText(canvas.getMaxTime());

			if (canvas.isRead()) {
				v.setBackgroundColor(Color.LTGRAY);
			} else {
				v.setBackgroundResource(R.drawable.selector_menu_btn);
			}

			// 如果有多個人（或沒有列出任何人）的話
			if (canvas.getUsers().size() != 1) {
				icon.setImageResource(R.drawable.pm_user);
			} else {
				Drawable draw = mLoader.loadDrawable(canvas.getUsers().get(0)
						.GetUserURL(), new AsyncPhotoLoader.ImageCallback() {
					public void imageLoaded(Drawable imageDrawable, String ID) {
						if (imageDrawable == null) {
							Log.e(TAG, "load image: " + ID + " failed");
						} else {
							// Finds the row now showing pos by its offset from the first visible
							// position; a failed load is only logged.
							View itemView = mParent.getChildAt(pos
									- mParent.getFirstVisiblePosition());
							if (itemView != null) {
								ImageView icon = (ImageView) itemView
										.findViewById(R.id.ImageView_Icon);
								icon.setImageDrawable(imageDrawable);
							}
						}
					}
				});
				// The placeholder covers the row until the callback delivers a picture that was
				// not cached.
				if (draw == null) {
					icon.setImageResource(R.drawable.pm_user);
				} else {
					icon.setImageDrawable(draw);
				}
			}
		}else{		
			// second view
			if (mIsLoading)
				name.setText(R.string.loading);
			else if (!mAllLoaded && mEvents.size() != 0)
				name.setText(R.string.more);
			else
				name.setText(mEmptyTextResource);
			// Resource 0 removes the read or unread background a recycled event row may carry.
			v.setBackgroundResource(0);
			paste.setText("");
			icon.setImageDrawable(null);
		}
		return v;
	}

	/**
	 * create name combination
	 * @param pm notification
	 * @return name combination
	 */
	String createPeople(PMNotification pm) {
		// Builds the row text by notification type. Type 1 uses the first user's nickname. Types 2
		// and 3 use only a count phrase when no users are listed; otherwise they join the
		// nicknames with ", " and, if getOtherUserNumber is nonzero, append the count phrase. For
		// users A and B with 3 others, type 2 gives "A, B " followed by and_n_response formatted
		// with 3. Any other type returns null.
		String msg = null;
		switch (pm.getNotificationType()) {// 取出通知種類

		// Reads users.get(0) without a size check, so type 1 needs at least one listed user.
		case 1:// 有人Paste你沒看過的圖
			msg = String.format(mContext.getString(R.string.paste_on_u_canvas),
					pm.getUsers().get(0).GetNickname());
			break;

		case 2:{// 有人回應
			if (pm.getUsers().size() == 0){
				msg = String.format(mContext.getString(R.string.n_response), pm.getOtherUserNumber());
			}else{
				String people = pm.getUsers().get(0).GetNickname();
				if (pm.getUsers().size() > 1){
					for (int i = 1; i < pm.getUsers().size(); i++){
						people += ", "+ pm.getUsers().get(i).GetNickname();
					}
				}
				
				if (pm.getOtherUserNumber() == 0){
					msg = String.format(mContext.getString(R.string.one_response),people);
				}else{
					msg = people + " "+ String.format(mContext.getString(R.string.and_n_response),pm.getOtherUserNumber());
				}
			}
			break;
		}
			
		case 3:{// 有人對你說讚
			if (pm.getUsers().size() == 0){
				msg = String.format(mContext.getString(R.string.n_say_awe_to_u),pm.getOtherUserNumber());
			}else{
				String people = pm.getUsers().get(0).GetNickname();
				if (pm.getUsers().size() > 1){
					for (int i = 1; i < pm.getUsers().size(); i++){
						people += ", "+ pm.getUsers().get(i).GetNickname();
					}
				}
				
				if (pm.getOtherUserNumber() == 0){
					msg = String.format(mContext.getString(R.string.one_say_awe_to_u),people);
				}else{
					msg = people + " "+ String.format(mContext.getString(R.string.and_n_say_awe_to_u),pm.getOtherUserNumber());
				}
			}			
			break;
		}
		
		}
		return msg;
	}
}
