/*
 * Keeps one process-wide Facebook session and turns Graph JSON replies into app objects. The
 * session's token and expiry are read from MICPreference on first use and written back after each
 * sign-in. Authorize signs in, then on a worker thread stores the user from "me" before asking for
 * that stored user's likes, and the page-like flag in MICPreference depends on that order.
 * CheckIsLikePage refreshes the same flag asynchronously for a user already stored. The remaining
 * static methods parse reply strings and throw JSONException when a required field is missing.
 */
package com.facebook.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.melvivik.MICPreference;
import com.melvivik.R;
import com.prirara.utilities.MNetwork;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's Facebook helpers: one shared session kept in MICPreference, sign-in, the page-like
 * check and the parsing of Graph replies.
 */
public class FBUtils {
	static final String TAG = "FBUtils";
	static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	static final String PAGE_ID = "176502485728310";
	static final String[] PERMISSION = new String[] { "publish_stream", "user_photos", "user_likes" };
	/**
	 * Shared session, created lazily by Facebook(Context); the helpers here reach it only through
	 * that method.
	 */
	static Facebook mFacebook;

	public static interface OnFacebookAuthSucceed {
		public void OnSucceed(Facebook facebook);
	}

	/**
	 * Synchronized so that two threads asking at once cannot build two sessions. Token and expiry
	 * are read from preferences only when the session is created, so later writes to preferences
	 * do not reach an existing session.
	 */
	public static synchronized Facebook Facebook(Context context) {
		if (mFacebook == null) {
			mFacebook = new Facebook(APP_ID);
			mFacebook.setAccessToken(MICPreference.Config().getFacebookAccessToken(context));
			mFacebook.setAccessExpires(MICPreference.Config().getFacebookExpireTime(context));
		}
		return mFacebook;
	}

	public static AsyncFacebookRunner AsyncFacebookRunner(Context context) {
		return new AsyncFacebookRunner(Facebook(context));
	}

	public static void Authorize(final Activity activity, int requestCode, final OnFacebookAuthSucceed listener) {
		final Facebook facebook = Facebook(activity);
		// Only onComplete carries the flow on; a Facebook error or a dialog error is only logged,
		// a cancel is ignored, and in those cases the listener is never called.
		facebook.authorize(activity, PERMISSION, requestCode, new Facebook.DialogListener() {

			@Override
			public void onComplete(Bundle values) {
				MICPreference.Config().setFacebookAccessToken(activity, facebook.getAccessToken());
				MICPreference.Config().setFacebookExpireTime(activity, facebook.getAccessExpires());
				// facebook.request blocks on the network, so both Graph calls run on a new thread.
				new Thread() {
					@Override
					public void run() {
						try {
							// SaveUser must run first, because the likes path below is built from
							// the user id it stores. If it throws, the likes check is skipped and
							// the old flag stays.
							SaveUser(activity, facebook.request("me"));
							MICPreference.Config().setFacebookLikePage(activity,
									IsLikePage(facebook.request(MICPreference.Config().getFacebookUserId(activity) + "/likes"), PAGE_ID));
						} catch (IOException e) {
							Log.e(TAG, e.toString());
						} catch (JSONException e) {
							Log.e(TAG, e.toString());
						}
						// Posted after the try, so the listener runs on the UI thread even when a
						// request or a parse failed.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								listener.OnSucceed(facebook);
							}
						});
					}
				}.start();
			}

			@Override
			public void onFacebookError(FacebookError e) {
				Log.e(TAG, e.toString());
			}

			@Override
			public void onError(DialogError e) {
				Log.e(TAG, e.toString());
			}

			@Override
			public void onCancel() {
			}
		});
	}

	public static void CheckIsLikePage(final Activity activity) {
		// Uses the user id stored by an earlier sign-in. The result only updates the preference
		// flag, and each failure is just logged, which leaves the flag as it was.
		AsyncFacebookRunner(activity).request(MICPreference.Config().getFacebookUserId(activity) + "/likes",
				new AsyncFacebookRunner.RequestListener() {

					@Override
					public void onComplete(String response, Object state) {
						try {
							MICPreference.Config().setFacebookLikePage(activity, IsLikePage(response, PAGE_ID));
						} catch (JSONException e) {
							Log.e(TAG, e.toString());
						}
					}

					@Override
					public void onIOException(IOException e, Object state) {
						Log.e(TAG, e.toString());
					}

					@Override
					public void onFileNotFoundException(FileNotFoundException e, Object state) {
						Log.e(TAG, e.toString());
					}

					@Override
					public void onMalformedURLException(MalformedURLException e, Object state) {
						Log.e(TAG, e.toString());
					}

					@Override
					public void onFacebookError(FacebookError e, Object state) {
						Log.e(TAG, e.toString());
					}
				});
	}

	public static void ShowLikeDialog(final Activity activity) {
		new AlertDialog.Builder(activity).setTitle(R.string.alert).setMessage(R.string.must_like)
				.setPositiveButton(R.string.take_look, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse(activity.getString(R.string.facebook_page))));
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	public static boolean IsLikePage(String response, String pageId) throws JSONException {
		// A reply without a "data" array throws JSONException; an entry without "id" yields ""
		// from optString and so never matches.
		JSONArray data = new JSONObject(response).getJSONArray("data");
		for (int i = 0; i < data.length(); i++) {
			if (pageId.equals(data.getJSONObject(i).optString("id")))
				return true;
		}
		return false;
	}

	public static boolean CheckLike(String response, String userId) throws JSONException {
		// Looks at the "likes" of a single object; with no "likes" object the result is false, but
		// a "likes" object without "data" throws.
		JSONObject likes = new JSONObject(response).optJSONObject("likes");
		if (likes == null)
			return false;
		JSONArray data = likes.getJSONArray("data");
		for (int i = 0; i < data.length(); i++) {
			if (data.getJSONObject(i).optString("id").equals(userId))
				return true;
		}
		return false;
	}

	static int FeedType(String type) {
		// Gives photo, link and video each a code of its own; anything else, including a missing
		// type read as "", falls to 0.
		if ("photo".equals(type))
			return 2;
		if ("link".equals(type))
			return 1;
		if ("video".equals(type))
			return 3;
		return 0;
	}

	public static ArrayList<Feed> getFeeds(String response) throws JSONException {
		ArrayList<Feed> feeds = new ArrayList<Feed>();
		JSONArray data = new JSONObject(response).getJSONArray("data");
		for (int i = 0; i < data.length(); i++) {
			JSONObject post = data.getJSONObject(i);
			JSONObject from = post.optJSONObject("from");
			JSONObject likes = post.optJSONObject("likes");
			JSONObject comments = post.optJSONObject("comments");
			// Only "id" is required. Other fields fall back to "" or 0, as does a missing "from",
			// "likes" or "comments" object. created_time is multiplied by 1000, so a value read as
			// seconds becomes milliseconds; a non-numeric value reads as 0.
			feeds.add(new Feed(post.getString("id"), post.optString("message"),
					from == null ? 0 : from.optLong("id"), from == null ? "" : from.optString("name"),
					FeedType(post.optString("type")), post.optLong("created_time") * 1000,
					likes == null ? 0 : likes.optInt("count"), post.optString("picture"), post.optString("source"),
					comments == null ? 0 : comments.optInt("count"), post.optString("name"),
					post.optString("caption"), post.optString("description"), post.optString("object_id")));
		}
		return feeds;
	}

	public static ArrayList<Feed> getTopFeeds(String response) throws JSONException {
		ArrayList<Feed> feeds = getFeeds(response);
		for (Feed f : feeds)
			f.calculatePriority();
		// Sorts in descending order because b is compared with a. Collections.sort is stable, so
		// equal priorities keep the reply's order.
		Collections.sort(feeds, new Comparator<Feed>() {
			@Override
			public int compare(Feed a, Feed b) {
				return Float.compare(b.getPriority(), a.getPriority());
			}
		});
		return feeds;
	}

	public static List<Comment> GetComments(String postJson) throws JSONException {
		List<Comment> list = new ArrayList<Comment>();
		JSONObject comments = new JSONObject(postJson).optJSONObject("comments");
		// A missing "comments" object or "data" array gives an empty list, but a comment without
		// "from" or "id" throws.
		JSONArray data = comments == null ? null : comments.optJSONArray("data");
		for (int i = 0; data != null && i < data.length(); i++) {
			JSONObject c = data.getJSONObject(i);
			JSONObject from = c.getJSONObject("from");
			list.add(new Comment(c.getString("id"), c.optString("message"), from.optString("id"),
					from.optString("name"), c.optLong("created_time")));
		}
		return list;
	}

	public static void SaveUser(Context context, String meJson) throws JSONException {
		JSONObject me = new JSONObject(meJson);
		// "id" is required, and the getString call throws before anything is stored; name and link
		// fall back to "".
		MICPreference.Config().setFacebookUserId(context, me.getString("id"));
		MICPreference.Config().setFacebookUserName(context, me.optString("name"));
		MICPreference.Config().setFacebookUserPageLink(context, me.optString("link"));
	}

	public static boolean Success(String response) {
		try {
			JSONObject json = new JSONObject(response);
			// True only for a JSON object that has an "id" and no "error"; text that is not JSON
			// counts as failure instead of throwing.
			return json.has("id") && !json.has("error");
		} catch (JSONException e) {
			return false;
		}
	}

	public static String GetPhotoId(String response) throws JSONException {
		return new JSONObject(response).getString("id");
	}

	public static Photo GetPhotoInfo(String id, String json) throws JSONException {
		JSONObject photo = new JSONObject(json);
		return new Photo(photo.optString("picture"), photo.optString("source"), photo.optString("link"));
	}

	public static Drawable LoadImage(String url, String name) {
		return MNetwork.LoadImage(url, name);
	}

	public static byte[] LoadImage(String url) throws IOException {
		InputStream in = new URL(url).openStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// read returns -1 at the end of the stream, which ends the loop; the finally closes
			// the stream even when a read throws.
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
