/*
 * Shows two galleries side by side: local photos from the MediaStore whose paths contain a camera
 * folder, and a Facebook page feed that is fetched in pages, with AdMob banners that fall back to
 * a MobFox banner. Feed requests are Runnables posted to FeedHandler, whose looper thread
 * InitialHandler creates. Each one builds Graph API parameters from the shared FeedOffset and
 * TimeLimit fields, calls mFacebook.request on that thread, and hands parsing and adapter updates
 * back with runOnUiThread. A second looper thread owns mRefreshHandler, which reloads the AdMob
 * banner when onResume sends REFRESH_AD; onPause clears the pending message and onDestroy quits
 * both loopers. A local image can be viewed, deleted or uploaded, and PostPhoto then PostFeed
 * publish it to the page and reload the default timeline window.
 */
package com.melvivik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.FBUtils;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Feed;
import com.facebook.android.Photo;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.ads.InterstitialAd;
import com.melvivik.adapter.GalleryAdapter;
import com.melvivik.adapter.TimelineAdapter;
import com.mobfox.sdk.BannerListener;
import com.mobfox.sdk.MobFoxView;
import com.mobfox.sdk.Mode;
import com.mobfox.sdk.RequestException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Also serves as the listener for both ad SDKs: AdMob callbacks switch the flipper between child 0
 * (the AdMob view) and child 1 (the MobFox view, added on first AdMob failure).
 */
public class GalleryActivity extends Activity implements AdListener,
		BannerListener {
	final String TAG = "GalleryActivity";
	/**
	 * Page id used as the path prefix for every feed read and every photo and feed post, and
	 * matched against the user's likes in CheckIsLikePage.
	 */
	final String ID = "YOUR_FACEBOOK_PAGE_ID";

	private static final String MOBFOX_PUBLISHER_ID = "YOUR_MOBFOX_PUBLISHER_ID";
	Gallery mGallery;
	Gallery mTimeline;
	LocalGalleryAdapter mLocalGalleryAdapter;
	ListView mFBGallery;
	GalleryAdapter mAdapter;
	/**
	 * Permissions requested by Authorize.
	 */
	final String[] PERMISSION = new String[] { "publish_stream", "user_photos",
			"user_likes" };
	Facebook mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(mFacebook);
	/**
	 * Set by Authorize so that onActivityResult forwards only the login result to
	 * authorizeCallback; cleared once forwarded.
	 */
	boolean mIsAuthorization;
	/**
	 * Page size for feed requests; LoadTopFeed asks for 20 times this (600) and keeps the first
	 * 30.
	 */
	final int FeedLimit = 30;
	/**
	 * Count of feed items already shown for the current time window. It is reset to 0 whenever the
	 * window changes and advanced by each page's size on the UI thread, so the next AddFeed
	 * resumes after it.
	 */
	int FeedOffset = 0;
	/**
	 * Null until the thread started by InitialHandler has prepared its looper; LoadFeed,
	 * LoadTopFeed and AddFeed post to it and must not run before then.
	 */
	Handler FeedHandler;
	Looper FeedLooper;
	/**
	 * Two-element since/until pair taken from a TimelineAdapter item and sent as Graph API
	 * parameters; null sends no window.
	 */
	String[] TimeLimit;
	/**
	 * Starts at 1 to match mTimeline.setSelection(1), so tapping the default window again does not
	 * reload it.
	 */
	int mLastSelection = 1;
	AsyncPhotoLoader mLoader;

	Handler mRefreshHandler;
	Looper mRefreshLooper;
	private static final int REFRESH_AD = 101;
	/**
	 * Child 0 is the AdMob view from the layout; ShowMobFox adds the MobFox view as child 1.
	 */
	ViewFlipper mAdFllipper;
	AdView mAdMobView;
	MobFoxView mFoxView;

    private InterstitialAd interstitial;
    
	/**
	 * Drives the indeterminate loading indicator during uploads and shows toasts from FeedFailed.
	 */
	LoadingHandler mHandler = new LoadingHandler(this);

	@Override
	protected void onPause() {
		super.onPause();
		// Drops any queued ad reload while the activity is hidden; onResume sends a fresh one.
		if (mRefreshHandler != null)
			mRefreshHandler.removeMessages(REFRESH_AD);
		if(mFoxView!=null)
			mFoxView.pause();
	}

	final int LOAD_FEED = 0, LOAD_TOP = 1, ADD_FEED = 2;
	/**
	 * Runs on the feed thread and replaces the list with the first page of the current window, or
	 * with a later page when FeedOffset is nonzero.
	 */
	Runnable LoadFeed = new Runnable() {

		@Override
		public void run() {
			Bundle params = new Bundle();
			mAdapter.setmAllLoaded(false);
			params.putString("limit", String.valueOf(FeedLimit));
			params.putString("offset", String.valueOf(FeedOffset));
			if (TimeLimit != null) {
				params.putString("since", TimeLimit[0]);
				params.putString("until", TimeLimit[1]);
			}
			// Asks the Graph API to return dates as Unix timestamps.
			params.putString("date_format", "U");
			try {
				final String result = mFacebook.request(ID + "/feed", params);
				Log.i(TAG, "Get feeds successfully");
				// Parsing and adapter changes are moved to the UI thread because the list and its
				// adapter belong to it.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {
							final ArrayList<Feed> feeds = FBUtils
									.getFeeds(result);
							FeedOffset += feeds.size();
							// A short page means the window is exhausted: for example, 30
							// requested and 12 returned sets all-loaded and leaves FeedOffset at
							// 12.
							if (feeds.size() < FeedLimit) {
								mAdapter.setmAllLoaded(true);
							}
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
				// Only an IOException runs FeedFailed, which takes the list out of the loading
				// state and tells the user.
				runOnUiThread(FeedFailed);
			}
		}
	};
	/**
	 * Fetches 600 recent items with no window or offset, passes them to FBUtils.getTopFeeds, and
	 * shows at most FeedLimit of the result. It marks the list all-loaded, so the top view never
	 * pages.
	 */
	Runnable LoadTopFeed = new Runnable() {

		@Override
		public void run() {
			Bundle params = new Bundle();
			params.putString("limit", String.valueOf(FeedLimit * 20));
			params.putString("date_format", "U");
			try {
				final String result = mFacebook.request(ID + "/feed", params);
				Log.i(TAG, "Get feeds successfully");
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {
							final ArrayList<Feed> feeds = FBUtils
									.getTopFeeds(result);
							mAdapter.setmAllLoaded(true);
							// Keeps the first min(size, 30) entries: 45 results show 30, and 10
							// results show all 10.
							mAdapter.SetFeed(feeds.subList(0,
									Math.min(feeds.size(), FeedLimit)));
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
	/**
	 * Appends the next page after FeedOffset to the list the user already sees, without reloading
	 * the adapter.
	 */
	Runnable AddFeed = new Runnable() {

		@Override
		public void run() {
			Bundle params = new Bundle();
			// The limit grows with the offset: with FeedOffset 30 the request is limit 60, offset
			// 30.
			params.putString("limit", String.valueOf(FeedOffset + FeedLimit));
			params.putString("offset", String.valueOf(FeedOffset));
			if (TimeLimit != null) {
				params.putString("since", TimeLimit[0]);
				params.putString("until", TimeLimit[1]);
			}
			params.putString("date_format", "U");
			try {
				final String result = mFacebook.request(ID + "/feed", params);
				Log.i(TAG, "Get feeds successfully");
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {
							ArrayList<Feed> feeds = FBUtils.getFeeds(result);
							// All-loaded is set when fewer items than the requested limit come
							// back. With offset 30 and limit 60, 45 items set the flag and
							// FeedOffset becomes 75.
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

	final int SHOW_PROGRESS = 0, DISABLE_PROGRESS = 1;
	/**
	 * Created with the no-argument constructor on the activity's UI thread, so SHOW/DISABLE
	 * messages sent from the feed thread are handled on that thread, where the progress bar can be
	 * touched.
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
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window flags are set before setContentView so the first layout is already fullscreen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.gallery);
		// Loader whose ID is a MediaStore image _ID: it is parsed as a long and returns the
		// MINI_KIND thumbnail, or null when none exists. A non-numeric ID throws
		// NumberFormatException.
		mLoader = new AsyncPhotoLoader(GalleryActivity.this) {

			@Override
			public Drawable loadPhoto(String ID) {
				Bitmap img = MediaStore.Images.Thumbnails.getThumbnail(
						GalleryActivity.this.getContentResolver(),
						Long.parseLong(ID), MediaStore.Images.Thumbnails.MINI_KIND, null);
				return img != null ? new BitmapDrawable(img) : null;
			}
		};
		mFBGallery = (ListView) findViewById(R.id.Gallery);
		mAdapter = new GalleryAdapter(GalleryActivity.this, mFBGallery);
		mFBGallery.setAdapter(mAdapter);
		mFBGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int pos, long id) {
				// While more pages remain, the last row works as a load-more row; the isLoading
				// check stops repeated taps from posting AddFeed twice.
				if (!mAdapter.ismAllLoaded() && pos == adapter.getCount() - 1) {
					if (!mAdapter.ismIsLoading()) {
						TextView text = (TextView) view
								.findViewById(R.id.textView);
						text.setText(R.string.loading);
						AddFeed();
						mAdapter.setmIsLoading(true);
					}
				} else {
					Feed feed = (Feed) adapter.getItemAtPosition(pos);
					// Only feed items with a picture source open the full image viewer.
					if (feed.getSourceUrl() != null) {
						Intent intent = new Intent();
						intent.putExtra("source", feed.getExactPictureSource(mFacebook));
						intent.putExtra("feedId", feed.getId());
						intent.setClassName(GalleryActivity.this,
								ViewFBImageActivity.class.getName());
						startActivity(intent);
					}
				}
			}
		});
		mLocalGalleryAdapter = new LocalGalleryAdapter();
		// The projection order fixes the column indexes used elsewhere: 0 is _ID, which getView
		// and ViewImage use, and 1 is DATA, the file path that view, delete and upload use.
		mLocalGalleryAdapter.SetCursor(GetGalleryCursor());
		mGallery = (Gallery) findViewById(android.R.id.list);
		mGallery.setAdapter(mLocalGalleryAdapter);
		mGallery.setSpacing(5);
		mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int pos, long id) {
				Cursor c = mLocalGalleryAdapter.GetCursor();
				c.moveToPosition(pos);
				ShowImageOption(c.getLong(0), c.getString(1));
			}
		});

		super.onCreate(savedInstanceState);
        
		// The saved token and expiry are restored before any session check: InitialHandler below
		// and CheckFB in onResume both test isSessionValid.
		mFacebook.setAccessToken(MICPreference.Config()
				.getFacebookAccessToken(this));
		mFacebook.setAccessExpires(MICPreference.Config()
				.getFacebookExpireTime(this));
		mTimeline = (Gallery) findViewById(R.id.Timeline);
		mTimeline.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int pos, long id) {
				// Tapping the current window again does nothing. Position 0 shows top feeds; any
				// other position sets its since/until pair and restarts paging at offset 0.
				if (mLastSelection != pos) {
					mLastSelection = pos;
					if (pos == 0) {
						LoadTopFeed();
					} else {

						TimeLimit = (String[]) adapter.getItemAtPosition(pos);
						FeedOffset = 0;
						LoadFeed();
					}
				}
			}
		});
		mTimeline.setAdapter(new TimelineAdapter(this));
		mTimeline.setSpacing(0);
		// Position 1 is the default window, matching mLastSelection and the item InitialHandler
		// loads first.
		mTimeline.setSelection(1);

		mAdFllipper = (ViewFlipper) findViewById(R.id.adFlliper);
		mAdMobView = (AdView) findViewById(R.id.adView);
		mAdMobView.setAdListener(this);
		// Ad refresh thread. mRefreshHandler is assigned only once this thread runs, so onPause
		// and onResume check it for null.
		Thread refreshThread = new Thread() {
			@Override
			public void run() {
				Log.i(TAG, "Refresh Thread started");
				Looper.prepare();
				mRefreshLooper = Looper.myLooper();
				mRefreshHandler = new Handler(mRefreshLooper) {
					public void handleMessage(Message msg) {
						switch (msg.what) {
						case REFRESH_AD:
							Log.i(TAG,
									"Refresh Ad message received. Requesting ad from AdMob");
							mAdMobView.loadAd(getAdRequest());
							break;
						default:
							break;
						}
					}
				};
				// Blocks until onDestroy quits mRefreshLooper.
				Looper.loop();
				Log.i(TAG, "Refresh Thread stopped");
			};
		};
		refreshThread.start();
		
		// Must run after mTimeline has its adapter, because the new thread reads item 1 from it.
		InitialHandler();
		
        interstitial = new InterstitialAd(this, "YOUR_ADMOB_PUBLISHER_ID");
        // An interstitial and the banner both request their first ad here, independent of the
        // refresh thread.
        interstitial.loadAd(getAdRequest());
		mAdMobView.loadAd(getAdRequest());
	}

	@Override
	protected void onResume() {
		// Refreshes the title and like state whenever the activity returns, if logged in and
		// online.
		CheckFB();
		super.onResume();
		if (mRefreshHandler != null) {
			Log.i(TAG, "start load ad");
			// Removing first keeps at most one REFRESH_AD queued, so quick resume cycles don't
			// stack ad requests.
			mRefreshHandler.removeMessages(REFRESH_AD);
			mRefreshHandler.sendEmptyMessage(REFRESH_AD);
		}
		if(mFoxView!=null)
			mFoxView.resume();
	}

	AdRequest getAdRequest() {
		AdRequest ad = new AdRequest();
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = locationManager.getAllProviders();
		// Starting at 0 lets any fix with a positive time win; if no provider has a last-known
		// fix, the request goes out without a location.
		long lastUpdatedTime = 0;
		Location location = null;
		// Use the most recent last-known location of any provider
		for (String p : providers) {
			Location local = locationManager.getLastKnownLocation(p);
			if (local != null) {
				if (local.getTime() > lastUpdatedTime) {
					lastUpdatedTime = local.getTime();
					location = local;
				}
			}
		}
		if (location != null) {
			ad.setLocation(location);
		}
		return ad;
	}

	/**
	 * Does nothing without a valid session or network; otherwise it greets the stored user name
	 * and rechecks the page like.
	 */
	void CheckFB() {
		if (mFacebook.isSessionValid() && MICUtils.CheckNetwork(this)) {
			setTitle(getString(R.string.hi)
					+ MICPreference.Config().getFacebookUserName(this));
			CheckIsLikePage();
		}
	}

	
	/**
	 * The LIKE pattern has a wildcard on both sides: with external storage at /mnt/sdcard it is
	 * "%/mnt/sdcard/MICcamera/Instax%", which matches any path containing that prefix. Results are
	 * newest-added first, and managedQuery ties the cursor to the activity lifecycle.
	 */
	Cursor GetGalleryCursor()
	{
		String filter = "%"
				+ Environment.getExternalStorageDirectory()
				+ "/MICcamera/Instax%";
		Cursor cursor = managedQuery(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {
						MediaStore.Images.Media._ID,
						MediaStore.Images.Media.DATA,
						MediaStore.Images.Media.DISPLAY_NAME,
						MediaStore.Images.Media.DESCRIPTION,
						MediaStore.Images.Media.DATE_TAKEN }, MediaStore.Images.Media.DATA + " LIKE ?", new String[] { filter },
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		
		return cursor;
	}
	
	/**
	 * Starts Facebook login only when the network is up. The result comes back through
	 * onActivityResult, which needs mIsAuthorization set first.
	 */
	void Authorize() {
		mIsAuthorization = true;
		if (MICUtils.CheckNetwork(this))
			mFacebook.authorize(this, PERMISSION, new Facebook.DialogListener() {

				@Override
				public void onCancel() {
				}

				@Override
				public void onComplete(Bundle values) {

					// After login, it starts the like check, saves the "me" profile, persists the
					// token and expiry, then loads the feed and greets the user. Any exception
					// skips the steps after it.
					try {

						CheckIsLikePage();

						FBUtils.SaveUser(GalleryActivity.this, mFacebook
								.request("me"));
						MICPreference.Config().setFacebookAccessToken(
								GalleryActivity.this,
								mFacebook.getAccessToken());
						MICPreference.Config().setFacebookExpireTime(
								GalleryActivity.this,
								mFacebook.getAccessExpires());
						LoadFeed();
						setTitle(getString(R.string.hi)
								+ MICPreference.Config().getFacebookUserName(
										GalleryActivity.this));
						Log.i(TAG, "user authorized");
					} catch (MalformedURLException e) {
						Log.e(TAG, e.toString());
						e.printStackTrace();
					} catch (JSONException e) {
						Log.e(TAG, e.toString());
						e.printStackTrace();
					} catch (IOException e) {
						Log.e(TAG, e.toString());
						e.printStackTrace();
					}
				}

				@Override
				public void onError(DialogError e) {
					e.printStackTrace();
					Log.e(TAG, e.toString());
				}

				@Override
				public void onFacebookError(FacebookError e) {
					e.printStackTrace();
					Log.e(TAG, e.toString());
				}
			});
	}

	/**
	 * Asynchronously fetches the user's likes and stores whether the page is among them.
	 * ShowImageOption reads that stored flag to allow uploads. Errors are only logged, so the
	 * previous stored value stays.
	 */
	void CheckIsLikePage() {
		mAsyncRunner.request(MICPreference.Config()
				.getFacebookUserId(GalleryActivity.this) + "/likes",
				new AsyncFacebookRunner.RequestListener() {

					@Override
					public void onMalformedURLException(
							MalformedURLException e, Object state) {
						e.printStackTrace();
						Log.e(TAG, e.toString());
					}

					@Override
					public void onIOException(IOException e, Object state) {
						e.printStackTrace();
						Log.e(TAG, e.toString());
					}

					@Override
					public void onFileNotFoundException(
							FileNotFoundException e, Object state) {
						e.printStackTrace();
						Log.e(TAG, e.toString());
					}

					@Override
					public void onFacebookError(FacebookError e, Object state) {
						e.printStackTrace();
						Log.e(TAG, e.toString());
					}

					@Override
					public void onComplete(String response, Object state) {
						try {
							MICPreference.Config().setFacebookLikePage(
									GalleryActivity.this,
									FBUtils.IsLikePage(response, ID));
						} catch (JSONException e) {
							Log.e(TAG, e.toString());
							e.printStackTrace();
						}
					}
				});
	}

	void ViewImage(long id, String fileName) {
		Intent intent = new Intent();
		intent.putExtra("fileName", fileName);
		intent.putExtra("id", id);
		intent.setClassName(GalleryActivity.this,
				ViewImageActivity.class.getName());
		startActivity(intent);
	}

	/**
	 * Item indexes map to the switch cases: 0 upload, 1 view, 2 delete.
	 */
	void ShowImageOption(final long id, final String fileName) {
		new AlertDialog.Builder(GalleryActivity.this).setItems(
				new String[] { getString(R.string.upload_to_gallery),
						getString(R.string.view), getString(R.string.delete) },
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							// Upload goes ahead only when the stored like flag is true; otherwise
							// the like dialog is shown instead.
							if (MICPreference.Config().getFacebookLikePage(
									GalleryActivity.this))
								Share(fileName);
							else
								FBUtils.ShowLikeDialog(GalleryActivity.this);
							break;
						case 1:
							ViewImage(id, fileName);
							break;
						case 2:
							ShowDeleteDialog(fileName);
							break;
						}
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	void ShowDeleteDialog(final String fileName) {
		new AlertDialog.Builder(GalleryActivity.this)
				.setTitle(R.string.alert)
				.setMessage(R.string.delete_image)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Deletes the MediaStore row whose DATA equals the path. On
								// success the gallery is given a fresh query so the removed image
								// disappears.
								int rows = GalleryActivity.this
										.getContentResolver()
										.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
												MediaStore.Images.Media.DATA
														+ "=?",
												new String[] { fileName });
								if (rows > 0)
									mLocalGalleryAdapter
											.SetCursor(GetGalleryCursor());
								else {
									Toast.makeText(GalleryActivity.this,
											R.string.failed, Toast.LENGTH_SHORT)
											.show();
									Log.e(TAG,
											"delete image from MediaStore failed.");
								}
							}
						}).setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * Reads the whole image into memory on the calling thread, then posts it from a new thread.
	 * Success chains into PostFeed on that same thread, and each failure path calls LoadFinished
	 * so the indicator is cleared.
	 */
	void PostPhoto(final String fileName, final String message) {
		mHandler.StartLoadInDeterminate("", 0);
		final Bundle params = new Bundle();
		params.putString("message", message);
		File imagefile = new File(fileName);
		// The buffer is sized from the file length cast to int and filled by a single read call.
		byte[] data = new byte[(int) imagefile.length()];
		FileInputStream fis;
		try {
			fis = new FileInputStream(imagefile);
			fis.read(data);
			fis.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.e(TAG, e.toString());
			Toast.makeText(GalleryActivity.this, e.toString(),
					Toast.LENGTH_SHORT).show();
			mHandler.LoadFinished();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, e.toString());
			Toast.makeText(GalleryActivity.this, e.toString(),
					Toast.LENGTH_SHORT).show();
			mHandler.LoadFinished();
			return;
		}
		params.putByteArray("picture", data);
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					String response = mFacebook.request(ID + "/photos", params,
							"POST");

					// Only a response that FBUtils.Success accepts moves on to the feed post.
					if (FBUtils.Success(response)) {
						Log.i(TAG, "post photo to facebook success:" + response);
						PostFeed(response, message);
					} else {
						mHandler.LoadFinished();
						Log.w(TAG, "post photo to facebook failed:" + response);
					}

				} catch (FileNotFoundException e) {
					Log.e(TAG, e.toString());
					e.printStackTrace();
					mHandler.LoadFinished();
				} catch (MalformedURLException e) {
					Log.e(TAG, e.toString());
					e.printStackTrace();
					mHandler.LoadFinished();
				} catch (IOException e) {
					Log.e(TAG, e.toString());
					e.printStackTrace();
					mHandler.LoadFinished();
				}
			}
		}).start();

	}

	/**
	 * Runs on PostPhoto's background thread. It gets the new photo's id, fetches its details,
	 * posts a feed entry linking to it, then switches the timeline back to the default window and
	 * reloads the feed.
	 */
	void PostFeed(String response, String message) {
		try {
			String id = FBUtils.GetPhotoId(response);
			Photo photoInfo = FBUtils.GetPhotoInfo(id, mFacebook.request(id));
			Bundle params = new Bundle();
			params.putString("message", message);
			params.putString("link", photoInfo.getLink());
			params.putString("name", "Mini Instax Cam Gallery");
			params.putString("caption", photoInfo.getPicture());
			params.putString("description", photoInfo.getSource());
			String result = mFacebook.request(ID + "/feed", params, "POST");
			Log.i(TAG, result);
			// Keeps mLastSelection in step with the forced selection, so tapping window 1
			// afterwards does not reload again.
			mLastSelection = 1;
			TimeLimit = (String[]) mTimeline.getAdapter().getItem(1);
			// setSelection touches a view, so it is posted to the UI thread.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mTimeline.setSelection(1);
				}
			});
			FeedOffset = 0;
			LoadFeed();
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
		} catch (MalformedURLException e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
		}
		// Reached after success and after any caught exception, so the loading indicator started
		// in PostPhoto always ends here.
		mHandler.LoadFinished();
	}

	/**
	 * Asks for a message in an EditText dialog; OK uploads the file with the typed text as its
	 * caption.
	 */
	void Share(final String fileName) {
		final EditText editText = new EditText(this);
		editText.setHint(R.string.say_something);
		new AlertDialog.Builder(GalleryActivity.this)
				.setTitle(R.string.upload_to_gallery)
				.setView(editText)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								PostPhoto(fileName, editText.getText()
										.toString());
							}
						}).show();
	}

	/**
	 * Starts the feed thread: it prepares a looper, publishes FeedHandler and, if logged in and
	 * online, queues the first load. That LoadFeed posts to the thread's own queue, so it runs
	 * once Looper.loop starts.
	 */
	void InitialHandler() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				FeedLooper = Looper.myLooper();
				FeedHandler = new Handler(FeedLooper);
				if (mFacebook.isSessionValid() && MICUtils.CheckNetwork(GalleryActivity.this)) {
					TimeLimit = (String[]) mTimeline.getAdapter().getItem(1);
					LoadFeed();
				}
				Looper.loop();
				Log.i(TAG, "Refresh Thread stopped");
			};
		};
		thread.start();
	}

	@Override
	protected void onDestroy() {
		// Quitting the loopers ends both background threads. The refresh handler is nulled so
		// later null checks skip it.
		if (FeedLooper != null)
			FeedLooper.quit();
		if (mRefreshLooper != null) {
			mRefreshLooper.quit();
			mRefreshLooper = null;
			mRefreshHandler = null;
		}
		super.onDestroy();
	}

	/**
	 * May be called from any thread. Reload is queued on the UI thread before the request is
	 * posted, so it runs before the results arrive; then the progress bar is shown and the request
	 * runs on the feed thread.
	 */
	void LoadFeed() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mAdapter.Reload();
			}
		});
		ProgressHandler.sendEmptyMessage(SHOW_PROGRESS);
		FeedHandler.post(LoadFeed);
	}

	/**
	 * Same order as LoadFeed but posts the top-feed request, which ignores TimeLimit and
	 * FeedOffset.
	 */
	void LoadTopFeed() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mAdapter.Reload();
			}
		});
		ProgressHandler.sendEmptyMessage(SHOW_PROGRESS);
		FeedHandler.post(LoadTopFeed);
	}

	/**
	 * Runs on the UI thread when a feed request fails: the list and its footer leave the loading
	 * state, the progress bar hides and the user is told.
	 */
	Runnable FeedFailed = new Runnable() {

		@Override
		public void run() {
			mAdapter.setmIsLoading(false);
			mAdapter.notifyDataSetChanged();
			ProgressHandler.sendEmptyMessage(DISABLE_PROGRESS);
			mHandler.ShowToast(getString(R.string.network_not_ready));
		}
	};

	/**
	 * Unlike LoadFeed, does not reload the adapter, so the rows already shown stay while the next
	 * page is appended.
	 */
	void AddFeed() {
		ProgressHandler.sendEmptyMessage(SHOW_PROGRESS);
		FeedHandler.post(AddFeed);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the result of a login started by Authorize is forwarded to the Facebook SDK.
		if (mIsAuthorization) {
			mFacebook.authorizeCallback(requestCode, resultCode, data);
			mIsAuthorization = false;
		}
	}

	/**
	 * Adapter over the MediaStore cursor from GetGalleryCursor. getItem and getItemId return
	 * placeholders, so click handling reads the cursor directly.
	 */
	class LocalGalleryAdapter extends BaseAdapter {
		Cursor mCursor;

		@Override
		public int getCount() {
			// A null cursor shows as an empty gallery.
			return mCursor == null ? 0 : mCursor.getCount();
		}

		public void SetCursor(Cursor cursor) {
			mCursor = cursor;
			// Notifying makes the gallery redraw after a new query, such as after a delete.
			notifyDataSetChanged();
		}

		public Cursor GetCursor() {
			return mCursor;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = View.inflate(GalleryActivity.this,
						R.layout.gallery_item, null);
			}
			if (mCursor.moveToPosition(position)) {
				ImageView imgView = (ImageView) view
						.findViewById(R.id.ImageView);
				
				// loadDrawable returns a ready drawable or null, loading in the background
				// otherwise. The callback maps the position to a child by subtracting the first
				// visible position: position 7 with first visible 5 is child 2. If that row has
				// scrolled away, getChildAt returns null and the update is skipped.
				Drawable draw = mLoader.loadDrawable(mCursor.getString(0),
						new AsyncPhotoLoader.ImageCallback() {

							@Override
							public void imageLoaded(Drawable imageDrawable,
									String ID) {
								View itemView = mGallery.getChildAt(position
										- mGallery.getFirstVisiblePosition());
								if (itemView != null && imageDrawable != null) {
									((ImageView) itemView
											.findViewById(R.id.ImageView))
											.setImageDrawable(imageDrawable);
								}
							}
						});
				if (draw == null) {
					// Placeholder film frame shown until the thumbnail arrives.
					imgView.setImageResource(R.drawable.mini7s_film);
				} else {
					imgView.setImageDrawable(draw);
				}
			}
			return view;
		}
	}

	/**
	 * Decides from the display size rather than the configuration: 480x800 gives portrait, 800x480
	 * landscape, and equal sides give square.
	 */
	int getOrientation() {
		Display display = getWindowManager().getDefaultDisplay();
		Configuration config = getResources().getConfiguration();
		int orientation = config.orientation;
		if (display.getWidth() == display.getHeight())
			orientation = Configuration.ORIENTATION_SQUARE;
		else {
			if (display.getWidth() < display.getHeight())
				orientation = Configuration.ORIENTATION_PORTRAIT;
			else
				orientation = Configuration.ORIENTATION_LANDSCAPE;
		}
		return orientation;
	}

	/**
	 * time must be in epoch milliseconds, the unit of System.currentTimeMillis it is compared
	 * with.
	 */
	String GetTimeAgo(long time) {

		return (String) DateUtils.getRelativeTimeSpanString(time,
				System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS,
				DateUtils.FORMAT_NUMERIC_DATE);
	}

	@Override
	public void onBackPressed() {

		finish();
		super.onBackPressed();
	}

	// ///////////////////MobFox///////////////////////
	@Override
	public void bannerLoadFailed(RequestException exception) {
		Log.e(TAG, "MobFox " + exception.toString());
	}

	@Override
	public void bannerLoadSucceeded() {
		Log.i(TAG, "MobFox bannerLoadSucceeded");
	}

	@Override
	public void noAdFound() {
		Log.e(TAG, "MobFox no ad found");
	}

	// Shows the MobFox banner in the ad flipper, creating it on first use
	void ShowMobFox() {

		// The view is created and added on the UI thread, after the AdMob view, so it becomes
		// flipper child 1.
		if (mFoxView == null) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mFoxView = new MobFoxView(GalleryActivity.this,
							MOBFOX_PUBLISHER_ID, Mode.LIVE, false, true);
					mFoxView.setBannerListener(GalleryActivity.this);
					mAdFllipper.addView(mFoxView);
					mAdFllipper.setDisplayedChild(1);
				}
			});
		} else
			mAdFllipper.setDisplayedChild(1);
	}

	@Override
	public void onDismissScreen(Ad ad) {
		Log.d(TAG, "onDismissScreen");
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
		Log.d(TAG, "failed to receive ad (" + errorCode + ")");
        // An AdMob failure switches the banner area to MobFox.
        ShowMobFox();
	}

	@Override
	public void onLeaveApplication(Ad ad) {
		Log.d(TAG, "onLeaveApplication");

	}

	@Override
	public void onPresentScreen(Ad ad) {
		Log.d(TAG, "onLeaveApplication");

	}

	@Override
	public void onReceiveAd(Ad ad) {
		Log.d(TAG, "onReceiveAd");
		// Once AdMob delivers an ad, the flipper returns to child 0 from the MobFox view.
		if (mAdFllipper.getCurrentView() != mAdMobView) {
			mAdFllipper.setDisplayedChild(0);
		}
	}
}
