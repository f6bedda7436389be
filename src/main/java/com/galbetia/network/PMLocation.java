/*
 * A PMCanvas for a place that adds a description and sets locationType at construction. It reports
 * its own id and name as the location id and name, and has no user id.
 */
package com.galbetia.network;

public class PMLocation extends PMCanvas
{
	private String description;

	public String getDescription()
	{
		return description;
	}

	public int getLocationType()
	{
		return locationType;
	}

	public PMLocation(String id, double latitude, double longitude, String type, int pasteNum, String name,
			int locationType, String description)
	{
		super(id, latitude, longitude, type, pasteNum, name);
		this.locationType = locationType;
		this.description = description;
	}

	@Override
	public String getLocationId()
	{
		return id;
	}

	@Override
	public String getLocationName()
	{
		return name;
	}

	@Override
	public String getUserId()
	{
		return null;
	}
}
