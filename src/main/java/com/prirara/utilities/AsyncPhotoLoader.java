/*
 * Caches drawables by ID behind soft references and loads missing ones through the subclass's
 * loadPhoto on a new thread. loadDrawable returns a cached drawable at once. On a miss it returns
 * null, then caches the result and posts it to imageLoaded on the calling thread. Dispose clears
 * the cached drawables, and release enqueues their references. The instance lock guards the map
 * throughout.
 */
package com.prirara.utilities;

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
			// Keys survive the clear, so a later loadDrawable finds null and loads again.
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
    		// Null both for an unknown ID and for a reclaimed drawable, so either case triggers a
    		// reload.
    		drawable = softReference.get();
    	}

    	return drawable;
    }
    
    
    public Drawable loadDrawable(final String ID, final ImageCallback imageCallback) {
    	
    	Drawable draw = getDrawable(ID);
    	
    	// Each miss starts a thread, even when a load for the same ID is still running.
    	if(draw == null)
    	{
	    	// Binds to the calling thread's Looper, where imageLoaded will run, so that thread
	    	// must have one.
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
	    				// A null drawable is cached as well and reads back as a miss.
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
    
    // GC
    public synchronized void release(){
        // Walks every cached reference under the lock and checks isEnqueued first, so none is
        // enqueued twice.
        for(SoftReference<Drawable> cache : mImageCache.values()){
            if(!cache.isEnqueued()){
            	cache.enqueue();
            }
        }
 
    }
    
    public interface ImageCallback {
		public void imageLoaded(Drawable drawable, String imageUrl);
	}
}
