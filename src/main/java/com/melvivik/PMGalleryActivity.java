/*
 * Shows the signed-in user's pasted photos in a four-column grid and uploads new photos to the PM
 * server, then offers to share them on Facebook. An upload runs as a chain: Upload asks for a
 * message, ResizeExactSize shrinks the image, and PostPhoto sends it. On success PostPhoto reloads
 * the grid and calls ShareOnFacebook. ShareOnFacebook either goes straight to GetPasteDetail or
 * first runs Facebook authorization, which hands over through tempPasteId/tempMessage.
 * GetPasteDetail then calls PostWall. The parent GalleryTabActivity is cast from getParent()
 * throughout, so this activity only works hosted inside that tab container.
 */
package com.melvivik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import com.facebook.android.FBUtils;
import com.facebook.android.Facebook;
import com.melvivik.adapter.PMGalleryAdapter;
import com.galbetia.network.PMManager;
import com.galbetia.network.PMObject;
import com.galbetia.network.PMPaste;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class PMGalleryActivity extends Activity implements IGalleryActivity{
	private final String TAG = "PMGalleryActivity";
	
	GridView mCanvas;
	PMGalleryAdapter mAdapter;
	
	final int LOAD_FEED = 0;
	final int LOAD_TOP = 1;
	final int ADD_FEED = 2;
	final int REQUEST_FBAUTH_A_POST = 3;
	
	/**
	 * Shared by every step of the upload and share chain; each step closes its own indeterminate
	 * indicator before the next step opens another.
	 */
	LoadingHandler mLoadingHandler = new LoadingHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.gallery);
		super.onCreate(savedInstanceState);
		
		((GalleryTabActivity)getParent()).Addrefresh(GalleryTabActivity.REFRESH_KEY_PM, mRefresh);
		
		mCanvas = (GridView) findViewById(R.id.Gallery);
		mCanvas.setNumColumns(4);
		mCanvas.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapter, View view,
						int pos, long id) {
					// Items are PMPaste objects supplied by PMGalleryAdapter; only the paste id is
					// passed to the viewer, which looks up the rest itself.
					PMPaste paste = (PMPaste) adapter.getItemAtPosition(pos);
					Intent intent = new Intent();
					intent.putExtra("pasteId", paste.getId());
					intent.setClassName(PMGalleryActivity.this, ViewPMImageActivity.class.getName());
					startActivity(intent);
				}
				
			});
		WindowManager w = getWindowManager();
		DisplayMetrics metric = new DisplayMetrics();
		w.getDefaultDisplay().getMetrics(metric);
		
		// Cell width leaves 25 scaled pixels of margin and divides the rest over four columns,
		// e.g. 1080 px wide at scaledDensity 3 gives (1080 - 75) / 4 = 251.25, truncated to 251.
		mAdapter = new PMGalleryAdapter(this, mCanvas);
		mAdapter.width = (int) ((metric.widthPixels - 25 * metric.scaledDensity) / 4);
		mCanvas.setAdapter(mAdapter);
	}

	GalleryTabActivity.Refresh mRefresh = new GalleryTabActivity.Refresh(){
		
		@Override
		void OnRefresh() {
			mAdapter.loadPaste(false);
		}
		
	};
	
	/**
	 * Posts the paste to the user's Facebook feed and, if the like-page preference is set, a
	 * second time to a fixed page feed. The loading indicator is closed at the end even when a
	 * request throws, because both exceptions are caught inside the try.
	 */
	void PostWall(PMPaste paste, String message){
		mLoadingHandler.StartLoadInDeterminate
					(getString(R.string.upload_photo_to_fbgallery), 1);
		
		try {
			final Bundle params = new Bundle();
			params.putString("message", message);
			Log.d(TAG, paste.getPicture());
			params.putString("picture", paste.getSource());
			params.putString("link", "http://www.galbetia.cc/server/index.php/p/view/"+
							paste.getId()+ "?a=1&b=2");
			params.putString("name", "Mini Instax Cam Galbetia Gallery");
			params.putString("caption", "www.galbetia.tw");
			params.putString("description", "Mini Instax Cam Galbetia Gallery: powered by galbetia.");
			final JSONObject action = new JSONObject();
			try {
				action.put("name", "View Gallery");
				action.put("link", "http://www.galbetia.cc/?type=location&id=292");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			params.putString("actions", action.toString());
			String resp = FBUtils.Facebook(this).request("me/feed", params, "POST");
			Log.i(TAG, resp);
			
			// The second post reuses the same bundle: message, link, name and actions carry over,
			// while caption, description and picture are overwritten.
			if(MICPreference.Config().getFacebookLikePage(this)){
				params.putString("caption", "Mini Instax Cam Galbetia Gallery: powered by galbetia.");
				params.putString("description", paste.getSource());
				params.putString("picture", paste.getPicture());
				resp = FBUtils.Facebook(this).request("176502485728310/feed", params, "POST");
				Log.i(TAG, resp);
			}
			((GalleryTabActivity) this.getParent()).Refresh();
		} catch (MalformedURLException e){
			Log.e(TAG, e.toString());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
		}
		
		mLoadingHandler.LoadFinished();
	}
	
	/**
	 * Fetches the full paste record by id so PostWall gets its picture and source URLs. The
	 * loading indicator is closed before PostWall opens its own, so the two indicators do not
	 * overlap.
	 */
	void GetPasteDetail(final String pasteId, final String message){

		mLoadingHandler.StartLoadInDeterminate
					(getString(R.string.loading), 1);
		
		PMManager.GetPasteDetail(this, new PMManager.OnResponseListener(){

			@Override
			public void Response(PMObject object) {
				try {
					PMPaste paste = object.GetPasteDetail();
					mLoadingHandler.LoadFinished();
					PostWall(paste, message);
				} catch (JSONException e) {
					Log.e(TAG, e.toString());
					e.printStackTrace();
					mLoadingHandler.LoadFinished();
				}
			}
			
		}, new PMManager.OnFailedListener(){

			@Override
			public void Failed(String msg) {
				Log.e(TAG, msg);
				mLoadingHandler.LoadFinished();
				
			}
			
		}, pasteId);
	}
	
	/**
	 * Builds the confirm dialog through runOnUiThread, so it is safe whichever thread the paste
	 * response arrives on.
	 */
	void ShareOnFacebook(final String pasteId, final String message){
		
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
				new AlertDialog.Builder(PMGalleryActivity.this)
						.setTitle(R.string.alert)
						.setMessage(R.string.share_on_fb)
						.setPositiveButton(android.R.string.ok, 
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
				
								if (FBUtils.Facebook(
										PMGalleryActivity.this).isSessionValid()){
									
									GetPasteDetail(pasteId, message);
									
								} else {
									
									// Without a valid session the pending share is parked in
									// fields, since the auth callback fires later through
									// onActivityResult.
									tempPasteId = pasteId;
									tempMessage = message;
									ShowAuthFB();
								}
							}
						}).setNegativeButton(android.R.string.no, null).show();
			}});
	}
	
	/**
	 * Hold one pending share across Facebook authorization; a second share started before auth
	 * completes overwrites them.
	 */
	String tempPasteId;
	String tempMessage;
	
	void ShowAuthFB(){
		new AlertDialog.Builder(this).setTitle(R.string.alert)
				.setMessage(R.string.need_auth)
				.setPositiveButton(R.string.auth, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						FBUtils.Authorize(PMGalleryActivity.this, REQUEST_FBAUTH_A_POST, 
							new FBUtils.OnFacebookAuthSucceed() {
							@Override
							public void OnSucceed(Facebook facebook) {
								
								// Fields are cleared after use so a later authorization does not
								// repost the same paste.
								GetPasteDetail(tempPasteId, tempMessage);
								tempPasteId = null;
								tempMessage = null;
							}
						});
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}
	
	/**
	 * Uploads the resized JPEG with the user's message. On a true result it closes the indicator,
	 * reloads the grid and offers the Facebook share; on a false result, a JSON error or a network
	 * failure it only logs and closes the indicator.
	 */
	void PostPhoto(String fileName, final String message){
		
		mLoadingHandler.StartLoadInDeterminate(getString(R.string.upload_photo_to_pm),
									1);
		
		
		PMManager.Paste(this, new PMManager.OnResponseListener(){

			@Override
			public void Response(PMObject object) {
				try {
					if(object.Result()){
						Log.d(TAG, "paste on PM successfully");
						mLoadingHandler.LoadFinished();
						mAdapter.loadPaste(false);
						ShareOnFacebook(object.getPasteId(), message);
						
						
					} else {
						Log.e(TAG, "paste failed");
						mLoadingHandler.LoadFinished();
					}
				
				} catch (JSONException e) {
					Log.e(TAG, e.toString());
					e.printStackTrace();
					mLoadingHandler.LoadFinished();
				}
			}
			
		}, new PMManager.OnFailedListener(){

			@Override
			public void Failed(String msg) {
				Log.e(TAG, msg);
				mLoadingHandler.LoadFinished();
				
			}
			
		}, AppConfig.GetUserId(this), message, fileName, "image/jpeg", "292", AppConfig.GetUserId(this));
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
			// Forwards the result to the Facebook SDK, which then invokes the
			// OnFacebookAuthSucceed callback set in ShowAuthFB.
			case REQUEST_FBAUTH_A_POST:
				FBUtils.Facebook(this).authorizeCallback(requestCode, resultCode, data);
				break;
		}
	}
	
	@Override
	public void Upload(final String fileName) {
		
		// Guests may not upload to the gallery, so they get an alert and no dialog.
		if(AppConfig.IsGuest(this)){
			mLoadingHandler.ShowAlert(getString(R.string.guest_fb_only));
			return;
		}
		
		final EditText editText = new EditText(this);
		editText.setHint(R.string.say_something);
		new AlertDialog.Builder(this).
						setTitle(R.string.upload_to_gallery).
						setView(editText).
						setNegativeButton(android.R.string.cancel, null).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Resizing happens only after OK is pressed, so cancelling costs
								// no decoding work.
								PostPhoto(ResizeExactSize(fileName), editText.getText().toString());
							}
							
						}).show();
	}
	
	// Scales the image so its longer side is 600px and saves it as a private JPEG;
	// falls back to the original path if the resized file could not be written.
	String ResizeExactSize(String fileName){
		BitmapFactory.Options option = new BitmapFactory.Options();
		// Equal source and target densities stop BitmapFactory from scaling during decode, so the
		// bitmap keeps the file's pixel size.
		option.inTargetDensity = DisplayMetrics.DENSITY_HIGH;
		option.inDensity = DisplayMetrics.DENSITY_HIGH;
		Bitmap input = BitmapFactory.decodeFile(fileName, option);
		Bitmap resize;
		
		// A 3000x4000 portrait gives 600*3000/4000 = 450 wide by 600 high; a square or landscape
		// image takes the else branch, e.g. 800x800 becomes 600x600.
		if(input.getHeight() > input.getWidth()){
			resize = Bitmap.createScaledBitmap(input, 
						(int)(600 * input.getWidth() / (float) input.getHeight()),
						600, true);
		} else {
			resize = Bitmap.createScaledBitmap(input, 600,
			(int)(600 * input.getHeight() / (float) input.getWidth()), true);
		}
		input.recycle();
		
		try {

			// Uses one fixed name in app-private storage, so each upload overwrites the previous
			// resized file.
			FileOutputStream fos = openFileOutput("resizedImage.jpg", MODE_PRIVATE);
			resize.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			
			fos.close();

		} catch (FileNotFoundException e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
		}
		
		File file = new File(getFilesDir(),"resizedImage.jpg");
		if(file.exists()){
			Log.i(TAG, "file "+ file.getPath() + " exists");
			return file.getPath();
		} else {
			Log.i(TAG, "file "+ file.getPath() + " doesn't exist");
			return fileName;
		}
		
	}

	@Override
	public void onBackPressed() {
		// The parent gets the first chance to consume Back (CheckSliding); the activity finishes
		// only when the parent reports nothing to handle.
		if(!((GalleryTabActivity)this.getParent()).CheckSliding()){
			this.finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.pm_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case R.id.refresh:
				mAdapter.loadPaste(false);
				break;
			case R.id.logout_pm:
				// Logging out only marks the account as guest; the parent's CheckPMAccount decides
				// what the user sees next.
				AppConfig.SetIsGuest(this, true);
				((GalleryTabActivity) this.getParent()).CheckPMAccount();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
}
