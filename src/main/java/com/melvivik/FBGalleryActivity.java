/*
 * Shows a feed read through the Facebook SDK as a scrolling list, filtered by a horizontal
 * timeline of time ranges, and uploads photos. A background thread with its own Looper runs every
 * feed request; each request's result is parsed and applied on the UI thread, and ProgressHandler
 * shows or hides the progress bar. Reloads share FeedOffset, TimeLimit and the adapter's loading
 * flags. An upload passes through Upload, Share, PostPhoto, GetPasteDetail and PostWall, then ends
 * in Refresh.
 */
package com.melvivik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.facebook.android.FBUtils;
import com.facebook.android.Facebook;
import com.facebook.android.Feed;
import com.melvivik.adapter.GalleryAdapter;
import com.melvivik.adapter.TimelineAdapter;
import com.galbetia.network.PMManager;
import com.galbetia.network.PMObject;
import com.galbetia.network.PMPaste;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FBGalleryActivity extends Activity implements IGalleryActivity {

	/**
	 * Log tag used by every log call in the class.
	 */
	final String TAG = "FBGalleryActivity";
	final int INTENT_FBAUTH = 10;
	/**
	 * Page size for every feed request; LoadTopFeed asks for twenty times this and shows at most
	 * this many.
	 */
	final int FeedLimit = 30;

	ViewFlipper mAuthFlipper;
	ListView mFBGallery;
	GalleryAdapter mAdapter;
	Gallery mTimeline;
	/**
	 * FeedHandler and FeedLooper are set on the thread that InitialHandler starts, not on the UI
	 * thread; onDestroy quits the looper to end that thread.
	 */
	Handler FeedHandler;
	Looper FeedLooper;
	/**
	 * Two-element [since, until] pair taken from the timeline adapter; when null, no time filter
	 * is sent.
	 */
	String[] TimeLimit;
	AsyncPhotoLoader mLoader;
	GalleryTabActivity.Refresh mRefresh;
	/**
	 * Count of feed entries already received for the current range; it becomes the next request's
	 * offset and is reset to 0 whenever the range changes.
	 */
	int FeedOffset = 0;
	/**
	 * Starts at 1 to match mTimeline.setSelection(1), so the first tap on entry 1 does not reload
	 * what InitialHandler already loads.
	 */
	int mLastSelection = 1;
	LoadingHandler mLoadingHandler = new LoadingHandler(this);

	protected void onCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.fbgallery);
		mLoader = new AsyncPhotoLoader(this) {

			@Override
			public Drawable loadPhoto(String ID) {
				// The ID is parsed as a MediaStore image row id; a missing thumbnail gives null
				// instead of a drawable.
				Bitmap img = MediaStore.Images.Thumbnails.getThumbnail(
						FBGalleryActivity.this.getContentResolver(),
						Long.parseLong(ID),
						MediaStore.Images.Thumbnails.MINI_KIND, null);
				return img == null ? null : new BitmapDrawable(img);
			}
		};

		mAuthFlipper = (ViewFlipper) findViewById(R.id.Auth_Flipper);
		mFBGallery = (ListView) findViewById(R.id.Gallery);
		mAdapter = new GalleryAdapter(this, mFBGallery);
		mFBGallery.setAdapter(mAdapter);
		mFBGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int pos, long id) {
				// While more pages remain, the last row acts as a "load more" footer; the
				// mIsLoading flag keeps a second tap from queuing a duplicate AddFeed.
				if (!mAdapter.ismAllLoaded() && pos == parent.getCount()-1) {
					if (!mAdapter.ismIsLoading()) {
						((TextView)view.findViewById(R.id.textView)).setText(R.string.loading);
						AddFeed();
						mAdapter.setmIsLoading(true);
					}
				}
				else {
					// Only entries that have a source URL open the full-size viewer; other rows
					// ignore the tap.
					Feed feed = (Feed) parent.getItemAtPosition(pos);
					if (feed.getSourceUrl() != null) {
						Intent intent = new Intent();
						intent.putExtra("feed", feed.getBundle());
						intent.putExtra("source",
								feed.getExactPictureSource(FBUtils.Facebook(FBGalleryActivity.this)));
						intent.setClassName(FBGalleryActivity.this,
								ViewFBImageActivity.class.getName());
						startActivity(intent);
					}
				}
			}
		});

		Button authorizeBtn = (Button) findViewById(R.id.Button_Auth);
		authorizeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Authorize();
			}
		});
		super.onCreate(savedInstanceState);

		mTimeline = (Gallery) findViewById(R.id.Timeline);
		mTimeline.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int pos, long id) {
				// Tapping the entry that is already selected does nothing. Position 0 loads the
				// top feed, and any other position loads that entry's time range from offset 0.
				if (mLastSelection != pos) {
					mLastSelection = pos;
					if (pos == 0)
						LoadTopFeed();
					else {
						TimeLimit = (String[]) parent.getItemAtPosition(pos);
						FeedOffset = 0;
						LoadFeed();
					}
				}
			}
		});
		mTimeline.setAdapter(new TimelineAdapter(this));
		mTimeline.setSpacing(0);
		mTimeline.setSelection(1);
		// Starts the feed thread and, when a session and network are present, the first load for
		// timeline entry 1.
		InitialHandler();

		// Registers with the parent tab activity under the feed key, so the parent can trigger
		// Refresh; getParent() must be a GalleryTabActivity.
		mRefresh = new GalleryTabActivity.Refresh() {

			@Override
			void OnRefresh() {
				FBGalleryActivity.this.Refresh();
			}
		};
		((GalleryTabActivity) getParent()).Addrefresh(GalleryTabActivity.REFRESH_KEY_FB, mRefresh);
	}

	/**
	 * Re-checks the session each time the activity returns, for example after the login activity
	 * finishes.
	 */
	protected void onResume() {
		CheckFB();
		super.onResume();
	}

	/**
	 * Returns to timeline entry 1 and reloads from offset 0; runs on the UI thread, so it may be
	 * called from any thread.
	 */
	public void Refresh() {
		 runOnUiThread(new Runnable() {
			 public void run() {
				 mLastSelection = 1;
				 TimelineAdapter adapter = (TimelineAdapter) mTimeline.getAdapter();
				 TimeLimit = (String[]) adapter.getItem(1);
				 mTimeline.setSelection(1);
				 FeedOffset = 0;
				 LoadFeed();
			 }
		 });
	}

	/**
	 * Flipper child 1 holds the authorize button and child 0 the feed. Child 1 is shown whenever
	 * the session is invalid; child 0 is shown only when the session is valid and the network is
	 * up.
	 */
	void CheckFB() {
		if (!FBUtils.Facebook(this).isSessionValid()) {
			if (mAuthFlipper.getDisplayedChild() != 1)
				mAuthFlipper.setDisplayedChild(1);
		} else {
			if (MICUtils.CheckNetwork(this)) {
				FBUtils.CheckIsLikePage(this);
				if (mAuthFlipper.getDisplayedChild() != 0)
					mAuthFlipper.setDisplayedChild(0);
			}
		}
	}

	/**
	 * After a successful login the feed is loaded and the flipper switches to the feed page.
	 */
	void Authorize() {
		FBUtils.Authorize(this, INTENT_FBAUTH, new FBUtils.OnFacebookAuthSucceed() {

			@Override
			public void OnSucceed(Facebook facebook) {
				LoadFeed();
				if (mAuthFlipper.getDisplayedChild() != 0)
					mAuthFlipper.setDisplayedChild(0);
			}
		});
	}

	void InitialHandler() {
		new Thread() {
			public void run() {
				// prepare must come before myLooper and the Handler constructor, because the
				// handler binds to this thread's looper.
				Looper.prepare();
				FeedLooper = Looper.myLooper();
				FeedHandler = new Handler(FeedLooper);
				// The first load is skipped without a session; Authorize's success callback then
				// loads the feed instead.
				if (FBUtils.Facebook(FBGalleryActivity.this).isSessionValid())
					if (MICUtils.CheckNetwork(FBGalleryActivity.this)) {
						TimeLimit = (String[]) mTimeline.getAdapter().getItem(1);
						LoadFeed();
					}
				// Blocks here and runs posted requests one by one until onDestroy quits the
				// looper.
				Looper.loop();
				Log.i(TAG, "Refresh Thread stopped");
			};
		}.start();
	}

	protected void onDestroy() {
		if (FeedLooper != null)
			FeedLooper.quit();
		super.onDestroy();
	}

	/**
	 * Runs on the feed thread. It requests one page of FeedLimit entries at FeedOffset within
	 * TimeLimit, and replaces the list contents on the UI thread.
	 */
	Runnable LoadFeed = new Runnable() {

		public void run() {
			Bundle params = new Bundle();
			mAdapter.setmAllLoaded(false);
			params.putString("limit", String.valueOf(FeedLimit));
			params.putString("offset", String.valueOf(FeedOffset));
			if (TimeLimit != null) {
				params.putString("since", TimeLimit[0]);
				params.putString("until", TimeLimit[1]);
			}
			// "U" asks the Graph API for Unix-timestamp dates.
			params.putString("date_format", "U");
			try {
				final String result = FBUtils.Facebook(FBGalleryActivity.this).request(
						"176502485728310/feed", params);
				Log.i(TAG, "Get feeds successfully");
				runOnUiThread(new Runnable() {

					public void run() {
						try {
							ArrayList<Feed> feeds = FBUtils.getFeeds(result);
							// Example: a first page of 30 moves the offset from 0 to 30 and leaves
							// more to load; a page of 12 sets the offset to 12 and marks the list
							// fully loaded.
							FeedOffset +=feeds.size();
							if (feeds.size() < FeedLimit)
								mAdapter.setmAllLoaded(true);
							mAdapter.SetFeed(feeds);
							if (feeds.size() > 0)
								mFBGallery.setSelection(0);
							ProgressHandler.sendEmptyMessage(DISABLE_PROGRESS);
						} catch (JSONException e) {
							e.printStackTrace();
							Log.e(TAG, e.toString());
						}
					}
				});
			} catch (MalformedURLException e) {
				Log.e(TAG, e.toString());
				e.printStackTrace();
			} catch (IOException e) {
				Log.e(TAG, e.toString());
				e.printStackTrace();
				// Only I/O failures inform the user; malformed-URL and JSON errors are just
				// logged, and the progress bar stays visible.
				runOnUiThread(FeedFailed);
			}
		}
	};

	/**
	 * Clears the list on the UI thread, shows progress, then queues the request. It needs
	 * FeedHandler, which exists only after the feed thread has started.
	 */
	void LoadFeed() {
		runOnUiThread(new Runnable() {
			 public void run() {
				 mAdapter.Reload();
			 }
		 });
		ProgressHandler.sendEmptyMessage(SHOW_PROGRESS);
		FeedHandler.post(LoadFeed);
	}

	/**
	 * Top mode never pages: it marks everything loaded, so the list has no footer.
	 */
	Runnable LoadTopFeed = new Runnable() {

		public void run() {
			Bundle params = new Bundle();
			// Fetch a large batch so the top entries can be picked from it
			params.putString("limit", String.valueOf(FeedLimit*20));
			params.putString("date_format", "U");
			try {
				final String result = FBUtils.Facebook(FBGalleryActivity.this).request(
						"176502485728310/feed", params);
				Log.i(TAG, "Get feeds successfully");
				runOnUiThread(new Runnable() {

					public void run() {
						try {
							ArrayList<Feed> feeds = FBUtils.getTopFeeds(result);
							mAdapter.setmAllLoaded(true);
							// Example: 600 requested and 450 parsed show the first 30; 10 parsed
							// show all 10.
							mAdapter.SetFeed(feeds.subList(0, Math.min(FeedLimit, feeds.size())));
							if (feeds.size() > 0)
								mFBGallery.setSelection(0);
							ProgressHandler.sendEmptyMessage(DISABLE_PROGRESS);
						} catch (JSONException e) {
							e.printStackTrace();
							Log.e(TAG, e.toString());
						}
					}
				});
			} catch (MalformedURLException e) {
				Log.e(TAG, e.toString());
				e.printStackTrace();
			} catch (IOException e) {
				Log.e(TAG, e.toString());
				e.printStackTrace();
				runOnUiThread(FeedFailed);
			}
		}
	};

	void LoadTopFeed() {
		runOnUiThread(new Runnable() {
			 public void run() {
				 mAdapter.Reload();
			 }
		 });
		ProgressHandler.sendEmptyMessage(SHOW_PROGRESS);
		FeedHandler.post(LoadTopFeed);
	}

	/**
	 * Appends the next page for the current range without clearing the list.
	 */
	Runnable AddFeed = new Runnable() {

		public void run() {
			Bundle params = new Bundle();
			// The limit is offset plus page size. Example: at offset 30 this requests limit 60 at
			// offset 30, and the list is marked complete when fewer than 60 entries come back.
			params.putString("limit", String.valueOf(FeedOffset + FeedLimit));
			params.putString("offset", String.valueOf(FeedOffset));
			if (TimeLimit != null) {
				params.putString("since", TimeLimit[0]);
				params.putString("until", TimeLimit[1]);
			}
			params.putString("date_format", "U");
			try {
				final String result = FBUtils.Facebook(FBGalleryActivity.this).request(
						"176502485728310/feed", params);
				Log.i(TAG, "Get feeds successfully");
				runOnUiThread(new Runnable() {

					public void run() {
						try {
							ArrayList<Feed> feeds = FBUtils.getFeeds(result);
							if (feeds.size() < FeedOffset + FeedLimit)
								mAdapter.setmAllLoaded(true);
							FeedOffset += feeds.size();
							mAdapter.AddFeed(feeds);
							ProgressHandler.sendEmptyMessage(DISABLE_PROGRESS);
						} catch (JSONException e) {
							e.printStackTrace();
							Log.e(TAG, e.toString());
						}
					}
				});
			} catch (MalformedURLException e) {
				Log.e(TAG, e.toString());
				e.printStackTrace();
			} catch (IOException e) {
				Log.e(TAG, e.toString());
				e.printStackTrace();
				runOnUiThread(FeedFailed);
			}
		}
	};

	/**
	 * Runs on the UI thread when a feed request fails: the list and its footer leave the loading
	 * state, the progress bar hides and the user is told.
	 */
	Runnable FeedFailed = new Runnable() {

		public void run() {
			mAdapter.setmIsLoading(false);
			mAdapter.notifyDataSetChanged();
			ProgressHandler.sendEmptyMessage(DISABLE_PROGRESS);
			mLoadingHandler.ShowToast(getString(R.string.network_not_ready));
		}
	};

	/**
	 * Unlike LoadFeed, this does not call Reload, so existing rows stay while the page is fetched.
	 */
	void AddFeed() {
		ProgressHandler.sendEmptyMessage(SHOW_PROGRESS);
		FeedHandler.post(AddFeed);
	}

	/**
	 * Hands the login activity's result back to the Facebook object so the login begun by
	 * Authorize can finish.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case INTENT_FBAUTH:
			FBUtils.Facebook(this).authorizeCallback(requestCode,
					resultCode, data);
			break;
		default:
			break;
		}
	}

	/**
	 * Returns ORIENTATION_PORTRAIT when width < height, ORIENTATION_LANDSCAPE when width > height
	 * and ORIENTATION_SQUARE when they are equal.
	 */
	int getOrientation() {
		Display display = getWindowManager().getDefaultDisplay();
		int orientType = Configuration.ORIENTATION_SQUARE;
		if (display.getWidth() == display.getHeight())
			orientType = Configuration.ORIENTATION_SQUARE;
		else if (display.getWidth() < display.getHeight())
			orientType = Configuration.ORIENTATION_PORTRAIT;
		else
			orientType = Configuration.ORIENTATION_LANDSCAPE;
		return orientType;
	}

	/**
	 * The 1000 ms minimum resolution means the relative span is given in seconds at finest;
	 * FORMAT_NUMERIC_DATE applies when the span falls back to a date.
	 */
	String GetTimeAgo(long time) {
		return (String) DateUtils.
				getRelativeTimeSpanString(time,
						System.currentTimeMillis(),
						1000L,
						DateUtils.FORMAT_NUMERIC_DATE);
	}
	
	final int SHOW_PROGRESS = 0;
	final int DISABLE_PROGRESS = 1;
	/**
	 * Created during construction on the UI thread, so messages sent from the feed thread still
	 * change the progress bar on the UI thread.
	 */
	Handler ProgressHandler = new Handler() {
		public void handleMessage(Message msg) {
			ProgressBar progress = (ProgressBar) findViewById(R.id.progressBar);
			switch (msg.what) {
			case SHOW_PROGRESS:
				progress.setVisibility(View.VISIBLE);
				break;
			case DISABLE_PROGRESS:
				progress.setVisibility(View.INVISIBLE);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Entry point for an upload. It needs a valid session and the like-page flag from preferences;
	 * otherwise it shows the like dialog or an auth alert.
	 */
	public void Upload(String FilePath) {
		if (FBUtils.Facebook(this).isSessionValid()) {
			if (MICPreference.Config().getFacebookLikePage(this))
				Share(FilePath);
			else
				FBUtils.ShowLikeDialog(this);
		}
		else
			mLoadingHandler.ShowAlert(getString(R.string.need_auth));
	}
	
	/**
	 * Asks the user for a message; only OK continues the upload.
	 */
	void Share(final String FilePath) {
		final EditText editText = new EditText(this);
		editText.setHint(R.string.say_something);
		new AlertDialog.Builder(this)
		.setTitle(R.string.upload_to_gallery)
		.setView(editText)
		.setNegativeButton(android.R.string.cancel, null)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				PostPhoto(FilePath, editText.getText().toString());
			}
		})
		.show();
	}
	
	/**
	 * Guests get their stored Facebook user name prepended to the text sent in the paste. The
	 * plain message is still what GetPasteDetail and PostWall post later.
	 */
	void PostPhoto(final String FilePath, final String message) {
		final String msg;
		if (AppConfig.IsGuest(this))
			msg = "@facebook["+MICPreference.Config().getFacebookUserName(this)+"]:<br/>"+message;
		else
			msg = message;
		Log.d(TAG, msg);
		mLoadingHandler.StartLoadInDeterminate(getString(R.string.upload_photo_to_pm), 1);
		// Uploads the file as a JPEG paste; on success, the new paste id is used to fetch its
		// details.
		PMManager.Paste(this, new PMManager.OnResponseListener() {
			
			@Override
			public void Response(PMObject object) {
				try {
					if (object.Result()) {
						Log.d(TAG, "paste on PM successfully");
						mLoadingHandler.LoadFinished();
						GetPasteDetail(object.getPasteId(), message);
					}
					else {
						Log.e(TAG, "paste failed");
						mLoadingHandler.LoadFinished();
					}
				} catch (JSONException e) {
					Log.e(TAG, e.toString());
					e.printStackTrace();
					mLoadingHandler.LoadFinished();
				}
			}
		}, new PMManager.OnFailedListener() {
			
			@Override
			public void Failed(String msg) {
				Log.e(TAG, msg);
				mLoadingHandler.LoadFinished();
			}
		}, AppConfig.GetUserId(this), msg, FilePath, "image/jpeg", "292", AppConfig.GetUserId(this));
	}
	
	/**
	 * Fetches the created paste so its source, picture and id can be used for the wall posts.
	 */
	void GetPasteDetail(String PasteId, final String Commit) {
		mLoadingHandler.StartLoadInDeterminate(getString(R.string.loading), 1);
		PMManager.GetPasteDetail(this, new PMManager.OnResponseListener() {
			
			@Override
			public void Response(PMObject object) {
				try {
					PMPaste paste = object.GetPasteDetail();
					mLoadingHandler.LoadFinished();
					PostWall(paste, Commit);
				} catch (JSONException e) {
					Log.e(TAG, e.toString());
					e.printStackTrace();
					mLoadingHandler.LoadFinished();
				}
			}
		}, new PMManager.OnFailedListener() {
			
			@Override
			public void Failed(String msg) {
				Log.e(TAG, msg);
				mLoadingHandler.LoadFinished();
			}
		}, PasteId);
	}
	
	/**
	 * Posts twice, both synchronously on the calling thread: first to the user's own feed, then to
	 * the fixed feed that the list reads, reusing the same Bundle.
	 */
	void PostWall(final PMPaste paste, final String Commit) {
		mLoadingHandler.StartLoadInDeterminate(getString(R.string.upload_photo_to_fbgallery), 1);
		try {
			Bundle params = new Bundle();
			params.putString("message", Commit);
			Log.d(TAG, paste.getPicture());
			params.putString("picture", paste.getSource());
			params.putString("link", "http://www.galbetia.cc/server/index.php/p/view/"+paste.getId()+"?a=1&b=2");
			params.putString("name", "Mini Instax Cam Galbetia Gallery");
			params.putString("caption", "www.galbetia.tw");
			params.putString("description", "Mini Instax Cam Galbetia Gallery: powered by galbetia.");
			JSONObject action = new JSONObject();
			try {
				action.put("name", "View Gallery");
				action.put("link", "http://www.galbetia.cc/?type=location&id=292");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			params.putString("actions", action.toString());
			String result = FBUtils.Facebook(this).request("me/feed", params, "POST");
			Log.i(TAG, result);
			// Overwrites caption, description and picture for the second post, while message,
			// link, name and actions carry over from the first.
			params.putString("caption", "Mini Instax Cam Galbetia Gallery: powered by galbetia.");
			params.putString("description", paste.getSource());
			params.putString("picture", paste.getPicture());
			result = FBUtils.Facebook(this).request("176502485728310/feed", params, "POST");
			Log.i(TAG, result);
			// Reloads the list so the new post can appear; if either post throws, this is skipped,
			// but the loading dialog is still closed below.
			Refresh();
		} catch (MalformedURLException e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
		}
		mLoadingHandler.LoadFinished();
	}

	/**
	 * Finishes only when the parent's CheckSliding returns false; otherwise the parent has handled
	 * back.
	 */
	@Override
	public void onBackPressed() {
		if (!((GalleryTabActivity) getParent()).CheckSliding())
			finish();
	}

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.fb_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.change_user:
            Authorize();
            break;
        case R.id.refresh:
            Refresh();
            break;
        default:
            break;
        }
        // Menu actions are handled above; the call still goes to super and its result is returned.
        return super.onOptionsItemSelected(item);
    }
}
