/*
 * Lets the user style a film-strip frame for a photo and then renders the framed image. The frame
 * fill can be a single color or a top/bottom gradient. An optional watermark comes from the
 * gallery or from WatermarkSelectionActivity, with placement mode, blend mode and opacity; all of
 * these settings live in FilmSelectionView. Tapping next runs save, which takes filmView.result()
 * and hands it to Process. Process composites the internal file "filteredImage" under the film
 * drawable on a worker thread, writes "watermarkedImage" and opens DrawingActivity. A separate
 * upload path runs CheckPMAccount, then a login, then startUploadWatermark and finally PostPhoto,
 * with the shared LoadingHandler showing progress and messages.
 */
package com.melvivik;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff.Mode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.melvivik.view.AmbilWarnaDialog;
import com.melvivik.view.FilmSelectionView;
import com.galbetia.network.PMManager;
import com.galbetia.network.PMObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;

/**
 * Screen state is the orientation flag, the preview view, the watermark tool strip and the
 * progress handler; every dialog and callback below reads or changes these fields.
 */
public class FilmSelectionActivity extends Activity {

	final String TAG = "FilmSelectionActivity";
	/**
	 * Request codes passed to startActivityForResult; the two pick codes are the cases matched in
	 * onActivityResult.
	 */
	final int	INTENT_PICK_IMG = 200;
	final int INTENT_PICK_WATERMARK = 300;
	final int	REQUEST_LOGIN_EXISTING = 1;
	final int	REQUEST_REGISTER_PM = 2;
	/**
	 * Set once from the launching intent; it picks both the film drawable and the photo window
	 * used in Process.
	 */
	boolean vertical;
	FilmSelectionView filmView;
	View watermarkTools;
	/**
	 * Shared by the upload, login and post callbacks to show and hide indeterminate progress and
	 * to show toasts and alerts.
	 */
	LoadingHandler handler = new LoadingHandler(this);
	
	protected void onCreate(Bundle savedInstanceState){
		setContentView(R.layout.film_selection);
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		
		// A missing "vertical" extra defaults to true, so the portrait film is used.
		vertical = getIntent().getBooleanExtra("vertical", true);
		
		filmView = (FilmSelectionView) findViewById(R.id.imageView_preview);
		// The view is initialised with the orientation before any color is set on it.
		filmView.init(vertical);
		// Opaque white is the starting fill and is also what the "clear" menu entry restores.
		filmView.setSingleColor(0xffffffff);
				
		Button colorButton =(Button)findViewById(R.id.button_color);
		colorButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(FilmSelectionActivity.this)
							   .setTitle(getString(R.string.film_image))
							   .setItems(new String[] { getString(R.string.single_color),
							   							getString(R.string.gradient_color_top),
							   							getString(R.string.gradient_color_bottom),
							   							getString(R.string.clear) },
							   							new DialogInterface.OnClickListener(){

									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The index follows the item order: 0 single color, 1 top
										// gradient color, 2 bottom gradient color, 3 clear.
										switch(which){
										case 0:
											// The picker opens on the view's current single color;
											// only onOk writes a new color back, and cancel leaves
											// the view unchanged.
											new AmbilWarnaDialog(FilmSelectionActivity.this, 
													filmView.getSingleColor(), 
													new AmbilWarnaDialog.OnAmbilWarnaListener(){

														@Override
														public void onOk(AmbilWarnaDialog dialog,
																int color) {
															filmView.setSingleColor(color);				
														}

														@Override
														public void onCancel(AmbilWarnaDialog dialog) {
														
														}
														
													}).show();
											
											break;
										case 1:
											// Same picker pattern, seeded with and writing back
											// only the first (top) gradient color.
											new AmbilWarnaDialog(FilmSelectionActivity.this, 
													filmView.getGradientColor1(), 
													new AmbilWarnaDialog.OnAmbilWarnaListener(){

														@Override
														public void onOk(AmbilWarnaDialog dialog,
																int color) {
															filmView.setGradientColor1(color);				
														}

														@Override
														public void onCancel(AmbilWarnaDialog dialog) {
														
														}
														
													}).show();
											
											
											break;
										case 2:
											// Same picker pattern for the second (bottom) gradient
											// color.
											new AmbilWarnaDialog(FilmSelectionActivity.this, 
													filmView.getGradientColor2(), 
													new AmbilWarnaDialog.OnAmbilWarnaListener(){

														@Override
														public void onOk(AmbilWarnaDialog dialog,
																int color) {
															filmView.setGradientColor2(color);					
														}

														@Override
														public void onCancel(AmbilWarnaDialog dialog) {
														
														}
														
													}).show();
											break;
										case 3:
											// Clear does not return to a gradient; it reverts to a
											// plain opaque white single color.
											filmView.setSingleColor(0xffffffff);
										}
									}
							   		
							   }).show();
			}
			
		});
		
		Button imageButton =(Button)findViewById(R.id.button_image);
		imageButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The negative "trial" button leads to the watermark source menu, while the
				// positive button opens a store page through an ACTION_VIEW intent.
				new AlertDialog.Builder(FilmSelectionActivity.this)
							   .setTitle(R.string.version)
							   .setMessage(R.string.pro_version)
							   .setNegativeButton(R.string.trail, new DialogInterface.OnClickListener(){

								@Override
								public void onClick(DialogInterface dialog, int which) {
									new AlertDialog.Builder(FilmSelectionActivity.this)
									   .setTitle(getString(R.string.film_image))
									   .setItems(new String[] { getString(R.string.load_file),
									   							getString(R.string.from_wgallery),
									   							getString(R.string.clear) },
									   							new DialogInterface.OnClickListener(){

											@Override
											public void onClick(DialogInterface dialog, int which) {
												// Index 0 picks any image through the system picker,
												// 1 opens the watermark gallery screen, and 2
												// removes the watermark.
												switch(which){
												case 0:
													Intent loadIntent = new Intent(Intent.ACTION_PICK);
													loadIntent.setType("image/*");
													// The chosen image returns in onActivityResult under
													// INTENT_PICK_IMG, which sets it as the watermark
													// and shows the tool strip.
													startActivityForResult(loadIntent, INTENT_PICK_IMG);
													break;
												case 1:
													Intent intent = new Intent();
													intent.setClass(FilmSelectionActivity.this, 
																	WatermarkSelectionActivity.class);
													// On RESULT_OK, onActivityResult loads the watermark
													// from the internal file "downloadedWatermark"
													// rather than from a returned path.
													startActivityForResult(intent, INTENT_PICK_WATERMARK);
													break;
												case 2:
													// Removing the watermark also hides its tool strip,
													// so mode, blend, opacity and upload are offered
													// only while a watermark is set.
													filmView.setFilmWatermark(null, false);
													watermarkTools.setVisibility(View.GONE);
												}
											}
									   		
									   }).show();
								}
							   	   
							   }).setPositiveButton(R.string.go_pro,  new DialogInterface.OnClickListener(){

									@Override
									public void onClick(DialogInterface dialog, int which) {
										
							    		Intent intent = new Intent();
							    		intent.setAction(Intent.ACTION_VIEW);
							    		intent.setData(Uri.parse("market://details?id=com.melvivik.pro"));
							    		startActivity(intent);
									}
							   	   
							   }).show();
				
			}
			
		});

		// The tool strip is looked up here because the mode, blend, opacity and upload buttons
		// below are found inside it.
		watermarkTools = findViewById(R.id.watermark_tools);
		// The toggle switches the view into position-editing mode; the long toast tells the user
		// how to move the watermark when editing turns on.
		final ToggleButton adjust =(ToggleButton)findViewById(R.id.toogleButton_adjust);
		adjust.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				filmView.setEditing(isChecked);
				if(isChecked){
					Toast.makeText(FilmSelectionActivity.this, 
								   R.string.adjust_position, 
								   Toast.LENGTH_LONG).show();
				}
			}
			
		});
		ImageButton modeButton =(ImageButton)watermarkTools.findViewById(R.id.button_watermarkMode);
		modeButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(FilmSelectionActivity.this)
							   .setTitle(R.string.fit_mode)
							   .setItems(new String[] { getString(R.string.normal),
							   							getString(R.string.tile),
							   							getString(R.string.fit) },
							   							new DialogInterface.OnClickListener(){

									@Override
									public void onClick(DialogInterface dialog, int which) {
										// NORMAL restores editing from the toggle's current state
										// and shows the toggle. TILE and SCALE force editing off
										// and hide the toggle, so position editing exists only in
										// NORMAL mode.
										switch(which){
										case 0:
											filmView.setWatermarkMode(FilmSelectionView.WatermarkMode.NORMAL);
											filmView.setEditing(adjust.isChecked());
											adjust.setVisibility(View.VISIBLE);
											break;
										case 1:
											filmView.setWatermarkMode(FilmSelectionView.WatermarkMode.TILE);
											filmView.setEditing(false);
											adjust.setVisibility(View.GONE);
											break;
										case 2:
											filmView.setWatermarkMode(FilmSelectionView.WatermarkMode.SCALE);
											filmView.setEditing(false);
											adjust.setVisibility(View.GONE);
											break;
										}
									}
							   		
							   }).show();
			}
			
		});
		
		ImageButton blendModeButton =(ImageButton)watermarkTools.findViewById(R.id.button_blendMode);
		blendModeButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(FilmSelectionActivity.this)
							   .setTitle(R.string.blendmode)
							   .setItems(new String[] { getString(R.string.burn_color),
							   							getString(R.string.overlap)},
							   							new DialogInterface.OnClickListener(){

									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Index 0 ("burn color") maps to the MULTIPLY transfer
										// mode and index 1 ("overlap") maps to SRC_ATOP.
										switch(which){
										case 0:
											filmView.setBlendMode(Mode.MULTIPLY);
											break;
										case 1:
											filmView.setBlendMode(Mode.SRC_ATOP);
											break;
										}
									}
							   		
							   }).show();
			}
			
		});
		
		ImageButton opacityButton =(ImageButton)watermarkTools.findViewById(R.id.imageButton_opacity);
		opacityButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				// The slider covers 0 to 255 and starts at the view's current watermark level; the
				// new level is applied only when OK is pressed.
				ShowSeekBarDialog(R.string.opacity, 
								  R.drawable.strength, 
								  255, 
								  filmView.getWatermarkLevel(),
								  new EditPhotoActivity.OnSeekBarSet(){

									@Override
									public void OnSeekBarSet(int value) {
										filmView.setWatermarkLevel(value);
									}
									  
								  });
				
			}
			
		});

		ImageButton uploadButton =(ImageButton)watermarkTools.findViewById(R.id.imageButton_upload);
		uploadButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				// Confirming starts the account check, which leads through a login to the title
				// prompt and the upload.
				new AlertDialog.Builder(FilmSelectionActivity.this)
				   .setTitle(R.string.upload)
				   .setMessage(R.string.upload_watermark)
						.setPositiveButton(R.string.upload, new DialogInterface.OnClickListener(){

							@Override
							public void onClick(DialogInterface dialog, int which) {
								CheckPMAccount();
							}
							
						})
						.setNegativeButton(android.R.string.cancel, null)
						.show();
				
			}
			
		});
		
		Button button = (Button)findViewById(R.id.button_next);
		button.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				save();
			}
			
		});
	}
	
	/**
	 * Guests must choose how to sign in from a dialog that cannot be cancelled. Non-guests go
	 * straight to the stored-credentials login, whose success callback starts the title prompt for
	 * the upload.
	 */
	void CheckPMAccount()
	{
		if(AppConfig.IsGuest(this))
		{
			Log.d(TAG, "show account dialog");
			new AlertDialog.Builder(this)
						   .setItems(new String[]{getString(R.string.guest),
						   						  getString(R.string.existing_a),
						   						  getString(R.string.create_a)}, 
						   		     new DialogInterface.OnClickListener(){

										@Override
										public void onClick(DialogInterface dialog, int which) {
											switch(which){
											case 0:
												// The guest login callback only logs a failed
												// result.
												LoginGuest();
												break;
											case 1:
												// Both account screens are started for a result with
												// their own request codes, REQUEST_LOGIN_EXISTING
												// and REQUEST_REGISTER_PM.
												ShowLoginPMMICActivity();
												break;
											case 2:
												ShowPMRegisterActivity();
											}
										}
						   		     })
						   .setTitle(R.string.login_pm_with)
						   .setCancelable(false)
						   .show();
		}
		else
		{
			Log.d(TAG, "start logining to galbetia");
			LoginGalbetia();
		}
	}
	
	void ShowPMRegisterActivity()
	{
		Intent intent = new Intent();
		intent.setClassName(this, PMRegisterActivity.class.getName());
		this.startActivityForResult(intent, REQUEST_REGISTER_PM);
	}
	
	/**
	 * Signs in with fixed guest credentials through PMManager; no progress dialog is shown, and
	 * the success and failure callbacks only write to the log.
	 */
	void LoginGuest()
	{
		PMManager.Login(this, 
						"guest@mail.example", 
						"GUEST_PASSWORD", 
						true, 
						new PMManager.OnResponseListener(){

							@Override
							public void Response(PMObject object) {
								try {
									if(!object.Result())
										Log.e(TAG, "Login failed");
								} catch (JSONException e) {
									Log.e(TAG, e.toString());
									e.printStackTrace();
								}
							}
							
						}, 
						new PMManager.OnFailedListener(){

							@Override
							public void Failed(String msg) {
								Log.e(TAG, msg);
							}
							
						});
	}
	
	/**
	 * Posts to the UI thread because it is called from the login response callback. The dialog's
	 * OK passes the typed title, which may be empty, to the overload that does the upload.
	 */
	void startUploadWatermark(){
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
				final EditText editText = new EditText(FilmSelectionActivity.this);
				editText.setHint(R.string.title);
				new AlertDialog.Builder(FilmSelectionActivity.this)
							   .setTitle(R.string.upload)
							   .setView(editText)
							   .setNegativeButton(android.R.string.cancel, null)
							   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

									@Override
									public void onClick(DialogInterface dialog, int which) {
										startUploadWatermark(editText.getText().toString());
									}
								   
							   }).show();							
			}
			
		});
	}
	
	/**
	 * Decodes the current watermark, shrinks it to at most 600 px on its longer side, and writes
	 * it as internal "upload.png" before handing the file to PostPhoto. Every failure branch hides
	 * the progress and shows a "failed" toast.
	 */
	void startUploadWatermark(String title)
	{
		handler.StartLoadInDeterminate(getString(R.string.processing), 0);
		
		// The upload works from the view's current result, so it uses whichever watermark is set
		// at the moment OK is pressed.
		final FilmSelectionView.FilmFormat ff = filmView.result();
		BitmapFactory.Options option = new BitmapFactory.Options();
		// Equal source and target densities keep BitmapFactory from rescaling the decoded pixels
		// for screen density.
		option.inDensity = DisplayMetrics.DENSITY_HIGH;
		option.inTargetDensity = DisplayMetrics.DENSITY_HIGH;
		Bitmap originalWatermark = null;

		if(ff.hasWatermark && ff.watermarkFile != null )
		{
			// A watermark from the gallery screen is stored in the internal file
			// "downloadedWatermark"; a picked image is read straight from its path in
			// watermarkFile.
			if(ff.download)
			{
				try {
					InputStream watermarkStream = openFileInput("downloadedWatermark");
					if(watermarkStream == null )
					{
						handler.LoadFinished();
						handler.ShowToast(getString(R.string.failed));
						return;
					}
					originalWatermark = BitmapFactory.decodeStream(watermarkStream, new Rect(), option);
					watermarkStream.close();
				} catch (IOException e) {
					e.printStackTrace();
					handler.LoadFinished();
					handler.ShowToast(getString(R.string.failed));
					return;
				}
			}
			else
			{
				originalWatermark = BitmapFactory.decodeFile(ff.watermarkFile, option);
			}
			// A file that does not decode ends the upload here too.
			if(originalWatermark == null)
			{
				handler.LoadFinished();
				handler.ShowToast(getString(R.string.failed));
			}
		}
		else
		{	
			handler.LoadFinished();
			handler.ShowToast(getString(R.string.failed));
		}
		
		if(originalWatermark != null)
		{
			// Aspect ratio is kept, and the computed side is truncated to an int. For example,
			// 1200x800 becomes 600x400, and a 300-wide by 900-high image becomes 200x600; images
			// already within 600x600 are left as they are.
			if(originalWatermark.getWidth() > 600 ||
					originalWatermark.getHeight() > 600){
				if(originalWatermark.getHeight() > originalWatermark.getWidth()){
					originalWatermark = Bitmap.createScaledBitmap(originalWatermark, (int)(originalWatermark.getWidth()*600.0f/originalWatermark.getHeight()), 600, true);
				}else{
					originalWatermark = Bitmap.createScaledBitmap(originalWatermark, 600, (int)(originalWatermark.getHeight()*600.0f/originalWatermark.getWidth()), true);
				}
			}
			try {
				// PNG is lossless, so the quality argument of 100 has no effect on the output.
				// MODE_PRIVATE replaces any earlier "upload.png".
				FileOutputStream fos = openFileOutput("upload.png", Context.MODE_PRIVATE);
				originalWatermark.compress(CompressFormat.PNG, 100, fos);
				fos.close();
				File file = new File(getFilesDir(), "upload.png");
				// The progress dialog is closed before PostPhoto, because PostPhoto opens its own
				// dialog with the upload message.
				if(file.exists())
				{
					handler.LoadFinished();
					Log.i(TAG, "file " + file.getPath() + " exists");
					PostPhoto(file, title);
				}
				else
				{
					Log.i(TAG, "file " + file.getPath() + " doesn't exist");
					handler.LoadFinished();
					handler.ShowToast(getString(R.string.failed));
				}
				
			} catch (FileNotFoundException e) {
				handler.LoadFinished();
				handler.ShowToast(getString(R.string.failed));
				e.printStackTrace();
			} catch (IOException e) {
				handler.LoadFinished();
				handler.ShowToast(getString(R.string.failed));
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sends the PNG through PMManager.Paste with the user id, the title, the file path and the
	 * MIME type. The local copy is deleted only after a successful result, so a failed or rejected
	 * post leaves "upload.png" in place.
	 */
	void PostPhoto(final File file, String title)
	{		
		handler.StartLoadInDeterminate(getString(R.string.upload_photo_to_pm),0);
		PMManager.Paste(this, 
							 new PMManager.OnResponseListener(){

								@Override
								public void Response(PMObject object) {
									
									try {
										// A JSONException while reading the result is treated as a
										// failure in the same way as a false result.
										if( object.Result())
										{
											Log.d(TAG, "paste on PM successfully");
											handler.LoadFinished();
											
											handler.ShowAlert(getString(R.string.succeed));
											
											
											if( file.delete())
											{
												Log.d(TAG, "temp file deleted");
											}
											else
											{
												Log.d(TAG, "temp file delete failed");
											}
										}
										else
										{
											Log.e(TAG, "paste failed");
											handler.LoadFinished();
											
											handler.ShowAlert(getString(R.string.failed));
										}
									} catch (JSONException e) {
										e.printStackTrace();
										handler.LoadFinished();
										handler.ShowAlert(getString(R.string.failed));
									}
								}
								 
							 }, 
							 new PMManager.OnFailedListener(){
								
								@Override
								public void Failed(String msg) {
									Log.e(TAG, msg);
									handler.LoadFinished();
									handler.ShowAlert(getString(R.string.failed));
								}				 
							 },
							 AppConfig.GetUserId(this), 
							 title, 
							 file.getPath(), 
							 "image/png", 
							 "687", 
							 AppConfig.GetUserId(this));
	}
	void LoginGalbetia()
	{
		// Signs in with the email and password held by AppConfig. Only a true result continues to
		// startUploadWatermark, while a false result, a parse error or a transport failure each
		// end with a "failed" alert.
		handler.StartLoadInDeterminate(getString(R.string.logining),0);
		PMManager.Login(this, 
						AppConfig.GetEmail(this),
						AppConfig.GetPasswd(this),
						true, 
						new PMManager.OnResponseListener(){

							@Override
							public void Response(PMObject object) {
								try {
									if(object.Result())
									{
										Log.d(TAG, "Login galbetia successfuly");
										handler.LoadFinished();
										startUploadWatermark();
									}
									else
									{
										Log.e(TAG, "Login failed");
										handler.LoadFinished();
										handler.ShowAlert(getString(R.string.failed));
									}
								} catch (JSONException e) {
									handler.LoadFinished();
									handler.ShowAlert(getString(R.string.failed));
									e.printStackTrace();
								}
							}
							
						}, 
						new PMManager.OnFailedListener(){

							@Override
							public void Failed(String msg) {
								Log.e(TAG, msg);
								handler.LoadFinished();
								handler.ShowAlert(getString(R.string.failed));
							}
							
						});
	}
	
	void ShowLoginPMMICActivity()
	{
		Intent intent = new Intent();
		intent.setClassName(this, LoginPMMICActivity.class.getName());
		this.startActivityForResult(intent, REQUEST_LOGIN_EXISTING);
	}
	
	/**
	 * Builds a one-slider dialog with the given range and start value. OK hands the slider's
	 * progress to the callback, and cancel closes the dialog without calling it.
	 */
	void ShowSeekBarDialog(int textRef, int iconRef, int max, int init, final EditPhotoActivity.OnSeekBarSet onValueSet)
	{
		final SeekBar seekBar = new SeekBar(this);
		seekBar.setMax(max);
		seekBar.setPadding(10, 0, 0, 10);
		seekBar.setProgress(init);
	
	
		new AlertDialog.Builder(this).setTitle(textRef)
								.setIcon(iconRef)
								.setView(seekBar)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

									@Override
									public void onClick(DialogInterface dialog, int which) {
										onValueSet.OnSeekBarSet(seekBar.getProgress());
									}
									
								})
								.setNegativeButton(android.R.string.cancel, null)
								.show();
	}
	
	protected void onActivityResult(int request, int result, Intent intent)
	{
		final BitmapFactory.Options option = new BitmapFactory.Options();
		option.inSampleSize = 2;
		option.inDensity = DisplayMetrics.DENSITY_HIGH;
		option.inTargetDensity = DisplayMetrics.DENSITY_HIGH;
		
		switch(request)
		{
		case INTENT_PICK_IMG:
			if(result == RESULT_OK)
			{
				// A picker that returns OK without an intent or URI gets an alert instead of
				// changing the watermark.
				if(intent == null)
				{
					new AlertDialog.Builder(FilmSelectionActivity.this)
					.setMessage(R.string.pick_img_failed)
					.setNegativeButton(R.string.failed_use_another, null)
				    .show();	
					return ;
				}
				Uri selectedImage = intent.getData();
				Cursor cursor;
				
				if(selectedImage == null)
				{
					new AlertDialog.Builder(FilmSelectionActivity.this)
					.setMessage(R.string.pick_img_failed)
					.setNegativeButton(R.string.confirm, null)
				    .show();	
					return ;
				}
				
				// For a file URI the path is taken directly from the scheme-specific part, with no
				// content resolver query.
				if(selectedImage.getScheme().equals("file"))
				{
				   filmView.setFilmWatermark(selectedImage.getSchemeSpecificPart(), false);
				   watermarkTools.setVisibility(View.VISIBLE);
				}
				else
				{
					// For other URIs the media store's DATA column supplies a file path; it is
					// read at index 0 because DATA comes first in the projection.
					cursor = FilmSelectionActivity.this.getContentResolver()
												 .query(selectedImage, 
														new String[] { MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.MIME_TYPE }, 
														null, 
														null, 
														null);
					if(cursor != null )
					{
						try
						{
							// An empty cursor, or a null or empty path, leaves the watermark
							// unchanged; the finally block closes the cursor even on these early
							// returns.
							if(!cursor.moveToFirst())
							{
							  return ;
							}
							
							String file = cursor.getString(0);
							if(file == null)
								return;
							
							if(!file.equals(""))
							{
								filmView.setFilmWatermark(file, false);
						        watermarkTools.setVisibility(View.VISIBLE);
							}
						}
						finally
						{
							cursor.close();
						}
					}else{
						new AlertDialog.Builder(FilmSelectionActivity.this)
						.setMessage(R.string.pick_img_failed)
						.setNegativeButton(R.string.failed_use_another, null)
					    .show();	
						return ;
					}
				}
			}
			break;
		case INTENT_PICK_WATERMARK:
			if(result == RESULT_OK)
			{
				// The flag true tells the view, and later startUploadWatermark, to read the
				// internal file instead of treating the name as a path.
				filmView.setFilmWatermark("downloadedWatermark", true);
				watermarkTools.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * When a watermark is set, rendering waits for the user to confirm the watermark message;
	 * dismissing that dialog renders nothing.
	 */
	void save(){
		final FilmSelectionView.FilmFormat ff = filmView.result();
		if( ff.hasWatermark && ff.watermarkFile != null )
		{
			new AlertDialog.Builder(FilmSelectionActivity.this)
			   .setTitle(R.string.version)
			   .setMessage(R.string.watermark_pro)
			   .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){
	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Process(ff);
					}
			   }).show();
		}
		else
		{
			Process(ff);
		}
	}
	
	/**
	 * Shows a progress dialog, then does decoding, compositing and writing on a new thread. It
	 * finishes by starting DrawingActivity and closing this screen from the UI thread.
	 */
	void Process(final FilmSelectionView.FilmFormat ff){
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.processing));
		dialog.show();
		new Thread(new Runnable(){

			@Override
			public void run() {
				// The preview is released on the UI thread while the worker keeps going. The
				// render relies only on the already captured ff and the vertical field, not on the
				// view.
				FilmSelectionActivity.this.runOnUiThread(new Runnable(){
					 
					@Override
					public void run() {
						  filmView.release();
						  filmView = null;
					}
				   }
				);
				BitmapFactory.Options option = new BitmapFactory.Options();
				option.inDensity = DisplayMetrics.DENSITY_HIGH;
				option.inTargetDensity = DisplayMetrics.DENSITY_HIGH;
				Bitmap filmImage = BitmapFactory.decodeResource(getResources(), 
															      vertical ? R.drawable.film_flate2 : 
													    		     R.drawable.film_flateh2,
													    		     option);				
				
				Bitmap photo = null;
				try {
					// If the filtered photo cannot be read or decoded, photo stays null and only
					// the film layer is rendered.
					InputStream filteredStream = openFileInput("filteredImage");
					if(filteredStream == null )
						return ;
					photo = BitmapFactory.decodeStream(filteredStream, new Rect(), option);
					filteredStream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				
				
				// The output takes the size of the film drawable and starts fully transparent, so
				// it is clear wherever neither the photo nor the film covers it.
				Bitmap result = Bitmap.createBitmap(filmImage.getWidth(), filmImage.getHeight(), Config.ARGB_8888);
				
				Paint normalPaint = new Paint();
				Canvas output = new Canvas(result);   
				output.setDensity(DisplayMetrics.DENSITY_HIGH);	
				output.drawARGB(0, 0, 0, 0);
				if( photo != null){
					// The whole photo is stretched into a fixed window: 39,74 to 501,694 (462x620)
					// in portrait, or the same window with x and y swapped (620x462) in landscape.
					output.drawBitmap(photo, 
									  new Rect(0, 0, photo.getWidth(), photo.getHeight()),
									  vertical ? new RectF(39, 74, 501, 694) : new RectF(74, 39, 694, 501), 
									  normalPaint);
				}
				// The film and a full-size rectangle in ff.filmPaint are drawn into their own
				// layer, so the paint combines with the film pixels first. That layer is then
				// composited over the photo when restoreToCount is called.
				int saveCount = output.saveLayer(new RectF(0, 0, filmImage.getWidth(), filmImage.getHeight()), normalPaint, Canvas.ALL_SAVE_FLAG);   
				output.drawBitmap(filmImage, 0, 0, normalPaint);
				output.drawRect(new Rect(0, 0, filmImage.getWidth(), filmImage.getHeight()), ff.filmPaint);
				output.restoreToCount(saveCount);
				
				try {
					// The result goes to the internal file "watermarkedImage". A write error only
					// shows a toast, and DrawingActivity is still started afterwards.
					FileOutputStream fos = openFileOutput("watermarkedImage", Context.MODE_PRIVATE);
					result.compress(CompressFormat.PNG, 100, fos);
					fos.close();
				} catch (FileNotFoundException e) { 
					handler.ShowToast(getString(R.string.failed));
					e.printStackTrace(); 
				} catch (IOException e) {
					handler.ShowToast(getString(R.string.failed));
					e.printStackTrace();
				}
		
				
				runOnUiThread(new Runnable(){

					@Override
					public void run() {
						Intent intent = new Intent();
						intent.setClass(FilmSelectionActivity.this, DrawingActivity.class);
			    	    startActivity(intent);
			    	    finish();
					}
					
				});
					
				// Called from the worker thread right after the start-and-finish step is posted to
				// the UI thread.
				dialog.dismiss();
			}
			
		}).start();
	}
}
