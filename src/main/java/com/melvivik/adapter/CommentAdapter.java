/*
 * Shows comments in a ListView: SetComments supplies the list, and each row shows the author name,
 * message, creation time and profile picture. Pictures come from an AsyncPhotoLoader whose
 * loadPhoto calls FBUtils.LoadImage with the ID as both arguments and logs when that returns null.
 * When a picture is not ready, the row is blanked and a callback later fills whichever child view
 * currently shows that position. The ListView is kept so that callback can find the row.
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

import com.facebook.android.Comment;
import com.facebook.android.FBUtils;
import com.melvivik.AsyncPhotoLoader;
import com.melvivik.R;

import java.util.ArrayList;

public class CommentAdapter extends BaseAdapter {

	final String TAG = "CommentAdapter";

	Context mContext;
	ListView mListView;
	AsyncPhotoLoader mLoader;
	ArrayList<Comment> mItems;

	public CommentAdapter(Context context, ListView list) {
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
	}

	// 設定一個ArrayList裡面有留言資訊
	public void SetComments(ArrayList<Comment> comments) {
		mItems = comments;
		this.notifyDataSetChanged();
	}

	public int getCount() {
		// Returns 0 until SetComments supplies a list, so getView is not asked for rows while
		// mItems is null.
		return mItems == null ? 0 : mItems.size();
	}

	public Object getItem(int pos) {
		return mItems == null ? null : mItems.get(pos);
	}

	public long getItemId(int position) {
		return 0;
	}

	// fill a comment item view, loading the profile picture asynchronously
	public View getView(final int pos, View convertView, ViewGroup parent) {

		final View v = convertView == null ? View.inflate(mContext,
				R.layout.comments_item, null) : convertView;

		final ImageView profile = (ImageView) v
				.findViewById(R.id.imageView_ProfilePic);
		final TextView name = (TextView) v.findViewById(R.id.TextView_Name);
		final TextView date = (TextView) v.findViewById(R.id.TextView_Date);
		final TextView msg = (TextView) v.findViewById(R.id.TextView_Msg);

		Comment entry = mItems.get(pos);
		name.setText(entry.getFromName());
		msg.setText(entry.getMessage());
		date.setText(entry.getCreatedTime());
		// A drawable returned here is shown at once; a null return means the picture arrives later
		// through the callback.
		Drawable profileDraw = mLoader.loadDrawable(
				entry.getNormalProfilePic(), new AsyncPhotoLoader.ImageCallback() {
					public void imageLoaded(Drawable imageDrawable, String ID) {

						// Row views are recycled, so the callback finds the child now showing pos
						// by subtracting the first visible position. If that row has scrolled
						// away, getChildAt returns null and the picture is dropped.
						View itemView = mListView.getChildAt(pos
								- mListView.getFirstVisiblePosition());
						if (itemView != null) {
							ImageView profileView = (ImageView) itemView
									.findViewById(R.id.imageView_ProfilePic);
							if (imageDrawable != null) {
								profileView.setImageDrawable(imageDrawable);
							}
						}
					}

				});
		// Clearing the image stops a recycled view from showing the previous comment's picture
		// until the callback arrives.
		if (profileDraw == null) {
			profile.setImageDrawable(null);
		} else {
			profile.setImageDrawable(profileDraw);
		}
		return v;
	}
}
