/*
 * Static helpers that read and write the app's default SharedPreferences: session and user id,
 * login email and password, event and invite counts, and three boolean flags. Every setter writes
 * through commit(), which stores the values before it returns. Getters fall back to defaults when
 * a key is absent. Session and user id default to null, account and password to the DEFAULT_
 * constants, and counts to 0. Guest defaults to true, the installed flag to false and friend
 * notify to true.
 */
package com.melvivik;

import android.content.Context;
import android.preference.PreferenceManager;

public class AppConfig {

	private static final String SESSION = "session";
	private static final String USER_ID = "user_id";

	/**
	 * Returned by GetEmail and GetPasswd until SetAccount stores real values, so a fresh install
	 * reads this pair.
	 */
	public static final String DEFAULT_ACCOUNT = "demo.account@mail.example";
	public static final String DEFAULT_PASSWORD = "YOUR_DEFAULT_PASSWORD";
	
	private static final String EMAIL = "email";
	private static final String PASSWORD = "passwd";
	
	/**
	 * These keys are public, unlike the others, so code outside this class can name these entries
	 * directly.
	 */
	public static final String EVENT_NUMBER = "event_num";
	public static final String INVITE_NUMBER = "invite_num";
	
	public static final String ISGUEST = "is_guest";
	public static final String ISPMINSTALLED = "is_galbetia_installed";
	public static final String FRIENDNOTIFY = "friend_notify";
	
	public static void SetCookie(Context context, String sessionID, String userID)
	{
		// Both values go through one editor and one commit, so session and user id are written
		// together.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
		    .putString(SESSION, sessionID)
		    .putString(USER_ID, userID)
		    .commit();
	}
	
	public static void SetAccount(Context context, String email, String password)
	{
		// The password is stored as given, in the same preferences file as the other entries.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
		     .putString(EMAIL, email)
		     .putString(PASSWORD, password)
		     .commit();
	}
	
	public static void SetEvent(Context context, int eventNum)
	{
		PreferenceManager.getDefaultSharedPreferences(context).edit()
		     .putInt(EVENT_NUMBER, eventNum)
		     .commit();
	}
	
	public static void SetInvite(Context context, int inviteNum)
	{
		PreferenceManager.getDefaultSharedPreferences(context).edit()
		     .putInt(INVITE_NUMBER, inviteNum)
		     .commit();
	}	
	
	/**
	 * Returns 0 until SetEvent has stored a count.
	 */
	public static int GetEventNum(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(EVENT_NUMBER, 0);
	}	
	
	/**
	 * Returns 0 until SetInvite has stored a count.
	 */
	public static int GetInviteNum(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(INVITE_NUMBER, 0);
	}	
	
	/**
	 * Null means no cookie has been saved, the same as for GetSession.
	 */
	public static String GetUserId(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString(USER_ID, null);
	}
	
	public static String GetSession(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString(SESSION, null);
	}

	public static String GetPasswd(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString(PASSWORD, DEFAULT_PASSWORD);
	}
	
	public static String GetEmail(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString(EMAIL, DEFAULT_ACCOUNT);
	}	
	
	public static boolean IsGuest(Context context)
	{
		// A user counts as a guest until SetIsGuest(false) is stored.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ISGUEST, true);
	}	
	
	public static void SetIsGuest(Context context, boolean isGuest)
	{
		PreferenceManager.getDefaultSharedPreferences(context).edit()
		     .putBoolean(ISGUEST, isGuest)
		     .commit();
	}	
	
	public static boolean IsPMInstalled(Context context)
	{
		// False until SetPMInstalled(true) is stored.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ISPMINSTALLED, false);
	}
	public static void SetPMInstalled(Context context, boolean isInstalled)
	{
		PreferenceManager.getDefaultSharedPreferences(context).edit()
		     .putBoolean(ISPMINSTALLED, isInstalled)
		     .commit();
	}
	
	/**
	 * Defaults to true, so notifications are on until SetFriendNotify(false).
	 */
	public static boolean IsFriendNotify(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(FRIENDNOTIFY, true);
	}
	
	public static void SetFriendNotify(Context context, boolean isNotify)
	{
		PreferenceManager.getDefaultSharedPreferences(context).edit()
		     .putBoolean(FRIENDNOTIFY, isNotify)
		     .commit();
	}
}
