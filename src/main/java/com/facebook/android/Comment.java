/*
 * Holds one comment's id, text and author, and turns its Unix creation time into a relative,
 * readable string once, when the object is built.
 */
package com.facebook.android;

import android.text.format.DateUtils;

public class Comment {
	private String id;
	private String message;
	private String fromId;
	private String fromName;
	private String createdTime;

	public String getId() {
		return id;
	}

	public String getMessage() {
		return message;
	}

	public String getFromId() {
		return fromId;
	}

	public String getFromName() {
		return fromName;
	}

	public String getCreatedTime() {
		return createdTime;
	}

	public String getSmallProfilePic() {
		return "http://graph.facebook.com/" + fromId + "/picture?type=small";
	}

	public String getNormalProfilePic() {
		return "http://graph.facebook.com/" + fromId + "/picture?type=normal";
	}

	public Comment(String id, String message, String fromId, String fromName, long unixTime) {

		this.id = id;
		this.message = message;
		this.fromId = fromId;
		this.fromName = fromName;
		// unixTime is in seconds, so it is scaled by 1000 to milliseconds; the span is measured
		// against the clock at construction, so the text never updates afterwards.
		this.createdTime = (String) DateUtils.getRelativeTimeSpanString((unixTime * 1000L), System.currentTimeMillis(),
				DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_NUMERIC_DATE);
	}
}
