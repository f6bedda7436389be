/*
 * Read-only record of one notification as PMObject.createNotification builds it: the users
 * involved, a read flag, a count of other users, a type code and three server strings.
 */
package com.galbetia.network;

import java.util.ArrayList;

public class PMNotification
{
	ArrayList<PMInfo> mUsers;
	/**
	 * True when the JSON "read" value is above 0.
	 */
	boolean mRead;
	int mOtherUserNumber;
	int mNotificationType;
	String pointId;
	/**
	 * Filled from the JSON "time" field.
	 */
	String maxTime;
	String urlId;

	public String getUrlId()
	{
		return urlId;
	}

	public String getMaxTime()
	{
		return maxTime;
	}

	public ArrayList<PMInfo> getUsers()
	{
		return mUsers;
	}

	public boolean isRead()
	{
		return mRead;
	}

	public int getOtherUserNumber()
	{
		return mOtherUserNumber;
	}

	public int getNotificationType()
	{
		return mNotificationType;
	}

	public String getPointID()
	{
		return pointId;
	}

	public PMNotification(ArrayList<PMInfo> users, boolean read, int otherUserNumber, int notificationType,
			String pointId, String maxTime, String urlId)
	{
		mUsers = users;
		mRead = read;
		mOtherUserNumber = otherUserNumber;
		mNotificationType = notificationType;
		this.pointId = pointId;
		this.maxTime = maxTime;
		this.urlId = urlId;
	}
}
