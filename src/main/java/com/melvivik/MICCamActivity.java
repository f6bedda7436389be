/*
 * Runs a full-screen camera screen. It opens the camera in onStart and releases it in onStop, and
 * it tracks device orientation to set the photo's rotation. Tapping the film view takes a picture
 * or, if one was just taken, restarts the preview. A long press requests autofocus. The JPEG bytes
 * are written on a worker thread to an external-storage folder and registered in MediaStore; the
 * UI thread then enables Retake and Ok. Ok passes the saved path to the photo editor, and Open
 * lets the user pick an existing image, whose path goes to the filter screen. mIsTaking and
 * mIsTaken together decide what a tap does.
 */
package com.melvivik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore.Images;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvivik.view.MelviVik;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MICCamActivity extends Activity 
{
	final String TAG="MICCamActivity";
	/**
	 * Relative to the external storage root; same value as MICUtils.ORIGINAL.
	 */
	final String DIRECTORY="/MICcamera/Original";
	/**
	 * Request code that onActivityResult matches to recognise the image-picker result.
	 */
	final int INTENT_PICK_IMG=2;
	
	private MelviVik mPreview;
	
	Camera mCamera;
	
	/**
	 * True from takePicture until the save finishes, so taps are ignored while a capture is in
	 * flight.
	 */
	boolean mIsTaking;
	/**
	 * True while a captured frame is shown and the preview is stopped; the next tap or Retake
	 * restarts the preview.
	 */
	boolean mIsTaken;
	
	/**
	 * Last known sensor angle (0..359); -1 until the first known reading arrives.
	 */
	int mLastOrientation=-1;
	OrientationEventListener mOrientationListener;
	
	/**
	 * Path of the last saved or picked image; null after a failed save.
	 */
	String mFile;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
        // Window features have to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.main);

        mPreview=(MelviVik)findViewById(R.id.MiniInstax);
        
        final ImageButton retake=(ImageButton)findViewById(R.id.ImageButton_Retake);
	    final ImageButton ok=(ImageButton)findViewById(R.id.ImageButton_Ok);
	    ImageButton gallery=(ImageButton)findViewById(R.id.ImageButton_Gallery);
	    ImageButton about=(ImageButton)findViewById(R.id.ImageButton_About);
	    final TextView hint=(TextView)findViewById(R.id.TextView_Hint);
	    
	    // Retake and Ok stay disabled until a photo exists.
	    retake.setEnabled(false);
	    ok.setEnabled(false);
	    
	    final ImageView film=mPreview.GetFilmView();
	    film.setOnClickListener(new View.OnClickListener()
	    {	
	    	public void onClick(View v)
	    	{
				if(!mIsTaking)
				{	
					if(mCamera==null)
					{
						new AlertDialog.Builder(MICCamActivity.this)
				    		.setMessage(R.string.camera_not_ready)
				    		.setNegativeButton(android.R.string.ok,null).show();
						return;
					}
					// With a photo on screen, a tap acts like Retake and returns to live preview.
					if(mIsTaken)
					{	
						try
						{
							mCamera.startPreview();
						}
						catch(RuntimeException ex)
						{
							ex.printStackTrace();
							Toast.makeText(MICCamActivity.this,R.string.dont_support_preview,Toast.LENGTH_LONG).show();
						}
						
    					retake.setEnabled(false);
    					ok.setEnabled(false);
    					hint.setText(R.string.long_press_to_take);
    					mIsTaken=false;
    				}
	    			else
	    			{
	    				// Rotate orientation before take photo for set EXIF orientation
	    				int orientation=mLastOrientation;
	    				// Landscape is 90 degree
	    				if(orientation!=-1)
	    					orientation+=90;
	    				// Examples: sensor 300 becomes 390, then 30, then 0; sensor 10 becomes 100
	    				// and rounds to 90; unknown (-1) becomes 0.
	    				orientation=roundOrientation(orientation);
	    				Camera.Parameters params=mCamera.getParameters();
	    				params.setRotation(orientation);
	    				try
	    				{
	    					// If the camera rejects the parameters, the error is only printed and
	    					// the picture is still taken.
	    					mCamera.setParameters(params);
	    				}
	    				catch(RuntimeException e)
	    				{
	    					e.printStackTrace();
	    				}
	    				// The film view stays unclickable until the save thread reports back,
	    				// which blocks a second capture.
	    				film.setClickable(false);
	    				mIsTaking=true;
	    				// The shutter and raw callbacks are empty; only the third, JPEG, callback
	    				// uses the data.
	    				mCamera.takePicture(new Camera.ShutterCallback() 
		        		{
							public void onShutter() 
							{
								
							}
		        		}, new Camera.PictureCallback() 
			        	{
							public void onPictureTaken(byte[] data, Camera camera)
							{
								
							}
			        	},new Camera.PictureCallback() 
		        		{
			        		public void onPictureTaken(final byte[] data, Camera camera) 
			        		{
			        			// File and MediaStore writes run off the main thread; view changes
			        			// are posted back with runOnUiThread because views may only be
			        			// touched on the UI thread.
			        			new Thread(new Runnable() 
			        			{
									public void run() 
									{
										SaveImage(data);
										runOnUiThread(new Runnable() 
										{
											public void run() 
											{
												retake.setEnabled(true);
												// Ok is enabled only if SaveImage set mFile, meaning
												// the write and MediaStore insert both succeeded.
												ok.setEnabled(mFile!=null);
												mIsTaken=true;
												film.setClickable(true);
												hint.setText(mFile!=null ? R.string.press_green : R.string.failed);
												mIsTaking=false;
											}
										});
										
									}
			        			}).start();
			        		}
		        		});
	    			}
				}
	    	}
	    });
	    film.setOnLongClickListener(new View.OnLongClickListener()
	    {
	    	public boolean onLongClick(View v)
	    	{
	    		if(mCamera==null)
    			{
    				new AlertDialog.Builder(MICCamActivity.this)
			    		.setMessage(R.string.camera_not_ready)
			    		.setNegativeButton(android.R.string.ok,null).show();
    				return true;
    			}
				// CheckSDCard shows its own dialog when storage is not mounted, so focusing is
				// skipped then.
				if(MICUtils.CheckSDCard(MICCamActivity.this))
		    	{
					try
					{
						mCamera.autoFocus(FocusCallback);
					}
					catch(RuntimeException e)
					{
						hint.setText(R.string.fail_focus);
					}
		    	}
				// Returning false leaves the long press unconsumed, so on release the view's click
				// listener can still run and take the picture. The null-camera case above returns
				// true and consumes the press.
				return false;
	    	}
		});
	    
	    mOrientationListener=new OrientationEventListener(this)
	    {
			public void onOrientationChanged(int orientation) 
			{
				// Unknown readings, such as when the device lies flat, are dropped so the last
				// real angle is kept.
				if(orientation!=OrientationEventListener.ORIENTATION_UNKNOWN)
					mLastOrientation=orientation;
			}
	    };
	    // Paired with disable() in onDestroy.
	    mOrientationListener.enable();
	    
	    retake.setOnClickListener(new View.OnClickListener()
	    {	
	    	public void onClick(View view)
	    	{
	    		mCamera.startPreview();
	    		view.setEnabled(false);
	    		ok.setEnabled(false);
	    		mIsTaken=false;
	    		hint.setText(R.string.long_press_to_take);
	    	}
	    });
	    gallery.setOnClickListener(new View.OnClickListener()
	    {
			public void onClick(View v)
			{
				Intent intent=new Intent();
	    		intent.setClassName(MICCamActivity.this,GalleryTabActivity.class.getName());
	    		startActivity(intent);
			}
	    });
	    ok.setOnClickListener(new View.OnClickListener()
	    {
			public void onClick(View v)
			{
				if(mFile!=null)
				{
					Intent intent=new Intent();
		    		intent.setClassName(MICCamActivity.this,EditPhotoActivity.class.getName());
		    		intent.putExtra("fileName",mFile);
		    		startActivity(intent);
				}
				// After the hand-off both buttons are disabled; a new capture or Retake is needed
				// to enable them again.
				retake.setEnabled(false);
				ok.setEnabled(false);
			}
	    });
	    final ImageButton open=(ImageButton)findViewById(R.id.ImageButton_Open);
	    open.setOnClickListener(new View.OnClickListener()
	    {
			public void onClick(View v)
			{
				Intent intent=new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				// The picker's answer arrives in onActivityResult under INTENT_PICK_IMG.
				startActivityForResult(intent, INTENT_PICK_IMG);
			}
	    });
	    
	    about.setOnClickListener(new View.OnClickListener()
	    {
			public void onClick(View v)
			{
				Intent intent=new Intent();
				intent.setClassName(MICCamActivity.this,AboutActivity.class.getName());
				startActivity(intent);
			}
	    });
    }
	/**
	 * Creates the save folder when missing. A failure is only logged, so the later write fails and
	 * leaves mFile null.
	 */
	void CheckDir()
	{
		try
    	{
    		File directory=new File(
    				Environment.getExternalStorageDirectory().getPath()+DIRECTORY);
    		if(!directory.exists())
    		{
    			if(directory.mkdirs())
    				Log.i(TAG,"Create directory:"+directory.getPath());
    			else
    				Log.e(TAG,"Create directory failed");
    		}
    	}
    	catch(SecurityException e)
    	{
    		e.printStackTrace();
    	}
	}
	/**
	 * Runs on a worker thread. mFile is set only after the write and the MediaStore insert both
	 * succeed; on failure it is null, so no earlier photo is taken for this one.
	 */
	void SaveImage(byte data[])
	{
		CheckDir();
		mFile=null;
		
		// The name comes from the current time via MICUtils.GetDateTimeName.
		final String FILENAME=MICUtils.GetDateTimeName();
		File imgFile=new File(Environment.getExternalStorageDirectory().getPath()+DIRECTORY,FILENAME);
		try
		{
		    FileOutputStream fos=new FileOutputStream(imgFile);
		    try
		    {
		    	fos.write(data);
		    }
		    finally
		    {
		    	// The stream is closed even when the write throws; the exception still reaches the
		    	// catch blocks below.
		    	fos.close();
		    }
		    // Registers the written file in MediaStore with orientation 0 and no location; the
		    // returned Uri is not used.
		    MICUtils.SaveMediaEntry(this, imgFile.getPath(), "Mini instax cam",
	    			"Mini instax cam", "Mini instax cam", System.currentTimeMillis(),0,null);
		    mFile=imgFile.getPath();
		}
		catch(FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Only updates the hint text; the view is looked up again on each callback.
	 */
	Camera.AutoFocusCallback FocusCallback=new Camera.AutoFocusCallback()
	{
		public void onAutoFocus(boolean success,Camera camera)
		{
			TextView hint=(TextView)findViewById(R.id.TextView_Hint);
			
			if(success)
				hint.setText(R.string.focused);
			else
				hint.setText(R.string.fail_focus);
		}
	};
	
	/**
	 * Maps an angle to the nearest multiple of 90. Inputs 45..134 give 90, 135..224 give 180,
	 * 225..314 give 270, and anything else gives 0.
	 */
	int roundOrientation(int orientationInput)
	{
		int orientation=orientationInput;
		if(orientation==-1)
	    	orientation=0;

	    // The caller can pass up to 359+90=449; the modulo brings 360..449 back to 0..89.
	    orientation=orientation%360;
	    int retVal;
	    if(orientation<45)
	    	retVal=0;
	    else if(orientation<135)
	    	retVal=90;
	    else if(orientation<225)
	    	retVal=180;
	    else if(orientation<315)
	    	retVal=270;
	    else
	    	retVal=0;

	    return retVal;
	}
	@Override 
	protected void onStop()
	{
		super.onStop();
		
		if(mCamera!=null)
		{
			// The preview is detached before release so it no longer holds the released camera.
			mPreview.setCamera(null);
			mCamera.release();
			// Cleared so taps show the not-ready dialog until onStart opens the camera again.
			mCamera=null;
		}
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mOrientationListener.disable();
	}
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Reset on every start because a new camera is opened with a fresh preview.
		findViewById(R.id.ImageButton_Retake).setEnabled(false);
		findViewById(R.id.ImageButton_Ok).setEnabled(false);
		try
		{
			// Camera.open() throws RuntimeException when the camera cannot be opened, for example
			// when it is in use. The dialog then shows the exception text and mCamera stays null.
			mCamera=Camera.open();
			mPreview.setCamera(mCamera);
		}
		catch(RuntimeException e)
		{
			new AlertDialog.Builder(this)
		    	.setMessage(e.toString())
		    	.setNegativeButton(android.R.string.ok,null).show();
		}
	}
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		switch(requestCode)
		{
		case INTENT_PICK_IMG:
			if(resultCode==Activity.RESULT_OK)
			{
				// Each of the three failure cases below shows a dialog and returns without
				// changing mFile.
				if(data==null)
				{
					new AlertDialog.Builder(MICCamActivity.this)
	            		.setMessage(R.string.pick_img_failed)
	            		.setNegativeButton(R.string.failed_use_another,null).show();
					return;
				}
				Uri imgUri=data.getData();
				if(imgUri==null)
				{
					new AlertDialog.Builder(MICCamActivity.this)
	            		.setMessage(R.string.pick_img_failed)
	            		.setNegativeButton(R.string.confirm,null).show();
					return;
				}
				// Asks for the file path and MIME type; only column 0, the path, is read.
				Cursor cursor=getContentResolver().query(imgUri,new String[]{Images.ImageColumns.DATA, Images.ImageColumns.MIME_TYPE},null,null,null);
				if(cursor==null)
				{
					new AlertDialog.Builder(MICCamActivity.this)
	            		.setMessage(R.string.pick_img_failed)
	            		.setNegativeButton(R.string.failed_use_another,null).show();
					return;
				}
				try
				{
					if(cursor.moveToFirst())
					{
						// The picked path replaces any earlier photo's path in mFile.
						mFile=cursor.getString(0);
						if(mFile!=null)
						{
							// Null and empty paths are not passed to the filter screen.
							if(!mFile.equals(""))
							{
								Intent intent=new Intent();
					    		intent.setClassName(this,FilterSelectionActivity.class.getName());
					    		intent.putExtra("fileName",mFile);
					    		startActivity(intent);
							}
						}
					}
				}
				finally
				{
					// Closed in finally so the cursor is released even if reading it throws.
					cursor.close();
				}
			}
			break;
		}
	}
}
