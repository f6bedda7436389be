/*
 * Backs a ListView of invited users held as PMInfo entries, plus one footer row that reports
 * loading, emptiness or that more can be loaded. Callers feed data through SetData, AddCanvas and
 * Delete, and set the loading and all-loaded flags; getCount and getView read those flags to
 * decide whether the footer exists and what it says. Each row's photo goes through an
 * AsyncPhotoLoader backed by FBUtils.LoadImage, and a photo that arrives later is pushed into
 * whichever list child currently shows that position.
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
import com.melvivik.AsyncPhotoLoader;
import com.melvivik.R;
import com.galbetia.network.PMInfo;

import java.util.ArrayList;
import java.util.List;

public class InviteListAdapter extends BaseAdapter {
	final String TAG="InviteListAdapter";
	Context mContext;
	List<PMInfo> mCanvas;
	ListView mParent;
	AsyncPhotoLoader mLoader;
	/**
	 * Footer text shown when nothing is loading and either all items have arrived or the list is
	 * empty; it defaults to R.string.no_events.
	 */
	private int mEmptyTextResource=R.string.no_events;
	boolean mAllLoaded;
	boolean mIsLoading;
	public void setmEmptyTextResource(int mEmptyTextResource) {
		this.mEmptyTextResource = mEmptyTextResource;
	}
	
	public boolean ismIsLoading() {
		return mIsLoading;
	}

	public boolean hasCanvas(){
		return mCanvas.size()>0;
	}

	public InviteListAdapter(Context context,ListView parent){
		mParent=parent;
		mContext=context;
		mCanvas=new ArrayList<PMInfo>();
		mLoader=new AsyncPhotoLoader(context){
			@Override
			public Drawable loadPhoto(String ID) {
				return FBUtils.LoadImage(ID,ID);
				
			}			
		};
	}
	
	public void ReleasePhoto(){
		mLoader.Dispose();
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

	public void Delete(int pos){
		if(mCanvas.size()>pos){
			mCanvas.remove(pos);
			notifyDataSetChanged();
		}
	}
	public void AddCanvas(List<PMInfo> canvas){
		mCanvas.addAll(canvas);
		notifyDataSetChanged();
	}
	/**
	 * Keeps the passed list itself rather than a copy, so later AddCanvas and Delete calls also
	 * change the caller's list.
	 */
	public void SetData(List<PMInfo> canvas){
		mCanvas=canvas;
		notifyDataSetChanged();
	}
	/**
	 * Adds one footer row unless everything is loaded: 0 items gives 1, and 5 items gives 5 when
	 * all are loaded or 6 otherwise. With no items the footer row still shows, even after all are
	 * loaded.
	 */
	@Override
	public int getCount() {
		if(mCanvas.size()==0)return 1;
		if(mAllLoaded)return mCanvas.size();
		return mCanvas.size()+1;
	}

	@Override
	public Object getItem(int pos) {
		if(pos<mCanvas.size()){
			return mCanvas.get(pos);
		}
		return null;
	}

	@Override
	public long getItemId(int pos) {
		return 0;
	}

	@Override
	public View getView(final int pos, View convert, ViewGroup parent) {
		View activeView=convert;

		if(convert==null){
			activeView=View.inflate(mContext, R.layout.landmark_item,null);
		}
		TextView event=(TextView)activeView.findViewById(R.id.TextView_Function);
		TextView date=(TextView)activeView.findViewById(R.id.TextView_Desc);
		date.setText(R.string.invite_u);
		ImageView icon=(ImageView)activeView.findViewById(R.id.ImageView_Icon);
		if(pos<mCanvas.size()){
			PMInfo p=mCanvas.get(pos);			
			event.setText(p.GetNickname());
			// A null result means the photo is not ready yet. The callback later maps pos to a
			// child index by subtracting the first visible position: pos 7 with first visible 4 is
			// child 3. It skips the update when that row has scrolled away.
			Drawable d=mLoader.loadDrawable(p.GetUserURL(), new AsyncPhotoLoader.ImageCallback(){
				@Override
				public void imageLoaded(Drawable imageDrawable, String ID) {
					if(imageDrawable==null){
						Log.e(TAG,"load image: "+ID+" failed");
					}else{
						View v=mParent.getChildAt(pos-mParent.getFirstVisiblePosition());
						if(v!=null){
							ImageView imageView=(ImageView)v.findViewById(R.id.ImageView_Icon);
							imageView.setImageDrawable(imageDrawable);
						}
					}					
				}
				
			});
			if(d==null){
				icon.setImageResource(R.drawable.pm_user);
			}else{
				icon.setImageDrawable(d);
			}
		}else{
			// For the footer row, loading text comes first, then the empty text, otherwise a
			// prompt to load more; the second text line is cleared.
			if(mIsLoading){
				event.setText(R.string.loading);
				icon.setImageDrawable(null);
			}else if(mAllLoaded || mCanvas.size()==0){
				event.setText(mEmptyTextResource);
				icon.setImageDrawable(null);
			}else{
				event.setText(R.string.more);
				icon.setImageDrawable(null);
			}
			date.setText("");
		}
		return activeView;
	}

}
