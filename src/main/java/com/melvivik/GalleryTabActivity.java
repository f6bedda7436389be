/*
 * Hosts two gallery tabs, each running its own activity, above a sliding drawer that lists local
 * camera images from MediaStore in a three-column grid with thumbnails loaded in the background.
 * Tapping a grid image offers three actions: upload through the visible tab's IGalleryActivity, a
 * full view, or deletion followed by a fresh query. When the network is up, creation signs the
 * user in through PMManager (guests first pick how to log in), and each start checks the app
 * version, prompting an update when the server answers false. A banner loads on every resume, an
 * interstitial is shown as soon as it arrives, and Refresh() runs every callback stored through
 * Addrefresh.
 */
package com.melvivik;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TabHost;
import android.widget.Toast;

import com.facebook.android.FBUtils;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.ads.InterstitialAd;
import com.galbetia.network.PMManager;
import com.galbetia.network.PMObject;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class GalleryTabActivity extends TabActivity implements AdListener{
	public static final int REFRESH_KEY_PM = 0;
	public static final int REFRESH_KEY_FB = 1;
	/**
	 * Callback type stored by Addrefresh and run, together with the others, by Refresh().
	 */
	public abstract static class Refresh {
		abstract void OnRefresh();
	}
	private final String TAG = GalleryTabActivity.class.getSimpleName();
	AsyncPhotoLoader mLoader;
	TabHost mTabHost;
	Cursor mCursor;
	SlidingDrawer mSliding;
	/**
	 * Holds one Refresh per integer key, such as REFRESH_KEY_PM or REFRESH_KEY_FB.
	 */
	HashMap<Integer, Refresh> Refreshes;
	
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	final int REQUEST_LOGIN_EXISTING = 1;
	final int REQUEST_REGISTER_PM = 2;
	final int REQUEST_AUTHFB = 3;
	
	GridView mLocalFiles;
	LocalGalleryAdapter mLocalGalleryAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.newgallery);
	     
		super.onCreate(savedInstanceState);
		Refreshes = new HashMap<Integer, Refresh>();
		mLoader = new AsyncPhotoLoader(this){

			@Override
			public Drawable loadPhoto(String ID) {
				// ID is read as the numeric MediaStore image _ID (the adapter passes cursor column
				// 0), so a non-numeric ID makes Long.parseLong throw; a missing thumbnail yields
				// null, which the adapter replaces with a placeholder.
				Bitmap img = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), Long.parseLong(ID), MediaStore.Images.Thumbnails.MINI_KIND, null);
				Drawable drawable = null;
				if(img != null){
					drawable = new BitmapDrawable(img);
				}
				return drawable;
			}
		};
		mTabHost = getTabHost();
		   
		Intent intent = new Intent().setClass(this, PMGalleryActivity.class);
		Button pm = (Button) View.inflate(this, R.layout.titlebutton, null);
		pm.setText(R.string.pm_gallery);
		// Each tab has a tag, an inflated button as its indicator and the intent of the activity
		// it runs as its content.
		TabHost.TabSpec spec = mTabHost.newTabSpec("pm").setIndicator(pm).setContent(intent);
		mTabHost.addTab(spec);
		   
		intent = new Intent().setClass(this, FBGalleryActivity.class);
		Button fb = (Button) View.inflate(this, R.layout.titlebutton, null);
		fb.setText(R.string.gallery);
		spec = mTabHost.newTabSpec("fb").setIndicator(fb).setContent(intent);
		mTabHost.addTab(spec);
		   
		mAdMobView = (AdView) findViewById(R.id.adView);
		interstitial = new InterstitialAd(GalleryTabActivity.this, "YOUR_ADMOB_PUBLISHER_ID");
		// Shown from onReceiveAd, once it has loaded.
		interstitial.setAdListener(this);
		interstitial.loadAd(getAdRequest());
				
		mSliding = (SlidingDrawer)findViewById(R.id.drawer);
		mLocalFiles = (GridView) findViewById(R.id.LocalFiles);
				
		mLocalGalleryAdapter = new LocalGalleryAdapter();
		// The adapter takes over this cursor and closes it when a newer one replaces it.
		mLocalGalleryAdapter.SetCursor(GetGalleryCursor());
		mLocalFiles.setAdapter(mLocalGalleryAdapter);
		mLocalFiles.setNumColumns(3);
		mLocalFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int pos,
					long id) {
				// The adapter's getItem returns null, so the row is read straight from the cursor:
				// column 0 is _ID and column 1 is the file path, in the projection order of
				// GetGalleryCursor.
				Cursor c = mLocalGalleryAdapter.GetCursor();
				c.moveToPosition(pos);
				ShowImageOption(c.getLong(0), c.getString(1));
			}
			
		});
		
		// Without a network connection no login is attempted at all.
		if(MICUtils.CheckNetwork(this)){
			CheckPMAccount();
		}
	}
	
	/**
	 * A second call with the same key replaces the callback stored earlier.
	 */
	public void Addrefresh(int key, Refresh r){
		Refreshes.put(key, r);
	}
	
	void ShowImageOption(final long id, final String fileName){
		// The position in this array is the `which` value in the switch: 0 upload, 1 view, 2
		// delete.
		new AlertDialog.Builder(this).setItems(new String[]{getString(R.string.upload_to_gallery), getString(R.string.view), getString(R.string.delete)}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which){
				case 0:
					// The activity of the visible tab must implement IGalleryActivity, otherwise
					// the cast throws ClassCastException.
					Activity act = getCurrentActivity();
					((IGalleryActivity)act).Upload(fileName);
					break;
				case 1:
					ViewImage(id, fileName);
					break;
				case 2:
					ShowDeleteDialog(fileName);
					break;
				}
			}
		}).setNegativeButton(android.R.string.cancel, null).show();
	}
	
	void ShowDeleteDialog(final String fileName){
		new AlertDialog.Builder(this)
			.setTitle(R.string.alert)
			.setMessage(R.string.delete_image)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Deletes the MediaStore row whose _data equals fileName exactly; when at
					// least one row goes, the grid gets a fresh cursor, otherwise a failure toast
					// is shown.
					int rows = getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{fileName});
					if(rows > 0){
						mLocalGalleryAdapter.SetCursor(GetGalleryCursor());
					}else{
						Toast.makeText(GalleryTabActivity.this, R.string.failed, Toast.LENGTH_SHORT).show();
						Log.e(TAG, "delete image from MediaStore failed.");
					}
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
		
	}
	
	void ViewImage(long id, String fileName){
		Intent intent = new Intent();
		// ViewImageActivity receives the file path under "fileName" and the MediaStore id under
		// "id".
		intent.putExtra("fileName", fileName);
		intent.putExtra("id", id);
		intent.setClassName(this, ViewImageActivity.class.getName());
		startActivity(intent);
	}
	
	void CheckPMAccount(){
		// Guests get a dialog that cannot be cancelled; any other user logs in at once with the
		// stored email and password.
		if (AppConfig.IsGuest(this)){
			Log.d(TAG, "show account dialog");
			new AlertDialog.Builder(this)
					.setItems(new String[]{getString(R.string.guest), getString(R.string.existing_a), getString(R.string.create_a)}, new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch(which){
							case 0:
								LoginGuest();
								break;
							case 1:
								ShowLoginPMMICActivity();
								break;
							case 2:
								ShowPMRegisterActivity();
								break;
							}
						}
						
					})
					.setTitle(R.string.login_pm_with)
					.setCancelable(false)
					.show();
		}else{
			Log.d(TAG, "start logining to galbetia");
			LoginGalbetia();
		}
	}
	
	protected void ShowPMRegisterActivity() {
		Intent intent = new Intent();
		intent.setClassName(this, PMRegisterActivity.class.getName());
		// A cancelled registration comes back through onActivityResult, which reopens the account
		// choice.
		startActivityForResult(intent, REQUEST_REGISTER_PM);
	}

	void LoginGuest(){
		// A failed guest login is only logged, and unlike LoginGalbetia a successful one starts no
		// service.
		PMManager.Login(this, "guest@photoapp.example", "YOUR_GUEST_PASSWORD", true, new PMManager.OnResponseListener() {
			@Override
			public void Response(PMObject object) {
				try {
					if(!object.Result()){
						Log.e(TAG, "Login failed");
					}
				} catch (JSONException e) {
					Log.e(TAG, e.toString());
					e.printStackTrace();
				}
			}
		}, new PMManager.OnFailedListener() {
			@Override
			public void Failed(String error) {
				Log.e(TAG, error);
			}
		});
	}
	
	void LoginGalbetia(){
		PMManager.Login(this, AppConfig.GetEmail(this), AppConfig.GetPasswd(this), true, new PMManager.OnResponseListener() {
			@Override
			public void Response(PMObject object) {
				try {
					if(object.Result()){
						Log.d(TAG, "Login galbetia successfuly");
						// NotificationService starts only after a successful login with the stored
						// credentials.
						startService(new Intent(GalleryTabActivity.this, NotificationService.class));
					}else{
						Log.e(TAG, "Login failed");
					}
				} catch (JSONException e) {
					Log.e(TAG, e.toString());
					e.printStackTrace();
				}
			}
		}, new PMManager.OnFailedListener() {
			@Override
			public void Failed(String error) {
				Log.e(TAG, error);
			}
		});
	}
	
	void ShowLoginPMMICActivity(){	
		Intent intent = new Intent();
		intent.setClassName(this, LoginPMMICActivity.class.getName());
		startActivityForResult(intent, REQUEST_LOGIN_EXISTING);
	}
	

	AdView mAdMobView;
	private InterstitialAd interstitial;
	@Override
	protected void onResume() {
		super.onResume();
		// The banner is requested again on every resume, so it renews each time the screen comes
		// back.
		mAdMobView.loadAd(getAdRequest());		
	}
	
	/**
	 * Returns true only when it had to close an open drawer, so a caller can tell whether the
	 * drawer took the action.
	 */
	public boolean CheckSliding(){
		if(mSliding.isOpened()){
			mSliding.close();
			return true;
		}
		return false;
	}

	/**
	 * Builds the ad request, attaching the newest last known location among all providers: with
	 * fixes at times 1000 and 2000 the one at 2000 wins, providers with no fix are skipped, and
	 * with none at all the request goes out without a location.
	 */
	AdRequest getAdRequest()
    {
        AdRequest ad = new AdRequest();
        Location location = null;
        long lastUpdatedTime = 0;
        LocationManager locationManager = (LocationManager)getSystemService( Context.LOCATION_SERVICE);

        // Use the most recent last known location of any provider
        List<String> providers = locationManager.getAllProviders();

        for (String p: providers)
        {
            Location local = locationManager.getLastKnownLocation(p);
            if (local != null && local.getTime() > lastUpdatedTime)
            {
            	location = local;
                lastUpdatedTime = location.getTime();
            }
        }

        if (location != null)
        	ad.setLocation(location);
        
        return ad;
    }

	Cursor GetGalleryCursor(){
		// Closes the cursor from the previous query before replacing it.
		if(mCursor != null){
			mCursor.close();
		}
		// With an external storage directory of /sdcard the LIKE pattern is
		// "%/sdcard/MICcamera/Instax%", matching any path that contains that folder prefix.
		String filter = "%" + Environment.getExternalStorageDirectory() + "/MICcamera/Instax%";
		// The projection order matters because the click handler and the adapter read columns by
		// index (0 = _ID, 1 = file path); rows are sorted newest added first.
		mCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.DESCRIPTION, MediaStore.Images.ImageColumns.DATE_TAKEN}, 
				"_data LIKE ?",
				new String[]{filter},
				MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
		return mCursor;
	}
	
	@Override
	protected void onDestroy() {
		// Closes the cursor from the last query when the activity goes away.
		if(mCursor != null){
			mCursor.close();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled login or registration shows the account choice again. REQUEST_AUTHFB results
		// are passed on to the Facebook authorize callback.
		switch(requestCode){
		case REQUEST_LOGIN_EXISTING:
			if(resultCode == RESULT_CANCELED){
				CheckPMAccount();
			}
			break;
		case REQUEST_REGISTER_PM:
			if(resultCode == RESULT_CANCELED)
				CheckPMAccount();
			break;
		case REQUEST_AUTHFB:
			FBUtils.Facebook(this).authorizeCallback(requestCode, resultCode, data);
			break;
		}
	}
	
	/**
	 * Built together with the activity, so its handler is bound to that thread's looper and
	 * network callbacks can post alerts back to it.
	 */
	LoadingHandler mLoadingHandler = new LoadingHandler(this);
	void CheckVersion(){
		int version = GetVersionCode();
		// 0 is GetVersionCode's failure value, so no version check is sent.
		if(version == 0){
			Log.e(TAG, "cannot get version code");
			return;
		}
		PMManager.CheckVersion(this, new PMManager.OnResponseListener() {
			
			@Override
			public void Response(PMObject object) {
				try {
					// A false result leads to the update prompt, which is built on the UI thread
					// through runOnUiThread.
					if(!object.Result()){
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								ShowUpdateRequest();
							}
						});
					}
				} catch (JSONException e) {
					mLoadingHandler.ShowAlert(getString(R.string.server_e));
					Log.e(TAG, e.toString());
					e.printStackTrace();
				}
			}
		}, new PMManager.OnFailedListener() {		
			@Override
			public void Failed(String error) {
				Log.e(TAG, error);
				mLoadingHandler.ShowAlert(getString(R.string.server_e));
			}
		}, version, "mic");
	}
	
	void ShowUpdateRequest(){
		new AlertDialog.Builder(this)
			.setCancelable(false)
			.setTitle(R.string.alert)
			.setMessage(R.string.plz_update)
			.setPositiveButton(R.string.go_update, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					StartMarketIntent();
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					GalleryTabActivity.this.finish();
				}
			})
			.show();
	}
	
	void StartMarketIntent(){
		ComponentName comp = new ComponentName(this, GalleryTabActivity.class);
		// The store link is built from this app's own package name.
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id="+comp.getPackageName()));
		startActivity(intent);		
	}
	
	int GetVersionCode(){
		try {
			// The ComponentName serves only to supply this app's package name.
			ComponentName comp = new ComponentName(this, GalleryTabActivity.class);
			PackageInfo pinfo = getPackageManager().getPackageInfo(comp.getPackageName(), 0);
			return pinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Returns 0 on failure, which CheckVersion treats as "do not check".
			return 0;
		}		
	}
	
	@Override
	protected void onStart() {
		//check version
		if(MICUtils.CheckNetwork(this)){
			CheckVersion();
		}
		
		super.onStart();
	}

	
	/**
	 * Grid adapter over the local image cursor; it owns that cursor and closes it when SetCursor
	 * replaces it.
	 */
	class LocalGalleryAdapter extends BaseAdapter{
		Cursor mCursor;
		@Override
		public int getCount() {
			// Without a cursor the grid shows no items, which covers the time before the first
			// SetCursor.
			return mCursor == null ? 0 : mCursor.getCount();
		}

		public void SetCursor(Cursor cursor){
			if(mCursor != null){
				mCursor.close();
			}
			mCursor = cursor;
			// Makes the grid redraw its items from the new cursor.
			notifyDataSetChanged();
		}
		
		public Cursor GetCursor(){
			return mCursor;
		}
		
		@Override
		public Object getItem(int position) {
			// getItem and getItemId return fixed values, so callers read rows through GetCursor by
			// position instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Reuses a recycled item view when the grid offers one and inflates a new one
			// otherwise.
			final View view = convertView == null ? View.inflate(GalleryTabActivity.this, R.layout.gallery_item, null) : convertView;
			
			// When the cursor cannot move to the position, the view is returned unchanged.
			boolean isMoved = mCursor.moveToPosition(position);
			if(isMoved){
				ImageView imgView = (ImageView) view.findViewById(R.id.ImageView);
				// loadDrawable returns a drawable at once when one is available, otherwise null
				// plus a later imageLoaded call; meanwhile the placeholder film image is shown.
				Drawable draw = mLoader.loadDrawable(mCursor.getString(0), new AsyncPhotoLoader.ImageCallback() {
					
					@Override
					public void imageLoaded(Drawable imageDrawable, String ID) {
						// Finds the grid child by offset from the first visible item: position 10
						// with item 9 first visible is child 1. If the item has scrolled away,
						// getChildAt returns null and the late image is dropped.
						View itemView = mLocalFiles.getChildAt(position - mLocalFiles.getFirstVisiblePosition());
						if(itemView != null && imageDrawable != null){
							ImageView imgView = (ImageView) itemView.findViewById(R.id.ImageView);
							imgView.setImageDrawable(imageDrawable);
						}
					}
				});
				if(draw == null){
					imgView.setImageResource(R.drawable.mini7s_film);
				}else{
					imgView.setImageDrawable(draw);
				}
			}
			return view;
		}
	}

	@Override
	public void onDismissScreen(Ad arg0) {
		// The ad listener callbacks only log, except onReceiveAd.
		Log.d(TAG, "onDismissScreen");
		
	}

	@Override
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
		Log.d(TAG, "failed to receive ad (" + arg1 + ")");
		
	}

	@Override
	public void onLeaveApplication(Ad arg0) {
		Log.d(TAG, "onLeaveApplication");
		
	}

	@Override
	public void onPresentScreen(Ad arg0) {
		Log.d(TAG, "onLeaveApplication");
		
	}

	@Override
	public void onReceiveAd(Ad arg0) {
		Log.d(TAG, "onReceiveAd");
		// Only the interstitial is shown on arrival; any other ad reported here is only logged.
		if (arg0 == interstitial)
			interstitial.show();
	}

	void Refresh(){
		// Runs every registered callback in HashMap order, which is not defined.
		for(Refresh r : Refreshes.values()){
			r.OnRefresh();
		}
	}
}
