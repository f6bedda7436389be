/*
 * Stores Facebook account fields (id, page link, name, access token, expiry and page-like flag) in
 * the app's default SharedPreferences. A single shared instance is reached through Config() and
 * holds only key names, no cached values. Each getter re-reads the preferences from the given
 * Context and returns a default when the key is unset: null for strings, -1 for the expiry, false
 * for the like flag. Each setter writes one key with commit() and returns its success flag.
 */
package com.melvivik;

import android.content.Context;
import android.preference.PreferenceManager;

public class MICPreference 
{
	final String FIELD_FB_USER_ID="userId";
	final String FIELD_FB_USER_PAGELINK="userPageLink";
	final String FIELD_FB_USER_NAME="userName";
	final String FIELD_FB_ACCESS_TOKEN="access_token";
	final String FIELD_FB_EXPIRE_TIME="expire_time";
	final String FIELD_FB_LIKE_PAGE="like_page";
	
	private static MICPreference mInstance;
	/**
	 * Creates the instance on first call and returns the same one afterwards.
	 */
	public static MICPreference Config()
	{
		if(mInstance==null)
			mInstance=new MICPreference();
		return mInstance;
	}
	public String getFacebookUserId(Context context)
	{
		// Null means no user id has been stored.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(FIELD_FB_USER_ID,null);
	}
	public boolean setFacebookUserId(Context context,String id)
	{
		// commit() writes synchronously and returns false if the write fails, so callers can check
		// the result.
		return PreferenceManager.getDefaultSharedPreferences(context).edit().putString(FIELD_FB_USER_ID,id).commit();
	}
	public String getFacebookUserPageLink(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString(FIELD_FB_USER_PAGELINK,null);
	}
	public boolean setFacebookUserPageLink(Context context,String id)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).edit().putString(FIELD_FB_USER_PAGELINK,id).commit();
	}
	public String getFacebookUserName(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString(FIELD_FB_USER_NAME,null);
	}
	public boolean setFacebookUserName(Context context,String name)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).edit().putString(FIELD_FB_USER_NAME,name).commit();
	}
	public String getFacebookAccessToken(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString(FIELD_FB_ACCESS_TOKEN,null);
	}
	public boolean setFacebookAccessToken(Context context,String token)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).edit().putString(FIELD_FB_ACCESS_TOKEN,token).commit();
	}
	public long getFacebookExpireTime(Context context)
	{
		// -1 means no expiry time has been stored.
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(FIELD_FB_EXPIRE_TIME,-1);
	}
	public boolean setFacebookExpireTime(Context context,long time)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(FIELD_FB_EXPIRE_TIME,time).commit();
	}
	public boolean getFacebookLikePage(Context context)
	{
		// Defaults to false until a value is stored.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(FIELD_FB_LIKE_PAGE,false);
	}
	public boolean setFacebookLikePage(Context context,boolean isLike)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(FIELD_FB_LIKE_PAGE,isLike).commit();
	}
}
