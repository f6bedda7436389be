/*
 * Fills a GridView with paste images fetched page by page through PMManager.GetCanvas, and also
 * acts as the grid's scroll listener, so reaching the bottom fetches the next page.
 * loadPaste(false) restarts from offset 0 and replaces the items, while loadPaste(true) appends
 * them. mOffset, mIsLoading and mAllLoaded carry the paging state between calls. Responses arrive
 * through listener callbacks, and the item list is swapped or extended on the UI thread of the
 * Activity given as context. Images load through an AsyncPhotoLoader and show a white placeholder
 * until each one arrives.
 */
package com.melvivik.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.FBUtils;
import com.melvivik.AsyncPhotoLoader;
import com.melvivik.R;
import com.galbetia.network.PMManager;
import com.galbetia.network.PMObject;
import com.galbetia.network.PMPaste;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class PMGalleryAdapter extends BaseAdapter implements AbsListView.OnScrollListener{
	final String TAG = "PMGalleryAdapter";
    Context mContext;
    /**
     * Side length in pixels of each square image. It must be set before cells are created, because
     * createView reads it only for new cells and recycled cells keep their old size.
     */
    public int width;

    List<PMPaste> mItems;
    AsyncPhotoLoader mLoader;
    /**
     * Page size for each request; a page shorter than this marks the end of the data.
     */
    final int LIMIT=32;
	int mOffset;
	boolean mIsLoading;
	boolean mAllLoaded;
	
	GridView mGridView;
	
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

	public void SetFeed(List<PMPaste> feeds){
    	mItems=feeds;
    	mIsLoading=false;
    	notifyDataSetChanged();
    }
    public void AddFeed(List<PMPaste> feeds){
    	mItems.addAll(feeds);
    	mIsLoading=false;
    	notifyDataSetChanged();
    }
    public PMGalleryAdapter(Context context,GridView grid){
        mContext = context;
        mGridView=grid;
        mLoader=new AsyncPhotoLoader(context){
			@Override
			public Drawable loadPhoto(String ID) {
				Drawable d=FBUtils.LoadImage(ID, ID);
				if(d==null){
					Log.e(TAG,"cannot load image:"+ID);
				}
				return d;
			}			
        }; 
        
        mItems=new ArrayList<PMPaste>();
        mGridView.setOnScrollListener(this);
    }

    public int getCount() {
        return mItems.size();
    }

    public Object getItem(int position) {
    	if(mItems.size()>position){
    		return mItems.get(position);
    	}
    	return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * Assumes position is below mItems.size(), unlike getItem, which returns null when out of
     * range.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = createView();
        }
        ImageView imageView=(ImageView)v.findViewById(R.id.imageView);
        PMPaste feed=mItems.get(position);
        // Runs when the image arrives. It looks up the cell now at this position relative to the
        // first visible one, and ignores the result if that cell is off screen or the drawable is
        // null.
        Drawable d=mLoader.loadDrawable(feed.getPicture(), new AsyncPhotoLoader.ImageCallback(){
			@Override
			public void imageLoaded(Drawable imageDrawable, String ID) {
				View view = mGridView.getChildAt(position
						- mGridView.getFirstVisiblePosition());
				if(view!=null){
			        ImageView img = (ImageView)view.findViewById(R.id.imageView);
					if(imageDrawable==null||img==null)return;
					img.setImageDrawable(imageDrawable);
				}
				
			}        	
        });
        if(d==null){
        	imageView.setImageResource(R.color.white);

        }else{        	
        	imageView.setImageDrawable(d);
        }
        
        return v;
    }

    // inflates a grid item whose image is a square of the current width
    View createView(){
        View v = View.inflate(mContext,R.layout.new_gallery_item,null);
        v.setTag(0);
        View imageView=v.findViewById(R.id.imageView);
        ViewGroup.LayoutParams images=imageView.getLayoutParams();
        
        images.width=width;
        images.height=width;
        imageView.setLayoutParams(images);
        return v;
    }
    void convertString(TextView v){
    	final String START="@facebook";
    	String desc=v.getText().toString();
    	if(desc.contains(START)){
    		int pos=desc.indexOf(START);
    		v.setText(new SpannedString(desc));
    		Spannable span=(Spannable)v.getText();
    		for(int i=pos+START.length()+1;i<desc.length();i++){
    			if(desc.charAt(i)==']'){
    				span.setSpan(new ForegroundColorSpan(Color.BLUE), pos+START.length()+1, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    				break;
    			}
    		}
    	}
    }
	@Override
	public void onScroll(AbsListView arg0, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Fires once the last item is visible: with 32 items, first visible 24 and 8 visible, 24+8
		// equals 32, so the next page is requested. The two flags stop repeat requests while one
		// is pending or after the end is reached.
		if(!mIsLoading&&!mAllLoaded&&totalItemCount==firstVisibleItem+visibleItemCount){
			loadPaste(true);
		}
	}
	@Override
	public void onScrollStateChanged(AbsListView arg0, int arg1) {
		
	}
	
	public void loadPaste(final boolean more){
		// A fresh load resets the offset and the end flag before the request, so the server is
		// asked from the start.
		if(!more){mOffset=0;mAllLoaded=false;}
		mIsLoading=true;
		PMManager.GetCanvas(mContext, new PMManager.OnResponseListener(){
			@Override
			public void Response(PMObject object) {
				List<PMPaste> pastes;
				try {
					pastes = object.GetCanvasData();
					// With offset 0 and 32 pastes returned, the offset becomes 32 and paging
					// continues; a following page of 10 sets mAllLoaded and moves the offset to
					// 64.
					if(pastes.size()<LIMIT)mAllLoaded=true;
					mOffset+=LIMIT;
					// The context must be an Activity, because the list may only change on the UI
					// thread, where the grid reads it.
					Activity a=(Activity)mContext;
					
					a.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							if(more){
								AddFeed(pastes);
							}else{
								SetFeed(pastes);
							}
						}
					});
				
				} catch (JSONException e) {
					Log.e(TAG,e.toString());
					e.printStackTrace();
				}
				// Cleared here even when parsing fails, so scrolling can retry; AddFeed and
				// SetFeed clear it again when they run on the UI thread.
				mIsLoading=false;
			}
				
			
		}, new PMManager.OnFailedListener(){
			@Override
			public void Failed(String msg) {
				Log.e(TAG,msg);
				mIsLoading=false;
			}			
		},"location","292",mOffset,LIMIT,"photo");
	}
}
