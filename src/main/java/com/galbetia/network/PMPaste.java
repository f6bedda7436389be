/*
 * Holds one paste in a summary form or a full form. The summary constructor takes the reply and
 * awesome counts directly, and it is the form that GetCacheBundle and the Bundle constructor
 * round-trip. The full constructor, used by PMObject.GetPasteDetail, also carries the comment
 * list, target, location, device and a second image source. Those full-form fields are not cached,
 * so they come back null from a Bundle.
 */
package com.galbetia.network;

import android.os.Bundle;

import java.util.List;

public class PMPaste
{
	private String id, desciption, updatedTime, createdTime, fromId, fromNickName, picture;
	/**
	 * Null unless the full constructor was used.
	 */
	private List<ReplyInfo> comments;
	private String targetId;
	private String targetNickName;
	private String locationName;
	private String locationId;
	private String device;
	private String source;
	private int replyNum, awesomeNum, type;

	public List<ReplyInfo> getComments()
	{
		return comments;
	}

	public String getTargetId()
	{
		return targetId;
	}

	public String getTargetNickName()
	{
		return targetNickName;
	}

	public String getLocationName()
	{
		return locationName;
	}

	public String getLocationId()
	{
		return locationId;
	}

	public String getDevice()
	{
		return device;
	}

	public String getSource()
	{
		return source;
	}

	public String getId()
	{
		return id;
	}

	public int getReplyNum()
	{
		return replyNum;
	}

	public int getAwesomeNum()
	{
		return awesomeNum;
	}

	public String getDesciption()
	{
		return desciption;
	}

	public String getUpdatedTime()
	{
		return updatedTime;
	}

	public int getType()
	{
		return type;
	}

	public String getCreatedTime()
	{
		return createdTime;
	}

	public String getFromId()
	{
		return fromId;
	}

	public String getFromNickName()
	{
		return fromNickName;
	}

	public String getPicture()
	{
		return picture;
	}

	public PMPaste(String id, int replyNum, int awesomeNum, String description, String updatedTime, int type,
			String createdTime, String fromId, String fromNickName, String picture)
	{
		this.id = id;
		this.replyNum = replyNum;
		this.awesomeNum = awesomeNum;
		this.desciption = description;
		this.updatedTime = updatedTime;
		this.type = type;
		this.createdTime = createdTime;
		this.fromId = fromId;
		this.fromNickName = fromNickName;
		this.picture = picture;
	}

	/**
	 * When GetPasteDetail builds it, picture is image 1 and source is image 0 of the JSON "images"
	 * array, and both are null without images.
	 */
	public PMPaste(String id, List<ReplyInfo> comments, int awesomeNum, String description, String updatedTime,
			int type, String createdTime, String fromId, String fromNickName, String picture, String targetId,
			String targetNickName, String locationName, String locationId, String device, String source)
	{
		this.id = id;
		this.comments = comments;
		// replyNum is the size of the list passed in, so comments must not be null, and an empty
		// list gives 0.
		this.replyNum = comments.size();
		this.awesomeNum = awesomeNum;
		this.desciption = description;
		this.updatedTime = updatedTime;
		this.type = type;
		this.createdTime = createdTime;
		this.fromId = fromId;
		this.fromNickName = fromNickName;
		this.picture = picture;
		this.targetId = targetId;
		this.targetNickName = targetNickName;
		this.locationName = locationName;
		this.locationId = locationId;
		this.device = device;
		this.source = source;
	}

	/**
	 * Reads the keys that GetCacheBundle writes; a missing int key yields 0 and a missing string
	 * key yields null.
	 */
	public PMPaste(Bundle cache)
	{
		id = cache.getString("id");
		replyNum = cache.getInt("replyNum");
		awesomeNum = cache.getInt("awesome");
		desciption = cache.getString("description");
		updatedTime = cache.getString("updated_time");
		type = cache.getInt("type");
		createdTime = cache.getString("created_time");
		fromId = cache.getString("from_id");
		fromNickName = cache.getString("from_name");
		picture = cache.getString("picture");
	}

	/**
	 * Writes only the summary fields; comments, target, location, device and source are left out.
	 */
	public Bundle GetCacheBundle()
	{
		Bundle cache = new Bundle();
		cache.putString("id", id);
		cache.putInt("replyNum", replyNum);
		cache.putInt("awesome", awesomeNum);
		cache.putString("description", desciption);
		cache.putString("updated_time", updatedTime);
		cache.putString("created_time", createdTime);
		cache.putInt("type", type);
		cache.putString("from_id", fromId);
		cache.putString("from_name", fromNickName);
		cache.putString("picture", picture);

		return cache;
	}
}
