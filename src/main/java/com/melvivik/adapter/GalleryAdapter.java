/*
 * Shows a paged feed of photo posts in a ListView, with one trailing row that reads loading or
 * more photos unless mAllLoaded is set. Reload clears the list and marks loading; SetFeed replaces
 * and AddFeed appends, and both clear the loading flag and notify. Each feed row shows the name,
 * an optional message, the date, comment and like counts hidden at zero, a preview photo and a
 * small profile picture. Both pictures come from an async loader, with placeholders shown until a
 * callback updates the visible row. The two row layouts are told apart by a view tag: 1 for the
 * footer, 0 for a feed.
 */
package com.melvivik.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.FBUtils;
import com.facebook.android.Feed;
import com.melvivik.AsyncPhotoLoader;
import com.melvivik.R;

import java.util.ArrayList;
import java.util.List;

public class GalleryAdapter extends BaseAdapter {

	final String TAG = "GalleryAdapter";

	Context mContext;
	ListView mListView;
	AsyncPhotoLoader mLoader;
	List<Feed> mItems;
	/**
	 * Set by Reload and cleared by SetFeed and AddFeed; it decides whether the footer says loading
	 * or more photos.
	 */
	boolean mIsLoading;
	/**
	 * When true, getCount leaves out the footer row.
	 */
	boolean mAllLoaded;

	public GalleryAdapter(Context context, ListView list) {
		mContext = context;
		mListView = list;
		mLoader = new AsyncPhotoLoader(context) {
			// 裝載Facebook的圖片
			@Override
			public Drawable loadPhoto(String ID) {
				Drawable draw = FBUtils.LoadImage(ID, ID);
				if (draw == null) {
					Log.e(TAG, "cannot load image:" + ID);
				}
				return draw;
			}
		};

		mItems = new ArrayList<Feed>();
	}

	public boolean ismAllLoaded() {
		return mAllLoaded;
	}

	public void setmAllLoaded(boolean mAllLoaded) {
		this.mAllLoaded = mAllLoaded;
	}

	public boolean ismIsLoading() {
		return mIsLoading;
	}

	public void setmIsLoading(boolean mIsLoading) {
		this.mIsLoading = mIsLoading;
	}

	/**
	 * Unless mAllLoaded is set, the cleared list still has one row, the footer, which now reads
	 * loading.
	 */
	public void Reload() {
		mIsLoading = true;
		mItems.clear();
		this.notifyDataSetChanged();
	}

	// 設定一個ArrayLists裡面有串流資訊
	public void SetFeed(List<Feed> feeds) {
		// Keeps the given list itself, so later AddFeed and Reload calls change it.
		mItems = feeds;
		mIsLoading = false;
		this.notifyDataSetChanged();
	}

	public void AddFeed(List<Feed> feeds) {
		mItems.addAll(feeds);
		mIsLoading = false;
		this.notifyDataSetChanged();
	}

	// 取出項目數量
	public int getCount() {

		// Four feeds not all loaded give 5 rows, and row 4 is the footer.
		if (mItems == null) {
			return 0;
		} else {
			if (mAllLoaded)
				return mItems.size();
			else
				return mItems.size() + 1;
		}
	}

	// 取出項目
	public Object getItem(int pos) {
		// The footer position returns null.
		return mItems == null ? null : (pos < mItems.size()) ? mItems.get(pos)
				: null;
	}

	public long getItemId(int pos) {
		// Feed rows use the feed's getFromId, the footer gets -1, and 0 is returned while there is
		// no list.
		return mItems == null ? 0 : (pos < mItems.size()) ? mItems
				.get(pos).getFromId() : -1;
	}

	// fill a feed item view, or the "more" row after the last feed
	public View getView(final int pos, View convertView, ViewGroup arg2) {

		final View v;
		// Position mItems.size() is the footer; when mAllLoaded is set, getCount never reaches it.
		if (pos == mItems.size()) {
			if (convertView == null) {
				v = View.inflate(mContext, R.layout.more_item, null);
				v.setTag(1);
			} else {
				// Every view inflated here is tagged, so a recycled view of the other layout is
				// detected and replaced rather than reused.
				if ((Integer) convertView.getTag() != 1) {
					v = View.inflate(mContext, R.layout.more_item, null);
					v.setTag(1);
				} else {
					v = convertView;
				}
			}
			TextView text = (TextView) v.findViewById(R.id.textView);

			if (mIsLoading) {
				text.setText(R.string.loading);
			} else {
				text.setText(R.string.more_photo);
			}
		} else {

			if (convertView == null) {
				v = View.inflate(mContext, R.layout.fbgallery_item, null);
				v.setTag(0);
			} else {
				if ((Integer) convertView.getTag() != 0) {
					v = View.inflate(mContext, R.layout.fbgallery_item, null);
					v.setTag(0);
				} else {
					v = convertView;
				}
			}

			final ImageView img = (ImageView) v
					.findViewById(R.id.ImageView_Photo);
			ImageView profile = (ImageView) v
					.findViewById(R.id.imageView_ProfilePic);
			TextView name = (TextView) v.findViewById(R.id.TextView_Name);
			TextView date = (TextView) v.findViewById(R.id.TextView_Date);
			TextView msg = (TextView) v.findViewById(R.id.TextView_Msg);
			TextView comments = (TextView) v
					.findViewById(R.id.textView_Comment);
			TextView likes = (TextView) v.findViewById(R.id.textView_Like);
			View likeImg = v.findViewById(R.id.imageView_like);
			View commentImg = v.findViewById(R.id.ImageView_comment);

			Feed entry = mItems.get(pos);

			// Nonzero counts must set VISIBLE again, because a recycled row may have hidden these
			// views.
			if (entry.getComments() == 0) {
				commentImg.setVisibility(View.GONE);
				comments.setVisibility(View.GONE);
			} else {
				commentImg.setVisibility(View.VISIBLE);
				comments.setVisibility(View.VISIBLE);
				comments.setText(String.format(
						mContext.getString(R.string.n_comment),
						entry.getComments()));
			}

			if (entry.getLikes() == 0) {
				likeImg.setVisibility(View.GONE);
				likes.setVisibility(View.GONE);
			} else {
				likeImg.setVisibility(View.VISIBLE);
				likes.setVisibility(View.VISIBLE);
				likes.setText(String.format(
						mContext.getString(R.string.n_like),
						entry.getLikes()));
			}

			name.setText(entry.getFromName());
			// An empty message hides the text view instead of leaving a blank gap.
			if (entry.getMessage().equals("")) {
				msg.setVisibility(View.GONE);
			} else {
				msg.setVisibility(View.VISIBLE);
				msg.setText(entry.getMessage());
			}
			date.setText(entry.getCreatedTime());

			// A cached picture is returned at once; otherwise null comes back and the callback
			// later finds the row by its offset from the first visible position.
			Drawable picture = mLoader.loadDrawable(
					entry.getExactPicturePreview(), new AsyncPhotoLoader.ImageCallback() {
						public void imageLoaded(Drawable imageDrawable, String ID) {
							View itemView = mListView.getChildAt(pos
									- mListView.getFirstVisiblePosition());
							if (itemView != null) {
								ImageView picView = (ImageView) itemView
										.findViewById(R.id.ImageView_Photo);
								if (imageDrawable != null && picView != null) {
									picView.setImageDrawable(imageDrawable);
								}
							}
						}

					});

			Drawable profileDraw = mLoader.loadDrawable(
					entry.getSmallProfilePic(), new AsyncPhotoLoader.ImageCallback() {
						public void imageLoaded(Drawable imageDrawable, String ID) {

							View itemView = mListView.getChildAt(pos
									- mListView.getFirstVisiblePosition());
							if (itemView != null) {
								ImageView profileView = (ImageView) itemView
										.findViewById(R.id.imageView_ProfilePic);
								if (imageDrawable != null
										&& profileView != null) {
									profileView.setImageDrawable(imageDrawable);
								}
							}
						}

					});
			// Placeholders keep a recycled row from showing another feed's pictures while the new
			// ones load.
			if (picture == null) {
				img.setImageResource(R.drawable.mini7s_film);
			} else {
				img.setImageDrawable(picture);
			}
			if (profileDraw == null) {
				profile.setImageResource(R.drawable.profile_pic);
			} else {
				profile.setImageDrawable(profileDraw);
			}

		}

		return v;
	}
}
