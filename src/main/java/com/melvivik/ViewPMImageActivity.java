/*
 * Shows one photo post whose id comes from the intent. It fetches the post details, downloads the
 * photo on a background thread, and then fills in the poster's profile, the description, the
 * comments and the like count on the UI thread. Non-guest users also get a title bar with comment
 * and like buttons. The like state is checked at start and toggled through Like and Unlike, and
 * two Handlers enable the button and switch its label. Request methods start mHandler's loading
 * indicator, and their callbacks end it with LoadFinished.
 */
package com.melvivik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannedString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.FBUtils;
import com.galbetia.network.PMCanvas;
import com.galbetia.network.PMManager;
import com.galbetia.network.PMObject;
import com.galbetia.network.PMPaste;
import com.galbetia.network.ReplyInfo;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;

import org.json.JSONException;

public class ViewPMImageActivity extends Activity {

	/**
	 * Loads profile icons for the poster and for each comment row, and is disposed when the user
	 * presses back.
	 */
	AsyncPhotoLoader mLoader;
	Button mCommentButton;
	Button mLikeButton;
	final String TAG = "ViewPMImageActivity";

	/**
	 * The decoded photo. It is written on the download thread and read on the UI thread, and a
	 * non-null value means ShowPaste skips the download.
	 */
	Bitmap mImage;
	/**
	 * Decides whether a click on the like button sends Like or Unlike. CheckLike and the two
	 * request callbacks set it, and it stays false until CheckLike answers.
	 */
	boolean mIsLiked;
	LoadingHandler mHandler = new LoadingHandler(this);
	PMPaste mPaste;
	String mPasteId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires requestFeature to come before setContentView, otherwise it throws once
		// content has been added.
		getWindow().requestFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.pmimage_viewer);
		super.onCreate(savedInstanceState);

		// Without a network the activity closes before any request or view setup runs.
		if (!MICUtils.CheckNetwork(this)) {
			finish();
			return;
		}

		mLoader = new AsyncPhotoLoader(this) {

			@Override
			public Drawable loadPhoto(String ID) {
				Drawable draw = FBUtils.LoadImage(ID, ID);
				if (draw == null)
					Log.e(TAG, "cannot load image:" + ID);
				return draw;
			}

		};

		// getStringExtra returns null when the extra is absent, and the value is passed unchanged
		// to every request below.
		final String pasteId = getIntent().getStringExtra("pasteId");

		// This holds the paste and photo handed back by onRetainNonConfigurationInstance. After a
		// configuration change they are shown without fetching them again; a photo already set
		// lets ShowPaste skip the download.
		Object[] kept = (Object[]) getLastNonConfigurationInstance();
		if (kept != null) {
			mPaste = (PMPaste) kept[0];
			mImage = (Bitmap) kept[1];
		}

		// mPaste is still null on a first launch, and also after a configuration change if the
		// earlier fetch had not finished.
		if (mPaste == null) {
			getPasteDetail(pasteId);

		} else {
			ShowPaste(mPaste);
		}

		// Guest users get the plain title only, with no like check and no buttons.
		if (!AppConfig.IsGuest(this)) {

			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.viewpmtitle);

			// Runs in parallel with the detail request, and its reply sets the button label and
			// mIsLiked.
			CheckLike(pasteId);

			mCommentButton = (Button) findViewById(R.id.button_comment);
			mCommentButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Comment(pasteId);
				}
			});

			mLikeButton = (Button) findViewById(R.id.button_like);
			mLikeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Before CheckLike replies, mIsLiked is false, so a click at that point sends
					// Like.
					if (mIsLiked)
						Unlike(pasteId);
					else
						Like(pasteId);
				}
			});

		} else
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.maintitle);

	}

	void getPasteDetail(final String pasteId) {
		// The indicator started here is cleared by LoadFinished on a parse error, on a request
		// failure, once the photo download ends, or at once when the photo is already set.
		mHandler.StartLoadInDeterminate(getString(R.string.loading), 1);

		PMManager.GetPasteDetail(this,
				new PMManager.OnResponseListener() {

					@Override
					public void Response(PMObject result) {
						try {
							mPaste = result.GetPasteDetail();
							// A photo already set needs no download, which would end the indicator.
							if (mImage != null)
								mHandler.LoadFinished();
							ShowPaste(mPaste);

						} catch (JSONException e) {
							mHandler.LoadFinished();
							mHandler.ShowAlert(getString(R.string.server_e));
							Log.e(TAG, e.toString());
							e.printStackTrace();
						}
					}

				}, new PMManager.OnFailedListener() {

					@Override
					public void Failed(String msg) {
						mHandler.LoadFinished();
						Log.e(TAG, msg);
						mHandler.ShowAlert(getString(R.string.server_e));
					}

				}, pasteId);

	}

	/**
	 * Works in two parts. The photo is either downloaded on a new thread and set through
	 * runOnUiThread, or set at once when mImage is present. The profile and comment views are
	 * always built inside runOnUiThread, because this method is also called from a request
	 * callback.
	 */
	void ShowPaste(final PMPaste paste) {

		// show photo
		final ImageView img = (ImageView) findViewById(R.id.imageView_source);

		if (mImage == null) {// not load yet

			new Thread(new Runnable() {

				@Override
				public void run() {
					byte[] data = null;
					try {
						data = FBUtils.LoadImage(paste.getSource());
					} catch (MalformedURLException e) {
						Log.e(TAG, e.toString());
						e.printStackTrace();
					} catch (IOException e) {
						Log.e(TAG, e.toString());
						e.printStackTrace();
					}
					// data is null when the download threw or returned nothing, and the indicator
					// is still ended so it never stays on screen.
					if (data == null) {
						Log.e(TAG, "error when loading image");
						mHandler.LoadFinished();
					} else {
						BitmapFactory.Options options = new BitmapFactory.Options();
						// Equal source and target densities stop BitmapFactory from scaling, so
						// the bitmap keeps the pixel size of the downloaded file.
						options.inDensity = DisplayMetrics.DENSITY_HIGH;
						options.inTargetDensity = DisplayMetrics.DENSITY_HIGH;
						mImage = BitmapFactory.decodeByteArray(data, 0,
								data.length, options);

						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								img.setImageBitmap(mImage);
								mHandler.LoadFinished();
							}
						});

					}
				}
			}).start();

		} else {
			img.setImageBitmap(mImage);
		}

		// show profile and comments
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				View profile = findViewById(R.id.Profile);
				profile.setVisibility(View.VISIBLE);

				final ImageView profileIcon = (ImageView) profile
						.findViewById(R.id.imageView_ProfilePic);

				// The icon arrives either as the return value or later through the callback; both
				// paths skip null drawables.
				Drawable icon = mLoader.loadDrawable(
						PMCanvas.getIcon("user", paste.getFromId()),
						new AsyncPhotoLoader.ImageCallback() {

							@Override
							public void imageLoaded(Drawable imageDrawable,
									String ID) {
								if (imageDrawable != null)
									profileIcon.setImageDrawable(imageDrawable);
							}
						});

				if (icon != null)
					profileIcon.setImageDrawable(icon);

				((TextView) profile.findViewById(R.id.TextView_Name))
						.setText(paste.getFromNickName());

				((TextView) profile.findViewById(R.id.TextView_Date))
						.setText(paste.getUpdatedTime());

				TextView msgView = ((TextView) profile
						.findViewById(R.id.TextView_Msg));
				// Html.fromHtml renders the description markup. The SPANNABLE buffer type set here
				// is what lets convertString cast the text to Spannable.
				msgView.setText(Html.fromHtml(paste.getDesciption()),
						TextView.BufferType.SPANNABLE);

				convertString(msgView);

				TextView comments = (TextView) profile
						.findViewById(R.id.textView_Comment);

				TextView likes = (TextView) profile
						.findViewById(R.id.textView_Like);

				View likeImg = profile.findViewById(R.id.imageView_like);
				View commentImg = profile.findViewById(R.id.ImageView_comment);

				// A reply count of 0 hides the comment icon and text. Otherwise the count fills
				// the format string and each included comment gets a row.
				if (paste.getReplyNum() == 0) {
					commentImg.setVisibility(View.GONE);
					comments.setVisibility(View.GONE);
				} else {
					commentImg.setVisibility(View.VISIBLE);
					comments.setVisibility(View.VISIBLE);
					comments.setText(String.format(
							getString(R.string.n_comment),
							paste.getReplyNum()));

					ViewGroup commentContainer = (ViewGroup) findViewById(R.id.comments);

					for (ReplyInfo r : paste.getComments()) {
						commentContainer.addView(createCommentView(r));
					}
				}

				// Same rule for likes: a count of 0 hides the icon and text.
				if (paste.getAwesomeNum() == 0) {
					likeImg.setVisibility(View.GONE);
					likes.setVisibility(View.GONE);
				} else {
					likeImg.setVisibility(View.VISIBLE);
					likes.setVisibility(View.VISIBLE);
					likes.setText(String.format(getString(R.string.n_like),
							paste.getAwesomeNum()));
				}

			}
		});
	}

	/*
	 * Colors the text after "@facebook" (skipping one character) up to the
	 * next ']' in blue.
	 */
	void convertString(TextView view) {
		// Example: for "Hi @facebook [Ann] ok", start is 3 and the scan begins at 3+10=13. The
		// first ']' is at 17, so "[Ann" (13 to 17, end exclusive) turns blue. Only the first
		// "@facebook" is checked, and if there is no ']' nothing is colored.
		String s = view.getText().toString();

		if (s.contains("@facebook")) {

			int start = s.indexOf("@facebook");
			// The cast below works because TextView keeps the SPANNABLE buffer type chosen in
			// ShowPaste for later setText calls.
			view.setText(new SpannedString(s));
			Spannable span = (Spannable) view.getText();

			for (int i = start + "@facebook ".length(); i < s.length(); i++) {
				if (s.charAt(i) == ']') {
					span.setSpan(new ForegroundColorSpan(Color.BLUE),
							start + "@facebook ".length(), i,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					break;
				}
			}
		}
	}

	/**
	 * Inflates one comment row with no parent so the caller can add it. The icon comes from the
	 * comment's user URL and uses the same immediate-or-callback pattern as the profile icon.
	 */
	View createCommentView(ReplyInfo comment) {
		View view = View.inflate(this, R.layout.comments_item, null);

		final ImageView profile = (ImageView) view
				.findViewById(R.id.imageView_ProfilePic);

		TextView name = ((TextView) view.findViewById(R.id.TextView_Name));
		TextView date = ((TextView) view.findViewById(R.id.TextView_Date));
		TextView msg = ((TextView) view.findViewById(R.id.TextView_Msg));

		Drawable icon = mLoader.loadDrawable(comment.getUserUrl(),
				new AsyncPhotoLoader.ImageCallback() {

					@Override
					public void imageLoaded(Drawable imageDrawable, String ID) {
						if (imageDrawable != null)
							profile.setImageDrawable(imageDrawable);
					}
				});

		if (icon != null)
			profile.setImageDrawable(icon);

		name.setText(comment.getNickName());
		date.setText(comment.getTime());
		msg.setText(comment.getText());

		return view;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Disables the button with message 0 before sending. Every outcome (success, refusal, parse
	 * error, failure) sends message 1 to enable it again, so only one like request is in flight
	 * from the button at a time.
	 */
	void Like(final String pasteId) {
		mHandler.StartLoadInDeterminate("", 0);

		LikeHandler.sendEmptyMessage(0);
		// The Handlers are field-initialized while the activity is built on the main thread, so
		// their messages run on the UI thread wherever this callback runs.
		PMManager.Awesome(this, new PMManager.OnResponseListener() {

			@Override
			public void Response(PMObject result) {
				mHandler.LoadFinished();
				try {
					if (result.Result()) {
						mIsLiked = true;
						// Only a confirmed result flips mIsLiked and switches the label to unlike.
						LikeButtonHandler.sendEmptyMessage(1);
					} else {
						Log.d(TAG, "failed to awesome");
						mHandler.ShowAlert(getString(R.string.server_e));
					}
				} catch (JSONException e) {
					Log.e(TAG, e.toString());
					e.printStackTrace();
					mHandler.ShowAlert(getString(R.string.server_e));
				}

				LikeHandler.sendEmptyMessage(1);
			}

		}, new PMManager.OnFailedListener() {

			@Override
			public void Failed(String msg) {
				mHandler.LoadFinished();
				LikeHandler.sendEmptyMessage(1);
				mHandler.ShowAlert(getString(R.string.server_e));
			}

		}, pasteId, PMManager.VALUE_POINT_TYPE_PASTE);
	}

	/**
	 * Asks for comment text in a dialog. Empty input is dropped, and any other text, even
	 * whitespace, is sent unchanged.
	 */
	void Comment(final String pasteId) {
		final EditText editText = new EditText(this);
		new AlertDialog.Builder(this).setTitle(R.string.comment)
				.setView(editText)
				.setNegativeButton(android.R.string.cancel, null)

				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								String message = editText.getText().toString();
								if (!message.equals(""))
									Comment(pasteId, message);
							}
						}).show();

	}

	/**
	 * Clears every row, including those ShowPaste added, before rebuilding, so the list always
	 * matches the reply list passed in.
	 */
	void UpdateComment(List<ReplyInfo> replys) {
		ViewGroup commentContainer = (ViewGroup) findViewById(R.id.comments);
		commentContainer.removeAllViews();

		for (ReplyInfo r : replys) {
			commentContainer.addView(createCommentView(r));
		}

	}

	/**
	 * Reloads the full comment list after a comment was sent and rebuilds the rows on the UI
	 * thread. Errors here only show an alert, because no indicator was started.
	 */
	void UpdateComment(final String pasteId) {

		PMManager.GetCommentList(this, new PMManager.OnResponseListener() {

			@Override
			public void Response(PMObject result) {

				try {
					final List<ReplyInfo> replys = result.ReplyList();
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							UpdateComment(replys);
						}
					});

				} catch (JSONException e) {
					Log.e(TAG, e.toString());
					mHandler.ShowAlert(getString(R.string.server_e));
					e.printStackTrace();
				}

			}

		}, new PMManager.OnFailedListener() {

			@Override
			public void Failed(String msg) {
				mHandler.ShowAlert(getString(R.string.server_e));
			}

		}, pasteId);
	}

	/**
	 * On success the list is fetched again from the server, not appended locally, so the rows
	 * reflect the server's copy.
	 */
	void Comment(final String pasteId, final String message) {
		mHandler.StartLoadInDeterminate("", 0);

		PMManager.SendComment(this, new PMManager.OnResponseListener() {

			@Override
			public void Response(PMObject result) {
				mHandler.LoadFinished();

				try {
					if (result.Result())
						UpdateComment(pasteId);
					else
						mHandler.ShowAlert(getString(R.string.server_e));
				} catch (JSONException e) {
					Log.e(TAG, e.toString());
					e.printStackTrace();
					mHandler.ShowAlert(getString(R.string.server_e));
				}

			}

		}, new PMManager.OnFailedListener() {

			@Override
			public void Failed(String msg) {
				mHandler.LoadFinished();
				mHandler.ShowAlert(getString(R.string.server_e));
			}

		}, pasteId, message);
	}

	/**
	 * Mirrors Like: the button is disabled during the request, mIsLiked becomes false only on a
	 * confirmed result, and the label returns to like.
	 */
	void Unlike(final String pasteId) {
		mHandler.StartLoadInDeterminate("", 0);

		LikeHandler.sendEmptyMessage(0);
		PMManager.ReAwesome(this, new PMManager.OnResponseListener() {

			@Override
			public void Response(PMObject result) {
				mHandler.LoadFinished();

				try {
					if (result.Result()) {
						mIsLiked = false;
						LikeButtonHandler.sendEmptyMessage(0);
					} else {
						Log.d(TAG, "failed to reawesome");
						mHandler.ShowAlert(getString(R.string.server_e));
					}
				} catch (JSONException e) {
					Log.e(TAG, e.toString());
					e.printStackTrace();
					mHandler.ShowAlert(getString(R.string.server_e));
				}

				LikeHandler.sendEmptyMessage(1);
			}

		}, new PMManager.OnFailedListener() {

			@Override
			public void Failed(String msg) {
				mHandler.LoadFinished();
				LikeHandler.sendEmptyMessage(1);
				mHandler.ShowAlert(getString(R.string.server_e));
			}

		}, pasteId, PMManager.VALUE_POINT_TYPE_PASTE);

	}

	/**
	 * Starts no indicator. On failure or a parse error it only logs, so mIsLiked stays false and
	 * the label keeps its layout default.
	 */
	void CheckLike(String pasteId) {
		PMManager.IsAwesome(this, new PMManager.OnResponseListener() {

			@Override
			public void Response(PMObject result) {
				try {
					mIsLiked = result.Result();
					Log.d(TAG, "check islike result:" + String.valueOf(mIsLiked));

					if (mIsLiked)
						LikeButtonHandler.sendEmptyMessage(1);
					else
						LikeButtonHandler.sendEmptyMessage(0);

				} catch (JSONException e) {
					Log.e(TAG, e.toString());
					e.printStackTrace();
				}
			}

		}, new PMManager.OnFailedListener() {

			@Override
			public void Failed(String msg) {
				Log.e(TAG, msg);
			}

		}, pasteId, PMManager.VALUE_POINT_TYPE_PASTE);
	}

	/**
	 * Message 0 disables the like button and 1 enables it; other values are ignored.
	 */
	Handler LikeHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 0:// like start
				mLikeButton.setEnabled(false);
				break;

			case 1:// like end
				mLikeButton.setEnabled(true);
				break;

			}
		}
	};

	/**
	 * Message 0 sets the label to like and 1 sets it to unlike, matching mIsLiked after each
	 * update.
	 */
	Handler LikeButtonHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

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
	 * The array order must match the casts in onCreate: the paste at index 0, the bitmap at index
	 * 1.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Keeping the parsed paste across configuration changes avoids a second detail request.
		// The photo is too large for the saved state, so it is handed over here too.
		return new Object[] { mPaste, mImage };
	}

	@Override
	public void onBackPressed() {
		// The loader is released only on this path, before the activity closes.
		mLoader.Dispose();
		finish();
	}

}
