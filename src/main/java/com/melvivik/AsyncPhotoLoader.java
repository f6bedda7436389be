/*
 * Caches drawables by ID behind soft references and loads missing ones on a new thread through the
 * subclass's loadPhoto. On a hit, loadDrawable returns the drawable at once. On a miss it returns
 * null, and the result later arrives through imageLoaded on the thread that called it. The
 * instance lock guards the map in every synchronized method and in the worker's put.
 */
package com.melvivik;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public abstract class AsyncPhotoLoader {
	Context mContext;
	private HashMap<String, SoftReference<Drawable>> mImageCache;
	
	public synchronized void Dispose()
	{
		for(String key : mImageCache.keySet())
		{
			SoftReference<Drawable> d = mImageCache.get(key);
			// Clears each referent but keeps the keys, so getDrawable then returns null and
			// loadDrawable loads again.
			d.clear();
		}
		
	}
	
	public AsyncPhotoLoader(Context context)
	{
		mContext = context;
		mImageCache = new HashMap<String, SoftReference<Drawable>>();
	}
	
	public synchronized void ClearDrawable(String ID)
	{
		mImageCache.remove(ID);
	}
	
	public synchronized Drawable getDrawable(String ID)
    {
    	Drawable drawable = null;
    	if(mImageCache.containsKey(ID))
    	{
    		SoftReference<Drawable> softReference = mImageCache.get(ID);
    		// Null both for an unknown ID and for a drawable the collector has reclaimed.
    		drawable = softReference.get();
    	}

    	return drawable;
    }
    
    
    public Drawable loadDrawable(final String ID, final ImageCallback imageCallback) {
    	
    	Drawable draw = getDrawable(ID);
    	
    	// Two misses for the same ID before the first load finishes each start their own thread.
    	if(draw == null)
    	{
	    	// A Handler built with no arguments binds to the calling thread's Looper, so that
	    	// thread must have one, as the main thread does.
	    	final Handler handler = new Handler()
    		{
    			@Override
    			public void handleMessage(Message message)
    			{
    			    imageCallback.imageLoaded((Drawable) message.obj,ID);
    			}
    		};
    		
	    	new Thread() {
	    		@Override
		        public void run() {
	    			Drawable drawable = loadPhoto(ID);
	    			synchronized (AsyncPhotoLoader.this) {
	    				// A null from loadPhoto is cached too, and getDrawable treats it as a
	    				// miss.
	    				mImageCache.put(ID, new SoftReference<Drawable>(drawable));
	    			}
	    			Message message = handler.obtainMessage(0, drawable);
	    			handler.sendMessage(message);
	    		}
	    	}.start();
    	}

    	return draw;
    }
    
    abstract public Drawable loadPhoto(String ID);
    
    public interface ImageCallback {
		public void imageLoaded(Drawable drawable, String imageUrl);
	}
}
