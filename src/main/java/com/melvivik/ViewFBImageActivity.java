/*
 * Shows one Facebook feed photo with its poster, message, like and comment counts and the comment
 * list, and lets the user like, unlike or comment on it. onCreate takes the Feed and bitmap from
 * the retained instance or builds the Feed from the intent, starts the Graph requests
 * (ShowComments through ShowFeedInfo, and CheckLike), and downloads the full image on a worker
 * thread when no bitmap was handed over. Results arrive off the UI thread and reach views through
 * runOnUiThread, LoadingHandler or the two Handler fields. LikeButtonHandler sets the button text
 * and LikeHandler enables the button. Liking and commenting go ahead only once CheckIsLikePage,
 * run on each resume, has stored that the user likes the page; otherwise a like dialog is shown
 * instead.
 */
package com.melvivik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.Comment;
import com.facebook.android.FBUtils;
import com.facebook.android.FacebookError;
import com.facebook.android.Feed;
import com.melvivik.AsyncPhotoLoader.ImageCallback;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;

import org.json.JSONException;

public class ViewFBImageActivity extends Activity
{
	/**
	 * Feed on screen; handed on by onRetainNonConfigurationInstance so a recreated screen skips
	 * parsing the intent.
	 */
	Feed mFeed;
	AsyncPhotoLoader mLoader;
	LoadingHandler mHandler;
	/**
	 * Full-size photo; written by the download thread, shown on the UI thread and handed on when
	 * the screen is recreated.
	 */
	Bitmap mImage;
	/**
	 * Graph id of the feed; the path of the feed, likes and comments requests is built from it.
	 */
	String mFeedId;
	Button mCommentButton;
	final String TAG = "ViewFBImageActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// requestFeature has to come before setContentView or the window throws; the title layout
		// itself is applied later with setFeatureInt.
		getWindow().requestFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.pmimage_viewer);
		super.onCreate(savedInstanceState);
		// Without a network the screen closes before any loader, handler or request is created.
		if (!MICUtils.CheckNetwork(this))
		{
			finish();
			return;
		}
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.viewpmtitle);

		// Profile pictures are loaded by their id; a null drawable is logged and returned, and the
		// image callbacks below skip null.
		mLoader = new AsyncPhotoLoader(this)
		{
			@Override
			public Drawable loadPhoto(String ID)
			{
				Drawable draw = FBUtils.LoadImage(ID, ID);
				if (draw == null)
				{
					Log.e(TAG, "cannot load image:" + ID);
				}
				return draw;
			}
		};

		// The feed handed over by onRetainNonConfigurationInstance takes priority. The intent's
		// "feed" bundle is parsed only on a fresh start. The bitmap handed over with it is reused,
		// so the image is not downloaded again after a configuration change.
		Object[] kept = (Object[]) getLastNonConfigurationInstance();
		if (kept != null)
		{
			mFeed = (Feed) kept[0];
			mImage = (Bitmap) kept[1];
		}
		if (mFeed == null)
		{
			mFeed = new Feed(getIntent().getBundleExtra("feed"));
		}
		mFeedId = mFeed.getId();

		// Both calls only start requests; CheckLike's answer reaches mLikeButton through
		// LikeButtonHandler, whose messages run on the main thread after onCreate has assigned the
		// button below.
		ShowFeedInfo(mFeed);
		CheckLike();
		
		mCommentButton = (Button) findViewById(R.id.button_comment);
		mCommentButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// Commenting needs the stored like-page flag; without it the user is asked to like
				// the page first.
				if(MICPreference.Config().getFacebookLikePage(ViewFBImageActivity.this))
				{
					Comment();
				}
				else
				{
					FBUtils.ShowLikeDialog(ViewFBImageActivity.this);
				}
			}
		});
		
		mLikeButton = (Button) findViewById(R.id.button_like);
		mLikeButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(MICPreference.Config().getFacebookLikePage(ViewFBImageActivity.this))
				{
					// mIsLiked, kept by CheckLike, Like and Unlike, decides whether the same
					// button sends a like or an unlike.
					if (mIsLiked)
					{
						Unlike();
					}
					else
					{
						Like();
					}
				}
				else
				{
					FBUtils.ShowLikeDialog(ViewFBImageActivity.this);
				}
			}

		});
		// Created before the download thread starts, because that thread reports progress through
		// mHandler.
		mHandler = new LoadingHandler(this);

		final ImageView viewer = (ImageView) findViewById(R.id.imageView_source);
		if (mImage == null)
		{
			final String source = getIntent().getStringExtra("source");
			// Without a source URL or a feed id there is nothing to download and the screen
			// closes.
			if (source == null || mFeedId == null)
			{
				finish();
			}
			else
			{
				// The download runs off the main thread; progress is started from the worker
				// through mHandler and ended on every path below.
				new Thread(new Runnable()
				{

					@Override
					public void run()
					{
						mHandler.StartLoadInDeterminate(getString(R.string.loading), 1);
						byte[] data = null;
						try
						{
							data = FBUtils.LoadImage(source);
						}
						catch (MalformedURLException e)
						{
							Log.e(TAG, e.toString());
							e.printStackTrace();
						}
						catch (IOException e)
						{
							Log.e(TAG, e.toString());
							e.printStackTrace();
						}

						// Both caught exceptions leave data null, so this branch covers every
						// failed download and still ends the progress indicator.
						if (data == null)
						{
							Log.e(TAG, "error when loading image");
							mHandler.LoadFinished();
						}
						else
						{
							BitmapFactory.Options options = new BitmapFactory.Options();
							// Equal inDensity and inTargetDensity keep the decoded bitmap at its
							// pixel size, with no density scaling.
							options.inDensity = DisplayMetrics.DENSITY_HIGH;
							options.inTargetDensity = DisplayMetrics.DENSITY_HIGH;
							// decodeByteArray returns null for bytes it cannot decode. mImage is
							// then null, and nothing is handed to a recreated screen.
							mImage = BitmapFactory.decodeByteArray(data, 0, data.length, options);
							// Views may only be changed on the UI thread, so the bitmap is set
							// there together with ending the progress.
							runOnUiThread(new Runnable()
							{

								@Override
								public void run()
								{
									viewer.setImageBitmap(mImage);
									mHandler.LoadFinished();
								}
							});
						}
					}
				}).start();
			}
		}
		else
		{
			viewer.setImageBitmap(mImage);
		}
	}

	/**
	 * Fills the profile header from feed and starts the comment request through ShowComments. The
	 * poster's picture is set at once when loadDrawable returns one, otherwise later through the
	 * callback. A count of zero hides both the number and its icon; for example 3 comments shows
	 * the icon and the n_comment text formatted with 3.
	 */
	private void ShowFeedInfo(Feed feed)
	{
		ShowComments();
		View profile = findViewById(R.id.Profile);
		profile.setVisibility(View.VISIBLE);
		final ImageView profileIcon = (ImageView) profile.findViewById(R.id.imageView_ProfilePic);
		android.graphics.drawable.Drawable icon = mLoader.loadDrawable(feed.getSmallProfilePic(), new ImageCallback()
		{

			@Override
			public void imageLoaded(Drawable imageDrawable, String ID)
			{
				if (imageDrawable != null)
				{
					profileIcon.setImageDrawable(imageDrawable);
				}
			}
		});
		if (icon != null)
		{
			profileIcon.setImageDrawable(icon);
		}
		((TextView) profile.findViewById(R.id.TextView_Name)).setText(feed.getFromName());
		((TextView) profile.findViewById(R.id.TextView_Date)).setText(feed.getCreatedTime());
		TextView msgView = (TextView) profile.findViewById(R.id.TextView_Msg);
		msgView.setText(feed.getMessage());
		TextView comments = (TextView) profile.findViewById(R.id.textView_Comment);
		TextView likes = (TextView) profile.findViewById(R.id.textView_Like);
		View likeImg = profile.findViewById(R.id.imageView_like);
		View commentImg = profile.findViewById(R.id.ImageView_comment);
		if (feed.getComments() == 0)
		{
			commentImg.setVisibility(View.GONE);
			comments.setVisibility(View.GONE);
		}
		else
		{
			commentImg.setVisibility(View.VISIBLE);
			comments.setVisibility(View.VISIBLE);
			comments.setText(String.format(getString(R.string.n_comment), feed.getComments()));
		}
		if (feed.getLikes() == 0)
		{
			likeImg.setVisibility(View.GONE);
			likes.setVisibility(View.GONE);
		}
		else
		{
			likeImg.setVisibility(View.VISIBLE);
			likes.setVisibility(View.VISIBLE);
			likes.setText(String.format(getString(R.string.n_like), feed.getLikes()));
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// The feed is kept across configuration changes and read back by
		// getLastNonConfigurationInstance in onCreate. The bitmap is too large for the saved
		// state, so it is handed over here too; after the process has gone it is downloaded again.
		return new Object[] { mFeed, mImage };
	}

	@Override
	protected void onResume()
	{
		// Refreshes the stored like-page flag each time the screen comes to the front; the answer
		// is stored asynchronously, so a tap right after resuming still sees the previous value.
		CheckIsLikePage();
		super.onResume();
	}
	
	/**
	 * Requests the user's likes and stores the result of IsLikePage for the page id passed to it;
	 * on any error the stored flag is left as it was.
	 */
	void CheckIsLikePage()
	{
		FBUtils.AsyncFacebookRunner(this).request(MICPreference.Config().getFacebookUserId(this) + "/likes", new RequestListener()
		{
			
			@Override
			public void onMalformedURLException(MalformedURLException e, Object state)
			{
				e.printStackTrace();
				Log.e(TAG, e.toString());
			}
			
			@Override
			public void onIOException(IOException e, Object state)
			{
				e.printStackTrace();
				Log.e(TAG, e.toString());
			}
			
			@Override
			public void onFileNotFoundException(FileNotFoundException e, Object state)
			{
				e.printStackTrace();
				Log.e(TAG, e.toString());
			}
			
			@Override
			public void onFacebookError(FacebookError e, Object state)
			{
				e.printStackTrace();
				Log.e(TAG, e.toString());
			}
			
			@Override
			public void onComplete(String response, Object state)
			{
				try
				{
					MICPreference.Config().setFacebookLikePage(ViewFBImageActivity.this, FBUtils.IsLikePage(response, "176502485728310"));
				}
				catch (JSONException e)
				{
					Log.e(TAG, e.toString());
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Builds one comment row the way ShowFeedInfo fills the header: the picture at once if
	 * loadDrawable returns it or later through the callback, then name, date and message.
	 */
	View createCommentView(Comment comment)
	{
		View view = View.inflate(this, R.layout.comments_item, null);
		final ImageView profile = (ImageView) view.findViewById(R.id.imageView_ProfilePic);
		TextView name = (TextView) view.findViewById(R.id.TextView_Name);
		TextView date = (TextView) view.findViewById(R.id.TextView_Date);
		TextView msg = (TextView) view.findViewById(R.id.TextView_Msg);
		Drawable icon = mLoader.loadDrawable(comment.getSmallProfilePic(), new ImageCallback()
		{

			@Override
			public void imageLoaded(Drawable imageDrawable, String ID)
			{
				if (imageDrawable != null)
				{
					profile.setImageDrawable(imageDrawable);
				}
			}
		});
		if (icon != null)
		{
			profile.setImageDrawable(icon);
		}
		name.setText(comment.getFromName());
		date.setText(comment.getCreatedTime());
		msg.setText(comment.getMessage());
		return view;
	}

	/**
	 * Requests the feed with date_format set to U and rebuilds the comment rows on the UI thread;
	 * errors are only logged and the rows already shown stay.
	 */
	void ShowComments()
	{
		Bundle params = new Bundle();
		params.putString("date_format", "U");
		FBUtils.AsyncFacebookRunner(this).request(mFeedId, params, new RequestListener()
		{

			@Override
			public void onMalformedURLException(MalformedURLException e, Object state)
			{
				e.printStackTrace();
				Log.e(TAG, e.toString());
			}

			@Override
			public void onIOException(IOException e, Object state)
			{
				e.printStackTrace();
				Log.e(TAG, e.toString());
			}

			@Override
			public void onFileNotFoundException(FileNotFoundException e, Object state)
			{
				e.printStackTrace();
				Log.e(TAG, e.toString());
			}

			@Override
			public void onFacebookError(FacebookError e, Object state)
			{
				e.printStackTrace();
				Log.e(TAG, e.toString());
			}

			@Override
			public void onComplete(final String response, Object state)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							List<Comment> comments = FBUtils.GetComments(response);
							ViewGroup commentContainer = (ViewGroup) findViewById(R.id.comments);
							// Clearing first lets ShowComments run again after a comment is posted
							// without showing rows twice.
							commentContainer.removeAllViews();
							for (Comment c : comments)
							{
								commentContainer.addView(createCommentView(c));
							}
						}
						catch (JSONException e)
						{
							Log.e(TAG, e.toString());
							e.printStackTrace();
						}
					}
				});
			}
		});
	}

	/**
	 * Disables the like button and shows progress, then POSTs to the feed's likes. Every error
	 * path ends progress and enables the button again. On completion only a response of exactly
	 * "true" sets mIsLiked and switches the button text to unlike; any other response shows the
	 * server error alert, and the button is enabled again either way.
	 */
	void Like()
	{
		mHandler.StartLoadInDeterminate("", 0);
		LikeHandler.sendEmptyMessage(0);
		FBUtils.AsyncFacebookRunner(this).request(mFeedId + "/likes", new Bundle(), "POST", new RequestListener()
		{
			@Override
			public void onMalformedURLException(MalformedURLException e, Object state)
			{
				e.printStackTrace();
				Log.e(TAG, e.toString());
				mHandler.LoadFinished();
				LikeHandler.sendEmptyMessage(1);
			}

			@Override
			public void onIOException(IOException e, Object state)
			{
				e.printStackTrace();
				Log.e(TAG, e.toString());
				mHandler.LoadFinished();
				LikeHandler.sendEmptyMessage(1);
			}

			@Override
			public void onFileNotFoundException(FileNotFoundException e, Object state)
			{
				e.printStackTrace();
				Log.e(TAG, e.toString());
				mHandler.LoadFinished();
				LikeHandler.sendEmptyMessage(1);
			}

			@Override
			public void onFacebookError(FacebookError e, Object state)
			{
				e.printStackTrace();
				Log.e(TAG, e.toString());
				mHandler.LoadFinished();
				LikeHandler.sendEmptyMessage(1);
			}

			@Override
			public void onComplete(String response, Object state)
			{
				if (response.equals("true"))
				{
					mIsLiked = true;
					LikeButtonHandler.sendEmptyMessage(1);
					Log.i(TAG, "like success " + response);
				}
				else
				{
					mHandler.ShowAlert(getString(R.string.server_e));
				}
				LikeHandler.sendEmptyMessage(1);
				mHandler.LoadFinished();
			}
		},null);
	}

	/**
	 * Asks for the text in a dialog; an empty message sends nothing. After a completed POST the
	 * comment list is reloaded through ShowComments, while errors only end the progress.
	 */
	void Comment()
	{
		final EditText editText = new EditText(this);
		new AlertDialog.Builder(this).setTitle(R.string.comment).setView(editText).setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				String message = editText.getText().toString();
				if (!message.equals(""))
				{
					Bundle params = new Bundle();
					params.putString("message", message);
					mHandler.StartLoadInDeterminate("", 0);
					FBUtils.AsyncFacebookRunner(ViewFBImageActivity.this).request(mFeedId + "/comments", params, "POST", new RequestListener()
					{
						@Override
						public void onMalformedURLException(MalformedURLException e, Object state)
						{
							e.printStackTrace();
							Log.e(TAG, e.toString());
							mHandler.LoadFinished();
						}

						@Override
						public void onIOException(IOException e, Object state)
						{
							e.printStackTrace();
							Log.e(TAG, e.toString());
							mHandler.LoadFinished();
						}

						@Override
						public void onFileNotFoundException(FileNotFoundException e, Object state)
						{
							e.printStackTrace();
							Log.e(TAG, e.toString());
							mHandler.LoadFinished();
						}

						@Override
						public void onFacebookError(FacebookError e, Object state)
						{
							e.printStackTrace();
							Log.e(TAG, e.toString());
							mHandler.LoadFinished();
						}

						@Override
						public void onComplete(String response, Object state)
						{
							Log.i(TAG, response);
							mHandler.LoadFinished();
							ShowComments();
						}
					},null);
				}
			}
		}).show();
	}
	
	/**
	 * Sends the unlike as a POST to the same likes path as Like, with method set to delete. Error
	 * and completion handling mirror Like, with a "true" response clearing mIsLiked and switching
	 * the button back to the like text.
	 */
	void Unlike()
	{
		LikeHandler.sendEmptyMessage(0);
		mHandler.StartLoadInDeterminate("", 0);
		Bundle params = new Bundle();
		params.putString("method", "delete");
		FBUtils.AsyncFacebookRunner(this).request(mFeedId + "/likes", params, "POST", new RequestListener()
		{
			@Override
			public void onMalformedURLException(MalformedURLException e, Object state)
			{
				e.printStackTrace();
				Log.e(TAG, e.toString());
				mHandler.LoadFinished();
				LikeHandler.sendEmptyMessage(1);
			}

			@Override
			public void onIOException(IOException e, Object state)
			{
				e.printStackTrace();
				Log.e(TAG, e.toString());
				mHandler.LoadFinished();
				LikeHandler.sendEmptyMessage(1);
			}

			@Override
			public void onFileNotFoundException(FileNotFoundException e, Object state)
			{
				e.printStackTrace();
				Log.e(TAG, e.toString());
				mHandler.LoadFinished();
				LikeHandler.sendEmptyMessage(1);
			}

			@Override
			public void onFacebookError(FacebookError e, Object state)
			{
				e.printStackTrace();
				Log.e(TAG, e.toString());
				mHandler.LoadFinished();
				LikeHandler.sendEmptyMessage(1);
			}

			@Override
			public void onComplete(String response, Object state)
			{
				if (response.equals("true"))
				{
					mIsLiked = false;
					LikeButtonHandler.sendEmptyMessage(0);
					Log.i(TAG, "unlike success " + response);
				}
				else
				{
					mHandler.ShowAlert(getString(R.string.server_e));
				}
				LikeHandler.sendEmptyMessage(1);
				mHandler.LoadFinished();
			}

		}, null);
	}
	
	Button mLikeButton;
	/**
	 * True while the current user is counted among the feed's likers; false until CheckLike
	 * answers.
	 */
	boolean mIsLiked;
	
	/**
	 * Loads the feed, sets mIsLiked from FBUtils.CheckLike with the stored user id and updates the
	 * button text to match; on errors or bad JSON the flag keeps its old value.
	 */
	void CheckLike()
	{
		FBUtils.AsyncFacebookRunner(this).request(mFeedId, new RequestListener()
		{
			@Override
			public void onMalformedURLException(MalformedURLException e, Object state)
			{
				e.printStackTrace();
				Log.e(TAG, e.toString());
			}

			@Override
			public void onIOException(IOException e, Object state)
			{
				e.printStackTrace();
				Log.e(TAG, e.toString());
			}

			@Override
			public void onFileNotFoundException(FileNotFoundException e, Object state)
			{
				e.printStackTrace();
				Log.e(TAG, e.toString());
			}

			@Override
			public void onFacebookError(FacebookError e, Object state)
			{
				e.printStackTrace();
				Log.e(TAG, e.toString());
			}

			@Override
			public void onComplete(String response, Object state)
			{
				try
				{
					mIsLiked = FBUtils.CheckLike(response, MICPreference.Config().getFacebookUserId(ViewFBImageActivity.this));
					if (mIsLiked)
					{
						LikeButtonHandler.sendEmptyMessage(1);
					}
					else
					{
						LikeButtonHandler.sendEmptyMessage(0);
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					Log.e(TAG, e.toString());
				}
			}
		});
	}
	
	/**
	 * Sets the like button's text from msg.what, 0 for like and 1 for unlike; other values are
	 * ignored. Created as a field, it runs messages on the thread that constructs the activity.
	 */
	Handler LikeButtonHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 0:
					mLikeButton.setText(R.string.like);
					break;
				case 1:
					mLikeButton.setText(R.string.unlike);
					break;
			}
		}
	};
	/**
	 * msg.what 0 disables and 1 enables the like button, so it cannot start a second request while
	 * one is pending.
	 */
	Handler LikeHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 0:
					mLikeButton.setEnabled(false);
					break;
				case 1:
					mLikeButton.setEnabled(true);
					break;
			}
		}
	};

	@Override
	public void onBackPressed()
	{
		// Stops the photo loader before the screen closes; finish alone closes it, with no call to
		// super.
		mLoader.Dispose();
		finish();
	}
}
