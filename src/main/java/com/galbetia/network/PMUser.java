/*
 * A PMCanvas for a user that also records the user's current location name and id. Its own id and
 * name serve as the user id and user name.
 */
package com.galbetia.network;

public class PMUser extends PMCanvas
{
	private String locationId, locationName;

	public PMUser(String id, double latitude, double longitude, String type, int pasteNum, String name,
			String locationName, String locationId)
	{
		super(id, latitude, longitude, type, pasteNum, name);
		this.locationId = locationId;
		this.locationName = locationName;
	}

	@Override
	public String getLocationId()
	{
		return locationId;
	}

	@Override
	public String getLocationName()
	{
		return locationName;
	}

	@Override
	public String getUserId()
	{
		return id;
	}

	@Override
	public String getUserName()
	{
		return name;
	}
}
