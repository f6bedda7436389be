/*
 * Holds one place or user on the map with its coordinates, paste count and display name, and
 * copies itself to and from an Android Bundle. PMObject builds these from JSON and writes 500 for
 * any missing coordinate. SetCompareDistance sets distance to -1 for that 500/500 pair, and
 * otherwise to the straight-line metres from a reference point. The location and user accessors
 * return null here; PMLocation and PMUser override them.
 */
package com.galbetia.network;

import android.location.Location;
import android.os.Bundle;

public class PMCanvas
{
	protected String id, type, name;
	/**
	 * distance is set only by SetCompareDistance and stays 0 until it is called.
	 */
	protected double latitude, longitude, distance;
	protected int locationType;
	protected int pasteNum;

	public void setLocationType(int locationType)
	{
		this.locationType = locationType;
	}

	public int getLocationType()
	{
		return locationType;
	}

	public double getDistance()
	{
		return distance;
	}

	public String getId()
	{
		return id;
	}

	public double getLatitude()
	{
		return latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}

	public String getType()
	{
		return type;
	}

	public int getPasteNum()
	{
		return pasteNum;
	}

	public String getName()
	{
		return name;
	}

	public PMCanvas(String id, double latitude, double longitude, String type, int pasteNum, String name)
	{
		this.id = id;
		this.latitude = latitude;
		this.longitude = longitude;
		this.type = type;
		this.pasteNum = pasteNum;
		this.name = name;
	}

	public PMCanvas(Bundle content)
	{
		id = content.getString("id");
		latitude = content.getDouble("latitude");
		longitude = content.getDouble("longitude");
		type = content.getString("type");
		pasteNum = content.getInt("pasteNum");
		name = content.getString("name");
	}

	public void SetCompareDistance(double latitude, double longitude)
	{
		// Both coordinates must be exactly 500 for the no-position case, so a single 500 is
		// measured as a real coordinate.
		if (this.latitude == 500 && this.longitude == 500)
		{
			// 没有位置信息的设置距离为-1
			distance = -1;
		}
		else
		{
			float[] distances = new float[3];
			Location.distanceBetween(latitude, longitude, this.latitude, this.longitude, distances);
			// Element 0 of the Location.distanceBetween results is the distance in metres, and the
			// other slots hold bearings.
			distance = distances[0];
		}
	}

	public String getIcon()
	{
		return PMManager.API_GRAPH + PMManager.CONTROLLER_ICON + this.type + "/" + this.id;
	}

	static public String getIcon(String type, String id)
	{
		return PMManager.API_GRAPH + PMManager.CONTROLLER_ICON + type + "/" + id;
	}

	public String getLocationName()
	{
		return null;
	}

	public String getLocationId()
	{
		return null;
	}

	public String getUserName()
	{
		return null;
	}

	public String getUserId()
	{
		return null;
	}

	/**
	 * locationType and distance are not written, so an object rebuilt by the Bundle constructor
	 * has both at 0.
	 */
	public Bundle getBundle()
	{
		Bundle content = new Bundle();
		content.putString("id", id);
		content.putDouble("latitude", latitude);
		content.putDouble("longitude", longitude);
		content.putString("type", type);
		content.putInt("pasteNum", pasteNum);
		content.putString("name", name);

		return content;
	}
}
