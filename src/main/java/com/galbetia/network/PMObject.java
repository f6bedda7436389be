/*
 * Wraps one parsed JSON response and turns its fields into the package's model objects: PMPaste,
 * PMCanvas and its subtypes, PMInfo, ReplyInfo, PasteDetail and PMNotification. Public accessors
 * read a top-level key. List readers loop over a JSON array and pass each element to a
 * package-private Create helper that maps field names to constructor arguments. A required key
 * that is absent or of the wrong type raises JSONException; only "awesome", "comment", "location",
 * "images", "data", "picture" and coordinates are checked first and defaulted. Missing coordinates
 * become 500, which PMCanvas and SortCanvasByDistance read as no position.
 */
package com.galbetia.network;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PMObject
{
	JSONObject mObject;

	public PMObject(JSONObject object)
	{
		mObject = object;
	}

	public String toString()
	{
		return mObject.toString();
	}

	/**
	 * Reads "result" as a boolean, while IsFriend reads the same key as an int, so the right
	 * accessor depends on the response.
	 */
	public boolean Result() throws JSONException
	{
		return mObject.getBoolean("result");
	}

	public String getPasteId() throws JSONException
	{
		return mObject.getString("pasteID");
	}

	public int IsFriend() throws JSONException
	{
		return mObject.getInt("result");
	}

	public String UserId() throws JSONException
	{
		return mObject.getString("userID");
	}

	public String NickName() throws JSONException
	{
		return mObject.getString("nickName");
	}

	/**
	 * Reads "reason" as an int; ReasonString reads the same key as a string.
	 */
	public int Reason() throws JSONException
	{
		return mObject.getInt("reason");
	}

	public String ReasonString() throws JSONException
	{
		return mObject.getString("reason");
	}

	public String UserUrl() throws JSONException
	{
		return mObject.getString("userUrl");
	}

	public List<ReplyInfo> ReplyList() throws JSONException
	{
		JSONArray array = mObject.getJSONArray("replyList");
		List<ReplyInfo> do_list = new ArrayList<ReplyInfo>();
		for (int i = 0; i < array.length(); i++)
		{
			do_list.add(CreateReplyInfo(array.getJSONObject(i)));
		}
		return do_list;
	}

	/**
	 * Returns an empty list when "awesome" is absent. Otherwise it reads the nested
	 * "awesome"."data" array, and each entry needs userID, userUrl and nickName.
	 */
	public List<PMInfo> GetAwesomes() throws JSONException
	{
		List<PMInfo> user_list = new ArrayList<PMInfo>();
		if (!mObject.has("awesome"))
		{
			return user_list;
		}
		JSONArray array = mObject.getJSONObject("awesome").getJSONArray("data");
		for (int i = 0; i < array.length(); i++)
		{
			user_list.add(CreatePMInfo(array.getJSONObject(i)));
		}
		return user_list;
	}

	/**
	 * Returns an empty list when "comment" is absent. Otherwise each entry of "comment"."data"
	 * goes through CreateComment.
	 */
	public List<ReplyInfo> GetComments() throws JSONException
	{
		List<ReplyInfo> do_list = new ArrayList<ReplyInfo>();
		if (!mObject.has("comment"))
		{
			return do_list;
		}
		JSONArray array = mObject.getJSONObject("comment").getJSONArray("data");
		for (int i = 0; i < array.length(); i++)
		{
			do_list.add(CreateComment(array.getJSONObject(i)));
		}
		return do_list;
	}

	/**
	 * "from" and "target" are required. "location", "comment", "awesome" and "images" are
	 * optional, and a missing one gives null, an empty list or a 0 count.
	 */
	public PMPaste GetPasteDetail() throws JSONException
	{
		// 获取发帖人信息
		JSONObject fromInfor = mObject.getJSONObject("from");

		// 获取被发帖人信息
		JSONObject targetInfor = mObject.getJSONObject("target");

		// 获取帖子位置信息
		JSONObject location = null;
		if (mObject.has("location"))
		{
			location = mObject.getJSONObject("location");
		}

		// 获取评论
		ArrayList<ReplyInfo> comments = new ArrayList<ReplyInfo>();
		if (mObject.has("comment"))
		{
			JSONArray jcomments = mObject.getJSONObject("comment").getJSONArray("data");
			for (int i = 0; i < jcomments.length(); i++)
			{
				comments.add(CreateComment(jcomments.getJSONObject(i)));
			}
		}

		// The reply count comes from comments.size() inside PMPaste, and the awesome count is the
		// length of "awesome"."data". From "images", element 1 gives the picture and element 0
		// gives the source, so a present array needs at least two entries. A device of "0" or the
		// string "null" becomes "0".
		PMPaste pastePM = new PMPaste(mObject.getString("id"), comments,
				mObject.has("awesome") ? mObject.getJSONObject("awesome").getJSONArray("data").length() : 0,
				mObject.getString("description"), mObject.getString("updated_time"), mObject.getInt("type"),
				mObject.getString("created_time"), fromInfor.getString("id"), fromInfor.getString("nickName"),
				mObject.has("images") ? mObject.getJSONArray("images").getJSONObject(1).getString("source") : null,
				targetInfor.getString("id"), targetInfor.getString("nickName"),
				location == null ? null : location.getString("name"), location == null ? null : location.getString("id"),
				(mObject.getString("device").equals("0") || mObject.getString("device").equals("null")) ? "0" : mObject
						.getString("device"), mObject.has("images") ? mObject.getJSONArray("images").getJSONObject(0)
						.getString("source") : null);

		return pastePM;
	}

	public List<PMPaste> GetCanvasData() throws JSONException
	{
		List<PMPaste> do_list = new ArrayList<PMPaste>();
		// isNull is true both when "data" is missing and when it is JSON null, and either case
		// yields an empty list.
		if (mObject.isNull("data"))
		{
			return do_list;
		}
		JSONArray array = mObject.getJSONArray("data");
		for (int i = 0; i < array.length(); i++)
		{
			do_list.add(CreateCachePasteInfo(array.getJSONObject(i)));
		}
		return do_list;
	}

	public List<PMInfo> FollowerList() throws JSONException
	{
		JSONArray array = mObject.getJSONArray("followerList");
		List<PMInfo> do_list = new ArrayList<PMInfo>();
		for (int i = 0; i < array.length(); i++)
		{
			do_list.add(CreateFollowers(array.getJSONObject(i)));
		}
		return do_list;
	}

	/**
	 * Unlike CreatePMInfo, the URL is taken from "picture" rather than "userUrl".
	 */
	PMInfo CreateFollowers(JSONObject object) throws JSONException
	{
		return new PMInfo(object.getString("userID"), object.getString("picture"), object.getString("nickName"));
	}

	public List<PMInfo> FriendList() throws JSONException
	{
		JSONArray array = mObject.getJSONArray("friendList");
		List<PMInfo> do_list = new ArrayList<PMInfo>();
		for (int i = 0; i < array.length(); i++)
		{
			do_list.add(CreatePMInfo(array.getJSONObject(i)));
		}
		return do_list;
	}

	public int AwesomeListumber() throws JSONException
	{
		return mObject.getInt("awesomeNum");
	}

	public List<PMInfo> GetInviteList() throws JSONException
	{
		JSONArray array = mObject.getJSONArray("inviteFriendList");
		List<PMInfo> do_list = new ArrayList<PMInfo>();
		for (int i = 0; i < array.length(); i++)
		{
			do_list.add(CreatePMInfo(array.getJSONObject(i)));
		}
		return do_list;
	}

	public List<PMInfo> AwesomeList() throws JSONException
	{
		JSONArray array = mObject.getJSONArray("awesomeList");
		List<PMInfo> do_list = new ArrayList<PMInfo>();
		for (int i = 0; i < array.length(); i++)
		{
			do_list.add(CreatePMInfo(array.getJSONObject(i)));
		}
		return do_list;
	}

	/**
	 * The user URL is built with PMCanvas.getIcon("user", userID) instead of being read from the
	 * entry.
	 */
	PMInfo CreateNotificationUser(JSONObject object) throws JSONException
	{
		return new PMInfo(object.getString("userID"), PMCanvas.getIcon("user", object.getString("userID")),
				object.getString("nickName"));
	}

	PMInfo CreatePMInfo(JSONObject object) throws JSONException
	{
		return new PMInfo(object.getString("userID"), object.getString("userUrl"), object.getString("nickName"));
	}

	public PasteDetail DetailPaste() throws JSONException
	{
		JSONObject detail = mObject.getJSONObject("detail");
		return CreateDetailPasteInfo(detail);
	}

	public String GetLocationId() throws JSONException
	{
		return mObject.getString("locationID");
	}

	/**
	 * Uses the summary form, where "replyNum" and "awesome" are plain ints; in GetPasteDetail
	 * "awesome" is an object. "picture" is optional.
	 */
	PMPaste CreateCachePasteInfo(JSONObject object) throws JSONException
	{
		JSONObject fromInfor = object.getJSONObject("from");
		PMPaste pasteInfo = new PMPaste(object.getString("id"), object.getInt("replyNum"), object.getInt("awesome"),
				object.getString("description"), object.getString("updated_time"), object.getInt("type"),
				object.getString("created_time"), fromInfor.getString("id"), fromInfor.getString("nickName"),
				object.has("picture") ? object.getString("picture") : null);

		return pasteInfo;
	}

	PasteDetail CreateDetailPasteInfo(JSONObject object) throws JSONException
	{
		PasteDetail detailInfo = new PasteDetail(object.getString("nickName"), object.getString("userUrl"),
				object.getString("userID"), object.getString("targetID"), object.getString("pasteID"),
				object.getInt("type"), object.getString("url"), object.getString("desc"), object.getInt("replyNum"),
				object.getInt("awesome"), object.getBoolean("isAwesome"), object.getBoolean("isShared"),
				object.getString("time"));

		return detailInfo;
	}

	/**
	 * Returns null when type is neither "location" nor "user". A location keeps its coordinates at
	 * the top level. A user keeps them inside a required "location" object, whose name and id
	 * become the user's location. pasteNum is always 0 here.
	 */
	public PMCanvas GetCanvasDetail() throws JSONException
	{
		PMCanvas canvas = null;

		String type = mObject.getString("type");
		if (type.equals("location"))
		{
			canvas = new PMLocation(mObject.getString("id"), mObject.has("latitude") ? mObject.getDouble("latitude")
					: 500, mObject.has("longitude") ? mObject.getDouble("longitude") : 500, type, 0,
					mObject.getString("name"), mObject.getInt("locationType"), mObject.getString("description"));
		}
		else if (type.equals("user"))
		{
			JSONObject location = mObject.getJSONObject("location");

			canvas = new PMUser(mObject.getString("id"), location.has("latitude") ? location.getDouble("latitude") : 500,
					location.has("longitude") ? location.getDouble("longitude") : 500, type, 0,
					mObject.getString("nickName"), location.getString("name"), location.getString("id"));
		}

		return canvas;
	}

	/**
	 * The top-level "type" is applied to every item. Each item's distance is set before sorting,
	 * so the list comes back nearest first with unpositioned items last.
	 */
	public ArrayList<PMCanvas> GetCanvas(double latitude, double longitude) throws JSONException
	{
		ArrayList<PMCanvas> canvas = new ArrayList<PMCanvas>();
		if (mObject.isNull("data"))
		{
			return canvas;
		}
		String type = mObject.getString("type");

		JSONArray array = mObject.getJSONArray("data");
		JSONObject item;
		for (int i = 0; i < array.length(); i++)
		{
			item = array.getJSONObject(i);
			PMCanvas addCanvas = new PMCanvas(item.getString("id"), item.has("latitude") ? item.getDouble("latitude") : 500,
					item.has("longitude") ? item.getDouble("longitude") : 500, type, item.getInt("pasteNum"),
					item.getString("name"));
			addCanvas.SetCompareDistance(latitude, longitude);
			canvas.add(addCanvas);
		}
		// Example: A at 200 m, B with no coordinates (500/500) and C at 50 m come out in the order
		// C, A, B.
		SortCanvasByDistance(canvas, latitude, longitude);

		return canvas;
	}

	/**
	 * Same parsing without a reference point: distance stays 0 and the order is the array order.
	 */
	public ArrayList<PMCanvas> GetCanvas() throws JSONException
	{
		ArrayList<PMCanvas> canvas = new ArrayList<PMCanvas>();
		if (mObject.isNull("data"))
		{
			return canvas;
		}
		String type = mObject.getString("type");

		JSONArray array = mObject.getJSONArray("data");
		JSONObject item;
		for (int i = 0; i < array.length(); i++)
		{
			item = array.getJSONObject(i);
			canvas.add(new PMCanvas(item.getString("id"), item.has("latitude") ? item.getDouble("latitude") : 500,
					item.has("longitude") ? item.getDouble("longitude") : 500, type, item.getInt("pasteNum"),
					item.getString("name")));
		}

		return canvas;
	}

	/**
	 * The comparator recomputes both distances on each comparison instead of reading getDistance,
	 * so it does not rely on SetCompareDistance having run. Collections.sort is stable, so items
	 * without a position keep their relative order.
	 */
	void SortCanvasByDistance(ArrayList<PMCanvas> canvas, final double latitude, final double longitude)
	{
		Collections.sort(canvas, new Comparator<PMCanvas>()
		{
			@Override
			public int compare(PMCanvas object1, PMCanvas object2)
			{
				// 没有位置信息的排在最后
				if (object1.getLatitude() == 500 && object1.getLongitude() == 500)
				{
					if (object2.getLatitude() == 500 && object2.getLongitude() == 500)
					{
						return 0;
					}
					// A positive result sorts object1, which has no position, after object2.
					return 1;
				}
				if (object2.getLatitude() == 500 && object2.getLongitude() == 500)
				{
					return -1;
				}
				float[] distance1 = new float[3];
				Location.distanceBetween(latitude, longitude, object1.getLatitude(), object1.getLongitude(), distance1);
				float[] distance2 = new float[3];
				Location.distanceBetween(latitude, longitude, object2.getLatitude(), object2.getLongitude(), distance2);
				// Compares the distances in metres; equal distances return 0.
				return Float.compare(distance1[0], distance2[0]);
			}
		});
	}

	/**
	 * Flat reply entry: the user URL is read directly from "userUrl".
	 */
	ReplyInfo CreateReplyInfo(JSONObject object) throws JSONException
	{
		return new ReplyInfo(object.getString("replyID"), object.getString("nickName"), object.getString("userUrl"),
				object.getString("userID"), object.getString("text"), object.getString("time"));
	}

	/**
	 * Requires "notificationList"; an absent key throws instead of returning an empty list.
	 */
	public List<PMNotification> GetNotifications() throws JSONException
	{
		ArrayList<PMNotification> notifications = new ArrayList<PMNotification>();
		JSONArray array = mObject.getJSONArray("notificationList");
		for (int i = 0; i < array.length(); i++)
		{
			notifications.add(createNotification(array.getJSONObject(i)));
		}

		return notifications;
	}

	PMNotification createNotification(JSONObject result) throws JSONException
	{
		ArrayList<PMInfo> users = new ArrayList<PMInfo>();
		JSONArray sub = result.getJSONArray("userList");
		for (int j = 0; j < sub.length(); j++)
		{
			users.add(CreateNotificationUser(sub.getJSONObject(j)));
		}
		// Any "read" value above 0 counts as read. The entry's "time" is stored as maxTime.
		return new PMNotification(users, result.getInt("read") > 0, result.getInt("otherUserNum"),
				result.getInt("notificationType"), result.getString("pointID"), result.getString("time"),
				result.getString("urlID"));
	}

	/**
	 * Nested comment entry: the author comes from "from", the text from "message", and the user
	 * URL is built from the author's id.
	 */
	ReplyInfo CreateComment(JSONObject object) throws JSONException
	{
		JSONObject fromInfor = object.getJSONObject("from");
		return new ReplyInfo(object.getString("id"), fromInfor.getString("nickName"),
				PMCanvas.getIcon("user", fromInfor.getString("id")), fromInfor.getString("id"),
				object.getString("message"), object.getString("time"));
	}
}
