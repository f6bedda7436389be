/*
 * Wraps a web server's user, friend, paste, follow, canvas, search, location, collect and
 * notification endpoints in static calls built on the Apache HTTP client. Each public call packs
 * its arguments into form fields named by the VAR_ constants and usually hands them to StartPost,
 * which runs Post or PostMulti on a new thread, parses the body as a JSON object and reports
 * through OnResponseListener or OnFailedListener. Every URL is host + controller + method, with
 * host either API_PM or API_GRAPH. Session cookies live in the shared static mCookies: LoadCookie
 * seeds it from AppConfig on first use, LoginPost replaces it and saves the session, and each
 * successful Post or PostMulti overwrites it with the client's cookie store.
 */
package com.galbetia.network;

import android.content.Context;
import android.util.Log;

import com.melvivik.AppConfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PMManager {
	// For debug
	static final String TAG = "PMManager";
	
	/**
	 * Appended straight after VALUE_ANDROID to form the device field that StartPost and
	 * GetLoginParams send; being a mutable static, a change applies to every request made after
	 * it.
	 */
	public static String VALUE_DEVICE_DETAIL = "";
	
	// API
	public final static String WEBURL = System.getProperty("pm.server", "http://www.pinwall.example");
	/**
	 * A call to user/login_chk on this host posts to WEBURL + "/server/index.php/user/login_chk",
	 * since the method name is appended to the controller with no separator of its own.
	 */
	public static final String API_PM = WEBURL + "/server/index.php/";
	/**
	 * Used by the canvas, search, profile and paste-detail calls, which pass an empty method, so
	 * GetCanvas posts to WEBURL + "/api/index.php/canvas/".
	 */
	public static final String API_GRAPH = WEBURL + "/api/index.php/";
	
	// User Controller
	public final static String CONTROLLER_USER 	= "user/";
	public final static String METHOD_REGISTER 	= "register";
	/**
	 * Only LoginPost targets this method, and its response is where the session cookies are
	 * captured and saved.
	 */
	public final static String METHOD_LOGIN_CHECK	= "login_chk";
	public final static String METHOD_IS_LOGIN 	= "is_login";
	public final static String METHOD_LOGOUT		= "logout";
	public final static String METHOD_EDIT_PW		= "edit_pw";
	
	// Friend Controller
	public final static String CONTROLLER_FRIEND	= "friend/";
	/**
	 * Also paired with CONTROLLER_PASTE by DeletePaste, giving paste/delete.
	 */
	public final static String METHOD_DELETE		= "delete";
	public final static String METHOD_REFUSE		= "refuse";
	public final static String METHOD_ADD			= "add";
	/**
	 * Paired with CONTROLLER_VERSION by CheckVersion, giving version/check.
	 */
	public final static String METHOD_CHECK		= "check";
	
	public final static String CONTROLLER_FRIEND_WALL 	= "friends/";
	public final static String METHOD_PASTE_LIST		= "paste_list";
	/**
	 * Sent under CONTROLLER_FRIEND by GetFriendList, so the URL ends in friend/friend_list.
	 */
	public final static String METHOD_FRIEND_LIST 	= "friend_list";
	public final static String METHOD_INVITELIST 		= "invite_list";
	/**
	 * Used by both IsFriend and CheckIsFriend, which send the same request and differ only in
	 * their failure label.
	 */
	public final static String METHOD_IS_FRIEND		= "is_friend";
	
	// Paste Controller
	public final static String CONTROLLER_PASTE			= "paste/";
	public final static String METHOD_AWESOME				= "awesome";
	public final static String METHOD_SEND					= "send";
	public final static String METHOD_REPLY_SEND			= "reply_send";
	public final static String METHOD_DELETE_REPLY		= "reply_delete";
	public final static String METHOD_GET					= "get";
	public final static String METHOD_DETAIL				= "detail";
	/**
	 * ReAwesome, IsAwesome and Awesome all send the same pointID and pointType pair; only the
	 * method name picks the action.
	 */
	public final static String METHOD_RE_AWESOME			= "re_awesome";
	public final static String METHOD_IS_AWESOME 			= "is_awesome";
	public final static String METHOD_REPLY_LIST			= "reply_list";
	
	// Follow Controller
	public final static String CONTROLLER_FOLLOW		= "follow/";
	public final static String METHOD_ADD_FOLLOW		= "add_follow";
	public final static String METHOD_FOLLOWER_LIST	= "follower_list";
	public final static String METHOD_UN_FOLLOW		= "unfollow";
	public final static String METHOD_ISFOLLOW			= "is_follow";
	
	// Canvas Controller
	public final static String CONTROLLER_CANVAS 		= "canvas/";
	/**
	 * Sent only by the GetCanvas overload with eight parameters, always with the value
	 * VALUE_FILTER_PHOTO.
	 */
	public final static String VAR_FILTER					= "filter";
	public final static String VALUE_FILTER_PHOTO		= "photo";
	
	// Awesome Controller
	public final static String CONTROLLER_AWESOME		= "awesome/";
	public final static String METHOD_AWESOME_LIST		= "awesome_list";
	public final static String METHOD_AWESOME_SHORT_LIST = "awesome_short_list";
	
	// Icon Controller
	public final static String CONTROLLER_ICON			= "icon/";
	
	// Location Controller
	public final static String CONTROLLER_LOCATION		= "location/";
	public final static String METHOD_ADD_LOCATION		= "add_location";
	public final static String METHOD_ADD_POINT			= "add_point";
	
	public final static String	CONTROLLER_COLLECT		= "collect/";
	/**
	 * Same text as METHOD_ADD, but under CONTROLLER_COLLECT the URL ends in collect/add rather
	 * than friend/add.
	 */
	public final static String METHOD_ADD_COLLECTION	= "add";
	
	// Notification Controller
	public final static String CONTROLLER_NOTIFICATION		= "notification/";
	public final static String METHOD_NOTIFICATION_LIST	= "notification_list";
	/**
	 * SetEventRead posts its joined id list to notification/read.
	 */
	public final static String METHOD_NOTIFICATION_READ	= "read";
	
	// Search, Profile and Version Controllers
	public final static String CONTROLLER_SEARCH			= "search/";
	public final static String CONTROLLER_PROFILE			= "profile/";
	public final static String CONTROLLER_VERSION			= "version/";
		
	// For result
	public static final String VAR_RESULT					= "result";
	
	// For User Entity

	public static final String VAR_NICKNAME				= "nickName";
	public static final String VAR_REAL_NAME				= "realName";
	public static final String VAR_SOURCE					= "source";
	public static final String VAR_URL						= "url";
	public static final String VAR_GEOMETRIC				= "geometric";
	public static final String VAR_LATITUDE				= "latitude";
	public static final String VAR_LONGITUDE				= "longitude";
	public static final String VAR_UPDATE_TIME			= "updated_time";
	public static final String VAR_TEXT						= "text";
	public static final String VAR_SPAN						= "span";
	public static final String VAR_TERM						= "term";
	
	/**
	 * GetAwesomeList sends the owner id under this key, and Paste adds it only when a target user
	 * is given.
	 */
	public static final String VAR_USERID					= "userID";
	public static final String VAR_NEWPASSWORD			= "newPassword";
	public static final String VAR_NAME						= "name";
	public static final String VAR_PASSWORD				= "password";
	public static final String VAR_ID						= "id";
	
	public static final String VAR_ISAWESOME				= "isAwesome";
	public static final String VAR_AWESOME				= "awesome";
	public static final String VAR_FROM					= "from";
	public static final String VAR_REPLY_ID				= "replyID";
	public static final String VAR_COMMENT				= "comment";
	public static final String VAR_CREATED_TIME			= "created_time";	
	public static final String VAR_IMAGES					= "images";
	public static final String VAR_TYPE						= "type";
	public static final String VAR_DESCRIPTION			= "description";
	public static final String VAR_URL_ID					= "urlID";
	public static final String VAR_INVITE_LIST			= "inviteFriendList";	
	/**
	 * Same field name as VAR_URL, so both constants address one key.
	 */
	public static final String VAR_CONTENT_URL			= "url";
	public static final String VAR_LOCATION				= "location";
	public static final String VAR_LOCATION_ID			= "locationID";
	public static final String VAR_NUM						= "num";
	public static final String VAR_CONTAINER				= "container";
	public static final String VAR_PICTURE				= "picture";
	
	// Date (For notification)
	public static final String VAR_TIME					= "time";
	public static final String VAR_LOCATION_TYPE		= "locationType";
	public static final String VAR_DATA					= "data";
	public static final String VAR_URLIDLIST			= "urlIDList";	
	/**
	 * pointID and pointType name the target of the awesome, follow and collect calls; the type
	 * says which kind of id pointID holds, e.g. VALUE_COLLECT_TYPE_PASTE in CollectPaste.
	 */
	public static final String VAR_POINT_ID									= "pointID";
	public static final String VAR_POINT_TYPE									= "pointType";
	/**
	 * Same key as VAR_AWESOME.
	 */
	public static final String VAR_AWESOME_NUMBER							= "awesome";
	public static final String VAR_PASTE_NUMBER							= "pasteNum";
	public static final String VAR_REPLY_NUMBER								= "replyNum";		
	public static final String VAR_AWESOME_AWESOME_NUMBER			= "awesomeNum";	
	/**
	 * offset and limit page the canvas and search results; offset 20 with limit 10 is sent as
	 * offset=20 and limit=10, both as decimal strings.
	 */
	public static final String VAR_LIMIT										= "limit";
	public static final String VAR_OFFSET										= "offset";
	
	// For awesome
	public static final String VAR_TARGETID				= "targetID";
	public static final String VAR_AWESOME_LIST			= "awesomeList";
	
	
	// For Galbetia
	public static final String VAR_OBJECT 					= "object";
	public static final String VAR_VERSION					= "version";
	/**
	 * StartPost appends this field to every list it is given, so callers of StartPost must not add
	 * it themselves; CheckVersion goes around StartPost to send its own value.
	 */
	public static final String VAR_DEVICE					= "device";
	public static final String VAR_MESSAGE					= "message";
	public static final String VAR_USER_PW					= "userPW";
	public static final String VAR_USER_EMAIL				= "userEmail";
	/**
	 * GetLoginParams sends it as 1 or 0, not as true or false.
	 */
	public static final String VAR_USER_REMEMBER		= "remember";
	public static final String VAR_SEX						= "sex";
	public static final String VAR_WAY						= "way";
	public static final String VAR_REASON					= "reason";
	public static final String VAR_TARGET					= "target";
	
	/**
	 * GetLobby's paging position, sent together with VAR_WAY.
	 */
	public static final String VAR_START					= "start";
	
	public static final String VAR_FOLLOWER_LIST			= "followerList";
	public static final String VAR_FRIEND_LIST					= "friendList";
	public static final String VAR_USER_URL					= "userUrl";
	
	public static final String VAR_USER_LIST				= "userList";
	public static final String VAR_NOTIFICATION_LIST		= "notificationList";
	public static final String VAR_NOTIFICATION_TYPE		= "notificationType";
	public static final String VAR_OTHER_USER_NUM			= "otherUserNum";
	
	public static final String VAR_SERIES					= "series";

	public static final String VAR_CANVAS_DATA				= "canvasData";
	public static final String VAR_BOARDDATA				= "boardData";
	
	public static final String VAR_PASTE_ID					= "pasteID";
	
	public static final String VAR_DETAIL					= "detail";
	public static final String VAR_REPLY_LIST				= "replyList";
	/**
	 * Same key as VAR_TYPE, which is what GetCanvas, Paste and the location calls send their type
	 * under.
	 */
	public static final String VAR_CONTENT_TYPE				= "type";
	/**
	 * CreateNewLandMark and Paste send their descriptions under this short key, not under
	 * VAR_DESCRIPTION.
	 */
	public static final String VAR_CONTENT_DESC				= "desc";
	
	public static final String VAR_ISSHARED					= "isShared";
	
	public static final String VAR_READ						= "read";
	
	// For Value Entity
	public static final String VALUE_TYPE_USER				= "user";
	/**
	 * Start of the device field value; VALUE_DEVICE_DETAIL is appended right after it.
	 */
	public static final String VALUE_ANDROID					= "android";

	// Collect controller
	public static final String VALUE_COLLECT_TYPE_PASTE		= "1";
	public static final String VALUE_COLLECT_TYPE_POINT		= "2"; 
	
	// For Value Location Type
	public static final int VALUE_POINT_TYPE_PASTE			= 0;
	public static final int VALUE_POINT_TYPE_LOCATION		= 2;
		
	// For value location friend or user id
	public static final String VALUE_TYPE_FRIEND				= "friend";
	/**
	 * GetCanvas sends only the type for world and friend; any other type, such as
	 * VALUE_TYPE_LOCATION, also sends an id.
	 */
	public static final String VALUE_TYPE_WORLD				= "world";
	public static final String VALUE_TYPE_LOCATION 			= "location";
	
	// For value paste
	public static final int VALUE_TYPE_MSG					= 0;
	public static final int VALUE_TYPE_IMG					= 1;
	public static final int VALUE_TYPE_RESPONSE				= 2;
	public static final int VALUE_TYPE_AWESOME				= 3;
	/**
	 * Has the same value as VALUE_TYPE_IMG, so the two cannot be told apart by number alone.
	 */
	public static final int VALUE_TYPE_PASTE_ON_CANVAS	= 1;
	
	// For value Time
	public static final int VALUE_PUBLIC_IMPORTANCE		= 0;
	public static final int VALUE_PUBLIC_TIME				= 1;
	public static final int VALUE_PRIVATE_IMPORTANCE		= 3;
	public static final int VALUE_PRIVATE_TIME			= 4;
	
	// For value sex
	public static final int VALUE_SEX_UNKNOWN				= 0;
	public static final int VALUE_SEX_MALE					= 1;
	public static final int VALUE_SEX_FEMALE				= 2;
	
	// For value user id
	public static final String VALUE_NON_USERID				= "0";
	
	// For value is friend
	public static final int VALUE_NOT_FRIEND				= 0;
	public static final int VALUE_FRIEND					= 1;
	public static final int VALUE_INVITED					= 2;
	
	/**
	 * Register always sends this as the term field.
	 */
	public static final int VALUE_TERM						= 1;
	

	
	// Cookie
	static List<Cookie> mCookies = null;
	
	/**
	 * Called from the worker thread that ran the request, not from the Android main thread, so UI
	 * work done in Response has to be posted back to the main thread.
	 */
	public static interface OnResponseListener{
		public void Response(PMObject response);
	};
	
	/**
	 * Also called on the worker thread; the text is either "Post failed: " plus the caller's
	 * label, or the JSONException message when the body is not a JSON object.
	 */
	public static interface OnFailedListener{
		public void Failed(String error);
	};
	
	/**
	 * Builds the cookie list only while mCookies is null, from the session and user id stored by
	 * AppConfig; once a request or login has set mCookies, later calls keep that list untouched.
	 */
	static void LoadCookie(Context context)
	{
		if( mCookies == null )
		{
			mCookies = new ArrayList<Cookie>();
			// These names match the ones LoginPost reads when it saves the session, so a later
			// start of the app restores the same pair from AppConfig.
			BasicClientCookie session = new BasicClientCookie("ci_session", AppConfig.GetSession(context));
			BasicClientCookie user = new BasicClientCookie("userID", AppConfig.GetUserId(context));
			for(BasicClientCookie c : new BasicClientCookie[]{ session, user })
			{
				// Domain is the host of API_PM and path is the root, so the cookies also reach
				// API_GRAPH, as both are built from WEBURL.
				c.setDomain(android.net.Uri.parse(API_PM).getHost());
				c.setPath("/");
				mCookies.add(c);
			}
		}
	}
	
	/**
	 * Sends params as a multipart form and returns the body only on HTTP 200; any other status, or
	 * any exception, gives null. Each call uses a new DefaultHttpClient, so cookies carry over
	 * between requests only through mCookies.
	 */
	static String PostMulti(String host, Context context, String controller, String method, List<NameValuePair> params)
	{
		HttpPost httpRequest=new HttpPost(host+controller+method); 
		try 
		{
			DefaultHttpClient client = new DefaultHttpClient();
			// Makes sure mCookies is non-null before it is copied into this request's client; when
			// a list is already set, nothing is reloaded from AppConfig.
			LoadCookie( context );
			for(Cookie c:mCookies)
			{
				client.getCookieStore().addCookie( c );
			}
		
			
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			
			// Parts are added in list order, so they appear in the body in the order callers added
			// the fields.
			for(int i=0;i<params.size();i++){
				// The match ignores case, so a field named OBJECT is also cast to PhotoValuePair;
				// if such a parameter is a plain pair, the cast throws ClassCastException, the
				// general catch logs it and the call returns null.
				if( params.get(i).getName().equalsIgnoreCase(VAR_OBJECT))
				{

					PhotoValuePair data = (PhotoValuePair)params.get(i);
					String fname = data.getValue();
					String mimeType = data.getMimeType();
					
					final File file = new File(fname);
				
					// The part carries the file's last path segment as its name and the caller's
					// mime type; the file is opened when the request is sent, so a missing file
					// ends as an IOException and a null result.
					FileBody body = new FileBody(file,file.getName(),mimeType, "UTF-8");
					 entity.addPart(VAR_OBJECT, body);
				}else{
					// Text fields are encoded as UTF-8 so non-ASCII descriptions and comments keep
					// their characters.
					entity.addPart(params.get(i).getName(), new StringBody(params.get(i).getValue(), Charset.forName("UTF-8")));
				}
			}
			
			httpRequest.setEntity(entity);

			HttpResponse httpResponse=client.execute(httpRequest);
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				// Replaces the shared list with the client's store after the response, which holds
				// the cookies that were sent plus any the server set, so the next request from any
				// thread starts from it.
				mCookies = client.getCookieStore().getCookies();
			    for (Cookie c: mCookies) {
					Log.i("Cookies", c.getName());
				}

			    // The body is decoded with the charset the response names, falling back to
			    // ISO-8859-1 when it names none.
			    return EntityUtils.toString(httpResponse.getEntity());
			   
			}
		}catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		
		// Reached on a non-200 status or after any caught exception; StartPost turns this null
		// into a Failed call.
		return null;
	}

	/**
	 * Same flow as PostMulti, but the params are sent URL-encoded in UTF-8; a PhotoValuePair
	 * passed here would go out as an ordinary object field holding its path.
	 */
	static String Post(String host, Context context, String controller, String method, List<NameValuePair> params)
	{
		HttpPost httpRequest=new HttpPost(host+controller+method); 

		httpRequest.addHeader("Content-Type","application/x-www-form-urlencoded");
		httpRequest.setHeader("Method","Post");  

		try 
		{
			DefaultHttpClient client = new DefaultHttpClient();
			// Same cookie seeding as in PostMulti, so a request made before any login still
			// carries the session saved in AppConfig.
			LoadCookie(context);
			for(Cookie c:mCookies)
			{
				client.getCookieStore().addCookie( c );
			}
			
		    
			
			// Fields are joined in list order, e.g. userID 7 and way 1 become userID=7&way=1 with
			// reserved characters percent-encoded.
			httpRequest.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
			HttpResponse httpResponse=client.execute(httpRequest);	
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				mCookies = client.getCookieStore().getCookies();
			    for (Cookie c: mCookies) {
					Log.i("Cookies", c.getName());
				}

			    return EntityUtils.toString(httpResponse.getEntity());
			    
			}
		} catch (ClientProtocolException e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
		} 
		catch (Exception e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Convenience form for a URL-encoded post; Paste is the one caller here that asks for
	 * multipart through the other overload.
	 */
	static void StartPost(final String host, final Context context, final OnResponseListener listener, final OnFailedListener failedListener, final String controller, final String method,
			final List<NameValuePair> params, final String where ){
		StartPost(host, context, listener, failedListener, controller, method, params, where, false);
	}
	
	static void StartPost(final String host, final Context context, final OnResponseListener listener, final OnFailedListener failedListener, final String controller, final String method,
			final List<NameValuePair> params, final String where, final boolean isMulti ){
		// Changes the caller's list by adding the device field on the calling thread before the
		// worker starts, so reusing one list for a second call would send the field twice.
		params.add(new BasicNameValuePair(VAR_DEVICE, VALUE_ANDROID+VALUE_DEVICE_DETAIL));

		// A new thread per request, so calls may finish in any order and this method returns
		// before anything is sent.
		new Thread(new Runnable(){
			public void run(){
				
				String result = null;
				if( isMulti){
					result = PMManager.PostMulti(host, context, controller, method, params);
				}else{
					result = PMManager.Post(host, context, controller, method, params);
				}
				
				if( result == null )
				{
					// where is the caller's label, e.g. "Post failed: GetCanvas"; Post returns
					// null both for a non-200 status and for network errors, so the label is all
					// the listener learns.
					failedListener.Failed("Post failed: "+where);
					return;
				}
				else{
				
					JSONObject entity;
					try {
						// The body has to be a JSON object; an array or plain text throws
						// JSONException and goes to Failed with its message. A JSONException
						// thrown inside listener.Response is caught here too and also reported to
						// Failed.
						entity = new JSONObject(result);
						listener.Response(new PMObject(entity));
					} catch (JSONException e) {
						e.printStackTrace();
						failedListener.Failed(e.getMessage());
					}
					
					return;
				}
					
			}
		}).start();
	}
	
	// Check version
	public static void CheckVersion(final Context context, final OnResponseListener listener, final OnFailedListener failedListener, final int version, final String device)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(VAR_VERSION, String.valueOf(version)));
		params.add(new BasicNameValuePair(VAR_DEVICE, device));
		// Goes through CheckVersionPost rather than StartPost, so no second device field is added
		// and the device sent is exactly the caller's argument.
		CheckVersionPost(API_PM, context, listener, failedListener, CONTROLLER_VERSION, METHOD_CHECK, params, "CheckVersion");
	}
	
	/**
	 * Same threading and callback flow as StartPost, but it adds no device field and always posts
	 * URL-encoded.
	 */
	static void CheckVersionPost(final String host, final Context context, final OnResponseListener listener, final OnFailedListener failedListener, final String controller, final String method,
			final List<NameValuePair> params, final String where ){
		new Thread(new Runnable(){
			public void run(){
				
				String result = PMManager.Post(host, context, controller, method, params);	
				
				if( result == null )
				{
					failedListener.Failed("Post failed: "+where);
					return;
				}
				else{
				
					JSONObject entity;
					try {
						entity = new JSONObject(result);
						listener.Response(new PMObject(entity));
					} catch (JSONException e) {
						e.printStackTrace();
						failedListener.Failed(e.getMessage());
					}
					
					return;
				}
					
			}
		}).start();
	}
	
	/**
	 * Name/value pair that marks a file for PostMulti: the name is always VAR_OBJECT, the value is
	 * the file path, and the mime type rides along beside it. The setters return this so a pair
	 * can be built in one expression, as Paste does.
	 */
	public static class PhotoValuePair implements NameValuePair{

		String mPath;
		String mMimeType;
		public PhotoValuePair setPath(String path){
			mPath = path;
			return this;
		}
		
		public PhotoValuePair setMimeType(String type){
			mMimeType = type;
			return this;
		}
		
		/**
		 * This fixed name is what lets PostMulti pick the pair out of the list and cast it back.
		 */
		public String getName() {			
			return VAR_OBJECT;
		}

		public String getValue() {
			return mPath;
		}

		public String getMimeType(){
			return mMimeType;
		}
	}
	
	/**
	 * Posts an empty list straight through Post, so no device field is added; the answer depends
	 * on the cookies LoadCookie restores from AppConfig or that an earlier call left in mCookies.
	 */
	public static void IsLogin(final Context context, final OnResponseListener listener, final OnFailedListener failedListener)
	{
		new Thread(new Runnable(){
			public void run(){
				
				String result = PMManager.Post(API_PM, context, CONTROLLER_USER, METHOD_IS_LOGIN, new ArrayList<NameValuePair>());
				if( result == null )
				{
					failedListener.Failed("Post failed:Check isLogin");
					return;
				}
				
				JSONObject entity;
				try {
					entity = new JSONObject(result);
					listener.Response(new PMObject(entity));
				} catch (JSONException e) {
					e.printStackTrace();
					failedListener.Failed(e.getMessage());
				}
				
			}
		}).start();
		
	}
	
	public static void Logout(final Context context, final OnResponseListener listener, final OnFailedListener failedListener){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The request carries only the device field that StartPost adds, plus the current cookies.
		StartPost(API_PM, context, listener, failedListener, CONTROLLER_USER, METHOD_LOGOUT, params, "Logout");
	}
	
	public static void EditPassword(final Context context, final String oldPw, final String newPw, final OnResponseListener listener, final OnFailedListener failedListener){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The old password goes under VAR_PASSWORD, the same key Register uses for a new account's
		// password.
		params.add(new BasicNameValuePair(VAR_PASSWORD, oldPw));
		params.add(new BasicNameValuePair(VAR_NEWPASSWORD, newPw));
		StartPost(API_PM, context, listener, failedListener, CONTROLLER_USER, METHOD_EDIT_PW, params, "Edit Password");
	}
	
	/**
	 * Runs LoginPost on its own thread instead of using StartPost, because login posts without the
	 * stored cookies and has to save the new session.
	 */
	public static void Login(final Context context, final String userEmail, final String userPW, final boolean isRemember, final OnResponseListener listener, final OnFailedListener failedListener)
	{
		new Thread(new Runnable(){
			public void run(){
				// The params already hold the device field from GetLoginParams, since StartPost is
				// not involved here.
				String result = LoginPost(context, GetLoginParams(userEmail, userPW, isRemember));
				if( result == null )
				{
					failedListener.Failed("Post failed: Login");
					return;
				}
				
				JSONObject entity;
				try {
					entity = new JSONObject(result);
					listener.Response(new PMObject(entity));
				} catch (JSONException e) {
					e.printStackTrace();
					failedListener.Failed(e.getMessage());
				}
					
			}
		}).start();
	}
	
	static List<NameValuePair> GetLoginParams(String userEmail, String userPW, boolean isRemember){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(VAR_DEVICE, VALUE_ANDROID+VALUE_DEVICE_DETAIL));
		params.add(new BasicNameValuePair(VAR_USER_EMAIL, userEmail));
		params.add(new BasicNameValuePair(VAR_USER_PW, userPW));

		if( isRemember )
			params.add(new BasicNameValuePair(VAR_USER_REMEMBER, "1"));
		else
			params.add(new BasicNameValuePair(VAR_USER_REMEMBER, "0"));
		
		return params;
	}
	
	/**
	 * Posts to user/login_chk with a fresh client that is not given mCookies, so the server sees
	 * no earlier session. On HTTP 200 it needs at least one cookie, takes ci_session and userID
	 * from the store, saves them through AppConfig.SetCookie and returns the body; any other
	 * outcome returns null.
	 */
	static String LoginPost(Context context, List<NameValuePair> params)
	{
		HttpPost httpRequest=new HttpPost(API_PM+CONTROLLER_USER+METHOD_LOGIN_CHECK); 

		httpRequest.addHeader("Content-Type","application/x-www-form-urlencoded");
		httpRequest.setHeader("Method","Post");  

		try 
		{
			DefaultHttpClient client = new DefaultHttpClient();
		    
			httpRequest.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
			HttpResponse httpResponse=client.execute(httpRequest);	
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				// Replaces the shared list, so later requests send the new session instead of
				// whatever LoadCookie had loaded.
				mCookies = client.getCookieStore().getCookies();
				
				if(mCookies.size() == 0)
				{
					// Thrown inside the try so the general catch turns a response without cookies
					// into a null result and, through Login, a Failed call.
					throw new Exception("Cannot get cookies");
				}

				String session = null;
				String userId = null;
				
			    // If one of the two names is missing, its value stays null and is handed to
			    // SetCookie as null; if a name appears twice, the last one wins.
			    for (Cookie c: mCookies) {
					Log.i("Cookies", c.getName());
					if( c.getName().equals("ci_session"))
					{
						session = c.getValue();
					}
					else if( c.getName().equals("userID")){
						userId = c.getValue();
					}
				}
			    
			    // Saved before the body is read, so the session is kept even if reading or parsing
			    // the body fails afterwards.
			    AppConfig.SetCookie(context, session, userId);

			    return EntityUtils.toString(httpResponse.getEntity());
			}
		}catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public static void Register(final Context context, final OnResponseListener listener, final OnFailedListener failedListener, final String userEmail, final String userPW, final String realName, final String nickName, final int sex){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(	VAR_USER_EMAIL, userEmail));
		params.add(new BasicNameValuePair(VAR_PASSWORD, userPW));
		// sex is sent as its decimal string, e.g. VALUE_SEX_FEMALE as 2.
		params.add(new BasicNameValuePair(VAR_SEX, String.valueOf(sex)));
		params.add(new BasicNameValuePair(VAR_REAL_NAME, realName));
		params.add(new BasicNameValuePair(VAR_NICKNAME, nickName));
		params.add(new BasicNameValuePair(VAR_TERM, String.valueOf(VALUE_TERM)));
	
		StartPost(API_PM, context, listener, failedListener, CONTROLLER_USER, METHOD_REGISTER, params, "Register");
		
	}
	
	// Awesome Controller
	public static void GetAwesomeList(final Context context, final OnResponseListener listener, final OnFailedListener failedListener, final String targetOwnerID, final String pasteID, final int pasteType)
	{
		// The paste id goes under pointID and its type under pointType, with the owner id under
		// userID; GetAwesomeShortList sends the same three fields to awesome_short_list.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(VAR_USERID, targetOwnerID));
		params.add(new BasicNameValuePair(VAR_POINT_ID, pasteID));
		params.add(new BasicNameValuePair(VAR_POINT_TYPE, String.valueOf( pasteType )));
		StartPost(API_PM, context, listener, failedListener, CONTROLLER_AWESOME, METHOD_AWESOME_LIST, params, "GetAwesomeList");
	}
	
	public static void GetAwesomeShortList(final Context context, final OnResponseListener listener, final OnFailedListener failedListener, final String targetOwnerID, final String pasteID, final int pasteType)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(VAR_USERID, targetOwnerID));
		params.add(new BasicNameValuePair(VAR_POINT_ID, pasteID));
		params.add(new BasicNameValuePair(VAR_POINT_TYPE, String.valueOf( pasteType )));
		StartPost(API_PM, context, listener, failedListener, CONTROLLER_AWESOME, METHOD_AWESOME_SHORT_LIST, params, "GetAwesomeShortList");
	}
	
	public static void ReAwesome(final Context context, final OnResponseListener listener, final OnFailedListener failedListener, final String id, final int type)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(VAR_POINT_ID, id));
		params.add(new BasicNameValuePair(VAR_POINT_TYPE, String.valueOf(type)));
		
		// Posts to paste/re_awesome; Awesome and IsAwesome build the identical field list for
		// their own methods.
		StartPost(API_PM, context, listener, failedListener, CONTROLLER_PASTE, METHOD_RE_AWESOME, params, "ReAwesome");
	}
	
	public static void IsAwesome(final Context context, final OnResponseListener listener, final OnFailedListener failedListener, final String id, final int type)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(VAR_POINT_ID, id));
		params.add(new BasicNameValuePair(VAR_POINT_TYPE, String.valueOf(type)));
		
		StartPost(API_PM, context, listener, failedListener, CONTROLLER_PASTE, METHOD_IS_AWESOME, params, "IsAwesome");
	}
	
	public static void Awesome(final Context context, final OnResponseListener listener, final OnFailedListener failedListener, final String id, final int type)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(VAR_POINT_ID, id));
		params.add(new BasicNameValuePair(VAR_POINT_TYPE, String.valueOf(type)));
		
		StartPost(API_PM, context, listener, failedListener, CONTROLLER_PASTE, METHOD_AWESOME, params, "Awesome");
	}
	
	/**
	 * Loads one page of a feed from the graph API. For world or friend only the type is sent; any
	 * other type adds the id, e.g. type location with id 42 gives type=location&id=42 before
	 * offset and limit. type has to be non-null, since equals is called on it.
	 */
	public static void GetCanvas(final Context context, final OnResponseListener listener, final OnFailedListener failedListener, final String type, final String id, final int offset, final int limit)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if( type.equals(VALUE_TYPE_WORLD) || type.equals(VALUE_TYPE_FRIEND)  )
		{
			params.add(new BasicNameValuePair(VAR_TYPE, type));
		}
		else{
			params.add(new BasicNameValuePair(VAR_TYPE, type));
			params.add(new BasicNameValuePair(VAR_ID, id));
		}
		params.add(new BasicNameValuePair(VAR_OFFSET, String.valueOf(offset)));
		params.add(new BasicNameValuePair(VAR_LIMIT, String.valueOf(limit)));
		// The empty method makes the URL end at canvas/.
		StartPost(API_GRAPH, context, listener, failedListener, CONTROLLER_CANVAS, "", params, "GetCanvas");
	}
	
	/**
	 * Same fields and branch as the overload above, followed by filter=photo.
	 */
	public static void GetCanvas(final Context context, final OnResponseListener listener, final OnFailedListener failedListener, final String type, final String id, final int offset, final int limit, String filter)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if( type.equals(VALUE_TYPE_WORLD) || type.equals(VALUE_TYPE_FRIEND)  )
		{
			params.add(new BasicNameValuePair(VAR_TYPE, type));
		}
		else{
			params.add(new BasicNameValuePair(VAR_TYPE, type));
			params.add(new BasicNameValuePair(VAR_ID, id));
		}
		params.add(new BasicNameValuePair(VAR_OFFSET, String.valueOf(offset)));
		params.add(new BasicNameValuePair(VAR_LIMIT, String.valueOf(limit)));
		params.add(new BasicNameValuePair(VAR_FILTER, VALUE_FILTER_PHOTO));
		StartPost(API_GRAPH, context, listener, failedListener, CONTROLLER_CANVAS, "", params, "GetCanvas");
	}
	/**
	 * Searches by text on the search controller; String.valueOf turns a null term into the text
	 * null instead of a null field value.
	 */
	public static void GetCanvasByLocationTerm(final Context context, final OnResponseListener listener, final OnFailedListener failedListener, final String type, final String term)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair(VAR_TERM, String.valueOf(term)));
		params.add(new BasicNameValuePair(VAR_TYPE, type));
		StartPost(API_GRAPH, context, listener, failedListener, CONTROLLER_SEARCH, "", params, "GetCanvasByLocationTerm");
	}
	
	/**
	 * Searches around a point, e.g. latitude 25.03, longitude 121.56 and span 0.05 go out as
	 * latitude=25.03&longitude=121.56&span=0.05, the span in Float's own text form.
	 */
	public static void GetCanvas(final Context context, final OnResponseListener listener, final OnFailedListener failedListener, final String type, final double latitude, final double longitude, final float span)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair(VAR_LATITUDE, String.valueOf(latitude)));
		params.add(new BasicNameValuePair(VAR_LONGITUDE, String.valueOf(longitude)));
		params.add(new BasicNameValuePair(VAR_SPAN, String.valueOf(span)));
		params.add(new BasicNameValuePair(VAR_TYPE, type));
		StartPost(API_GRAPH, context, listener, failedListener, CONTROLLER_SEARCH, "", params, "GetCanvasByLocation");
	}
	
	/**
	 * Paged form of the text search, adding offset and limit before the type.
	 */
	public static void GetCanvasByLocationTerm(final Context context, final OnResponseListener listener, final OnFailedListener failedListener, final String type, final String term, final int offset, final int limit)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair(VAR_TERM, String.valueOf(term)));
		params.add(new BasicNameValuePair(VAR_OFFSET, String.valueOf(offset)));
		params.add(new BasicNameValuePair(VAR_LIMIT, String.valueOf(limit)));
		params.add(new BasicNameValuePair(VAR_TYPE, type));
		StartPost(API_GRAPH, context, listener, failedListener, CONTROLLER_SEARCH, "", params, "GetCanvasByLocationTerm");
	}
	
	/**
	 * Paged form of the point search; it shares its failure label with the unpaged one.
	 */
	public static void GetCanvas(final Context context, final OnResponseListener listener, final OnFailedListener failedListener, final String type, final double latitude, final double longitude, final float span, final int offset, final int limit)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair(VAR_LATITUDE, String.valueOf(latitude)));
		params.add(new BasicNameValuePair(VAR_LONGITUDE, String.valueOf(longitude)));
		params.add(new BasicNameValuePair(VAR_SPAN, String.valueOf(span)));
		params.add(new BasicNameValuePair(VAR_OFFSET, String.valueOf(offset)));
		params.add(new BasicNameValuePair(VAR_LIMIT, String.valueOf(limit)));
		params.add(new BasicNameValuePair(VAR_TYPE, type));
		StartPost(API_GRAPH, context, listener, failedListener, CONTROLLER_SEARCH, "", params, "GetCanvasByLocation");
	}
	
	
	// MARK: Location Controller
	public static void CreateNewLandMark(final Context context, final OnResponseListener listener, final OnFailedListener failedListener, final String name, final String description, final int type, final boolean hasGeo, final double latitude ,final double longitude)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(VAR_NAME, name));
		params.add(new BasicNameValuePair(VAR_CONTENT_DESC, description));
		params.add(new BasicNameValuePair(VAR_TYPE, String.valueOf(type)));
		params.add(new BasicNameValuePair(VAR_LATITUDE, String.valueOf(latitude)));
		params.add(new BasicNameValuePair(VAR_LONGITUDE, String.valueOf(longitude)));
		// hasGeo is sent as 1 or 0, and latitude and longitude are sent whether or not it is set.
		params.add(new BasicNameValuePair(VAR_GEOMETRIC, hasGeo?"1":"0"));
		
		StartPost(API_PM, context, listener, failedListener, CONTROLLER_LOCATION, METHOD_ADD_LOCATION, params, "CreateNewLandMark");
	}
	
	/**
	 * pointType arrives as a string here, unlike GetFollower, which takes an int.
	 */
	public static void AddFollow(final Context context, final OnResponseListener listener, final OnFailedListener failedListener, final String pointId, final String pointType)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(VAR_POINT_ID, pointId));
		params.add(new BasicNameValuePair(VAR_POINT_TYPE, pointType));
		
		StartPost(API_PM, context, listener, failedListener, CONTROLLER_FOLLOW, METHOD_ADD_FOLLOW, params, "AddFollow");
	}
	
	public static void UnFollow(final Context context, final OnResponseListener listener, final OnFailedListener failedListener, final String pointId, final String pointType)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(VAR_POINT_ID, pointId));
		params.add(new BasicNameValuePair(VAR_POINT_TYPE, pointType));
		
		StartPost(API_PM, context, listener, failedListener, CONTROLLER_FOLLOW, METHOD_UN_FOLLOW, params, "UnFollow");
	}
	
	public static void IsFollow(final Context context, final OnResponseListener listener, final OnFailedListener failedListener, final String pointId, final String pointType)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(VAR_POINT_ID, pointId));
		params.add(new BasicNameValuePair(VAR_POINT_TYPE, pointType));
		
		StartPost(API_PM, context, listener, failedListener, CONTROLLER_FOLLOW, METHOD_ISFOLLOW, params, "IsFollow");
	}
	
	/**
	 * Profile lookup on the graph API; GetDetailedPaste uses the same failure label GetDetail, so
	 * the message alone does not tell the two apart.
	 */
	public static void GetDetail(final Context context, final OnResponseListener listener, final OnFailedListener failedListener, final String id, final String type)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(VAR_ID, id));
		params.add(new BasicNameValuePair(VAR_TYPE, type));
		StartPost(API_GRAPH, context, listener, failedListener, CONTROLLER_PROFILE, "", params, "GetDetail");
	}
	
	/**
	 * Reads a paste by id from the graph API; GetDetailedPaste reads one through paste/detail on
	 * the main API, under pasteID instead of id.
	 */
	public static void GetPasteDetail(final Context context, final OnResponseListener listener, final OnFailedListener failedListener, final String id)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair(VAR_ID, id));		
		StartPost(API_GRAPH, context, listener, failedListener, CONTROLLER_PASTE, "", params, "GetPasteDetail");
	}
	
	// Friend
	public static void AddFriend(final Context context, final OnResponseListener listener, final OnFailedListener failedListener, final String userid)
	{
		// AddFriend and RefuseFriend each send only the other user's id; the method name picks the
		// action.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(VAR_USERID, userid));
		StartPost(API_PM, context, listener, failedListener, CONTROLLER_FRIEND, METHOD_ADD, params, "AddFriend");
	}
	
	public static void RefuseFriend(final Context context, final OnResponseListener listener, final OnFailedListener failedListener, final String userid)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(VAR_USERID, userid));
		StartPost(API_PM, context, listener, failedListener, CONTROLLER_FRIEND, METHOD_REFUSE, params, "RefuseFriend");
	}
	
	public static void GetFriendList(final Context context, final OnResponseListener listener, final OnFailedListener failedListener, final String userid)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Asks for the friends of the given user id, which need not be the logged-in user.
		params.add(new BasicNameValuePair(VAR_USERID, userid));
		StartPost(API_PM, context, listener, failedListener, CONTROLLER_FRIEND, METHOD_FRIEND_LIST, params, "GetFriendList");
	}
	
	
	
	public static void GetFollower(final Context context, final OnResponseListener listener, final OnFailedListener failedListener, final int pointType, final String ownerid)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The owner id is sent as pointID, so the follower list is for whatever point the type
		// names.
		params.add(new BasicNameValuePair(VAR_POINT_ID, ownerid));
		params.add(new BasicNameValuePair(VAR_POINT_TYPE, String.valueOf(pointType)));
		StartPost(API_PM, context, listener, failedListener, CONTROLLER_FOLLOW, METHOD_FOLLOWER_LIST, params, "GetFollower");
	}
	
	
	public static void GetNotification(final Context context, final OnResponseListener listener, final OnFailedListener failedListener)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Sends no fields beyond the device one StartPost adds; the cookies tell the server whose
		// notifications to list.
		StartPost(API_PM, context, listener, failedListener, CONTROLLER_NOTIFICATION, METHOD_NOTIFICATION_LIST, params, "GetNotification");
	}
	
	public static void GetInviteList(final Context context, final OnResponseListener listener, final OnFailedListener failedListener)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		StartPost(API_PM, context, listener, failedListener, CONTROLLER_FRIEND, METHOD_INVITELIST, params, "GetInviteList");
	}
	
	/**
	 * Marks notifications read by joining the ids with underscores, e.g. [12, 15, 20] becomes
	 * 12_15_20. An empty list returns at once and neither listener is called, so a caller waiting
	 * for a callback has to handle that case itself.
	 */
	public static void SetEventRead(final Context context, final OnResponseListener listener, final OnFailedListener failedListener, final List<String> urlidList)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		if( urlidList.size() == 0 )
		{
			return;
		}
		
		// A single id is sent as it is, with no underscore.
		String id = urlidList.get(0);
		if( urlidList.size() > 0 )
		{
			for( int i=1; i<urlidList.size(); i++ ){
				id += "_"+urlidList.get(i);
			}
		}
		
		params.add(new BasicNameValuePair(VAR_URLIDLIST, id));
		StartPost(API_PM, context, listener, failedListener, CONTROLLER_NOTIFICATION, METHOD_NOTIFICATION_READ, params, "SetEventRead");
	}
	
	/**
	 * Always files the item as a paste, using VALUE_COLLECT_TYPE_PASTE, in the named container.
	 */
	public static void CollectPaste(final Context context, final OnResponseListener listener, final OnFailedListener failedListener, final String pasteId, final String containerName)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(VAR_POINT_ID, pasteId));
		params.add(new BasicNameValuePair(VAR_POINT_TYPE, VALUE_COLLECT_TYPE_PASTE));
		params.add(new BasicNameValuePair(VAR_CONTAINER, containerName));
		StartPost(API_PM, context, listener, failedListener, CONTROLLER_COLLECT, METHOD_ADD_COLLECTION, params, "CollectPaste");
	}
	
	public static void DeletePaste(final Context context, final OnResponseListener listener, final OnFailedListener failedListener, final String id)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(VAR_PASTE_ID, id));
		// Paste deletion sends pasteID, while DeleteComment sends replyID to paste/reply_delete.
		StartPost(API_PM, context, listener, failedListener, CONTROLLER_PASTE, METHOD_DELETE, params, "DeletePaste");
	}
	
	public static void DeleteComment(final Context context, final OnResponseListener listener, final OnFailedListener failedListener, final String id)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(VAR_REPLY_ID, id));
		StartPost(API_PM, context, listener, failedListener, CONTROLLER_PASTE, METHOD_DELETE_REPLY, params, "DeleteComment");
	}
	
	public static void IsFriend(final Context context, final OnResponseListener listener, final OnFailedListener failedListener, final String id)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(VAR_USERID, id));
		StartPost(API_PM, context, listener, failedListener, CONTROLLER_FRIEND, METHOD_IS_FRIEND, params, "IsFriend");
	}
	
	// Paste
	public static void Paste(final Context context, final OnResponseListener listener, final OnFailedListener failedListener, final String id, final String content, final String filePath, final String mimeType, final String locationID, final String targetUserID)
	{
		// Sends a text or image paste to paste/send, always as multipart even when there is no
		// file, with the target id under targetID.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(VAR_TARGETID, id));
		// A null path makes a text paste of type 0; a path adds a PhotoValuePair so PostMulti
		// uploads the file under object with the given mime type.
		if( filePath == null )
			params.add(new BasicNameValuePair(VAR_TYPE, String.valueOf(VALUE_TYPE_MSG)));
		else{
			params.add(new BasicNameValuePair(VAR_TYPE, String.valueOf(VALUE_TYPE_IMG)));
			params.add(new PhotoValuePair().setPath(filePath).setMimeType(mimeType));
		}
		// A null content goes out as an empty description rather than being left out.
		String cont = "";
		if( content!=null )
			cont = content;
		
		params.add(new BasicNameValuePair(VAR_CONTENT_DESC, cont));
		
		// location and userID are added only when given, so the server sees them absent rather
		// than empty.
		if( locationID != null )
			params.add(new BasicNameValuePair(VAR_LOCATION, locationID));
		
		if( targetUserID != null )
			params.add(new BasicNameValuePair(VAR_USERID, targetUserID));
		
		StartPost(API_PM, context, listener, failedListener, CONTROLLER_PASTE, METHOD_SEND, params, "Paste", true);
	}
	
	public static void CheckIsFriend(final Context context, final OnResponseListener listener, final OnFailedListener failedListener, final String id)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(VAR_USERID, id));
		// Same request as IsFriend; only the failure label differs.
		StartPost(API_PM, context, listener, failedListener, CONTROLLER_FRIEND, METHOD_IS_FRIEND, params, "CheckIsFriend");
	}
	
	public static void GetLobby(final Context context, final OnResponseListener listener, final OnFailedListener failedListener, final String id, final int way, final int start)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(VAR_USERID, id));
		// way and start are sent as decimal strings, e.g. way 1 and start 20 give way=1&start=20
		// after userID.
		params.add(new BasicNameValuePair(VAR_WAY, String.valueOf(way)));
		params.add(new BasicNameValuePair(VAR_START, String.valueOf(start)));
		StartPost(API_PM, context, listener, failedListener, CONTROLLER_PASTE, METHOD_GET, params, "GetLobby");
	}
	
	public static void SendComment(final Context context, final OnResponseListener listener, final OnFailedListener failedListener, final String id, final String comment)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(VAR_PASTE_ID, id));
		// The comment text goes under text and the paste under pasteID.
		params.add(new BasicNameValuePair(VAR_TEXT, comment));
		StartPost(API_PM, context, listener, failedListener, CONTROLLER_PASTE, METHOD_REPLY_SEND, params, "SendComment");
	}
	
	public static void GetCommentList(final Context context, final OnResponseListener listener, final OnFailedListener failedListener, final String id)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(VAR_PASTE_ID, id));		
		// Lists the replies of one paste through paste/reply_list.
		StartPost(API_PM, context, listener, failedListener, CONTROLLER_PASTE, METHOD_REPLY_LIST, params, "GetCommentList");
	}
	
	public static void GetDetailedPaste(final Context context, final OnResponseListener listener, final OnFailedListener failedListener, final String id)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(VAR_PASTE_ID, id));		
		StartPost(API_PM, context, listener, failedListener, CONTROLLER_PASTE, METHOD_DETAIL, params, "GetDetail");
	}
}
