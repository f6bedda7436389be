/*
 * Sends one HTTP POST: the caller sets the public url and params, then calls post() with a
 * listener. post() uses a new client backed by a persistent cookie store. It passes this request
 * and either the response string or the error text to the listener.
 */
package com.prirara.network;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.prirara.adapter.MRequestInterface;

public class MRequest {
	private final String TAG = "MRequest";
	private Context mContext;

	private AsyncHttpClient mClient;

	public Object userInfo;

	public String url;
	public RequestParams params;

	public MRequest(Context context) {
		mContext = context;
		params = new RequestParams();
	}

	
	/**
	 * mClient is set only by post(), so cancel() must follow a post() call.
	 */
	public void cancel() {
		mClient.cancelRequests(mContext, true);
	}
	
	 public void post(final MRequestInterface listener) {
		    // A fresh client on each post, so cancel() reaches only the latest request's client.
		    mClient = MRequest.getClient(mContext);
		    
		    mClient.post(mContext, url, params, new AsyncHttpResponseHandler() {

				@Override
				public void onFailure(Throwable error) {
					// The listener runs before the base handler's own failure handling.
					listener.didFailedLoadModel(MRequest.this, error.toString());
					super.onFailure(error);
				}

				@Override
				public void onSuccess(String response) {
					listener.didLoadModel(MRequest.this, response);
					super.onSuccess(response);
				}		    	
		    });
			
		}
	 

	    
	    private static AsyncHttpClient getClient(Context context)
	    {
	        AsyncHttpClient client = new AsyncHttpClient();
	        // The cookies live in persistent storage, so each new client still sends cookies saved
	        // by earlier requests.
	        PersistentCookieStore myCookieStore = new PersistentCookieStore(context);
	        client.setCookieStore(myCookieStore);
	        return client;
	    }

	
	
}
