/*
 * Holds one feed post with its author, counts, media links and relative creation time, and can be
 * copied into an Android Bundle and rebuilt from one using the same keys. getExactPictureSource
 * may request full photo data through the given client, falling back to the preview picture.
 * getPriority reads zero until calculatePriority has run, and priority is not carried through the
 * Bundle.
 */
package com.facebook.android;

import android.os.Bundle;
import android.text.format.DateUtils;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;

public class Feed {

	private String id;
	private String message;
	private long fromId;
	private String fromName;
	private int type;
	private String createdTime;
	private long createdTimeMs;
	private int likes;
	private String picture;
	private String source;

	private int comments;

	private String objectId;

	private String name;
	private String caption;
	private String description;

	/**
	 * Zero until calculatePriority runs; neither getBundle nor the Bundle constructor keeps it.
	 */
	private float priority;

	private String exactPicturePreview;

	/**
	 * For the two gallery names the description is returned without any request. Otherwise the
	 * method waits for the response to request(objectId), parses it with FBUtils.GetPhotoInfo and
	 * returns its source. An empty source, or a URL, JSON or I/O failure, returns picture instead.
	 */
	public String getExactPictureSource(Facebook facebook) {

		// gallery items keep the picture url in the description
		if (name.equals("Mini Instax Cam Gallery") || name.equals("Mini Instax Cam Galbetia Gallery")) {
			return description;
		}
		try {
			Photo photo = FBUtils.GetPhotoInfo(objectId, facebook.request(objectId));

			if (photo.getSource().equals("")) {
				return picture;
			}

			return photo.getSource();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return picture;
	}

	public long getCreatedTimeMs() {
		return createdTimeMs;
	}

	public float getPriority() {
		return priority;
	}

	public void calculatePriority() {
		// Weighted sum: 10 likes and 5 comments give 6.0 + 2.0 = 8.0.
		priority = likes * 0.6f + comments * 0.4f;
	}

	public String getExactPicturePreview() {
		return exactPicturePreview;
	}

	public String getName() {
		return name;
	}

	public String getCaption() {
		return caption;
	}

	public String getDescription() {
		return description;
	}

	public String getId() {
		return id;
	}

	public int getComments() {
		return comments;
	}

	public String getMessage() {
		return message;
	}

	public long getFromId() {
		return fromId;
	}

	public String getFromName() {
		return fromName;
	}

	public int getType() {
		return type;
	}

	public String getCreatedTime() {
		return createdTime;
	}

	public int getLikes() {
		return likes;
	}

	public String getPicture() {
		return picture;
	}

	public String getObjectId() {
		return objectId;
	}

	public String getSourceUrl() {
		return source;
	}

	public String getSmallProfilePic() {
		return "http://graph.facebook.com/" + fromId + "/picture";
	}

	public String getNormalProfilePic() {
		return "http://graph.facebook.com/" + fromId + "/picture?type=normal";
	}

	public Feed(String id, String message, long fromId, String fromName, int type, long createdTimeMs, int likes,
			String picture, String source, int comments, String name, String caption, String description,
			String objectId) {

		this.objectId = objectId;
		this.id = id;
		this.message = message;
		this.fromId = fromId;
		this.fromName = fromName;
		this.type = type;
		// Unlike Comment, the value already arrives in milliseconds. The relative text is fixed at
		// the moment the object is constructed.
		this.createdTime = (String) DateUtils.getRelativeTimeSpanString(createdTimeMs, System.currentTimeMillis(),
				DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_NUMERIC_DATE);
		this.createdTimeMs = createdTimeMs;
		this.likes = likes;
		this.picture = picture;
		this.source = source;
		this.comments = comments;

		this.name = name;
		this.caption = caption;
		this.description = description;

		// Only the plain gallery previews its caption. The Galbetia gallery previews picture,
		// although getExactPictureSource treats both galleries alike.
		exactPicturePreview = name.equals("Mini Instax Cam Gallery") ? caption : picture;
	}

	/**
	 * Reads the keys written by getBundle. createdTime and exactPicturePreview are restored as
	 * stored, not recomputed, so the relative time still reflects when the Feed was first built.
	 * Absent keys give null strings and zero numbers.
	 */
	public Feed(Bundle bundle) {
		objectId = bundle.getString("objectId");
		id = bundle.getString("id");
		message = bundle.getString("message");
		fromId = bundle.getLong("fromId");
		fromName = bundle.getString("fromName");
		type = bundle.getInt("type");
		createdTime = bundle.getString("createdTime");
		createdTimeMs = bundle.getLong("createdTimeMs");
		likes = bundle.getInt("likes");
		picture = bundle.getString("picture");
		source = bundle.getString("source");
		comments = bundle.getInt("comments");

		name = bundle.getString("name");
		caption = bundle.getString("caption");
		description = bundle.getString("description");

		exactPicturePreview = bundle.getString("exactPicturePreview");
	}

	/**
	 * Writes every field except priority under its own name as the key, matching what the Bundle
	 * constructor reads.
	 */
	public Bundle getBundle() {
		Bundle bundle = new Bundle();

		bundle.putString("objectId", objectId);
		bundle.putString("id", id);
		bundle.putString("message", message);
		bundle.putLong("fromId", fromId);
		bundle.putString("fromName", fromName);
		bundle.putInt("type", type);
		bundle.putString("createdTime", createdTime);
		bundle.putLong("createdTimeMs", createdTimeMs);
		bundle.putInt("likes", likes);
		bundle.putString("picture", picture);
		bundle.putString("source", source);
		bundle.putInt("comments", comments);

		bundle.putString("name", name);
		bundle.putString("caption", caption);
		bundle.putString("description", description);

		bundle.putString("exactPicturePreview", exactPicturePreview);

		return bundle;
	}
}
