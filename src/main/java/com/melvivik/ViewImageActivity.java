/*
 * Shows a local image file in a zoomable viewer and shares it as a media-store image. The bitmap
 * comes back from the retained instance when the screen is recreated with saved state, and is
 * otherwise decoded from the intent's fileName. The intent's id is required to open the screen and
 * builds the share URI.
 */
package com.melvivik;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ZoomControls;

import com.melvivik.view.ImageViewer;

public class ViewImageActivity extends Activity
{
	Bitmap mImage;
	/**
	 * Media-store id from the intent; -1 when it is missing, which closes the screen if no bitmap
	 * was retained.
	 */
	long mId;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.image_viewer);
		// The retained bitmap is only read when saved state exists, that is after the screen has
		// been recreated.
		if (savedInstanceState != null)
		{
			mImage = (Bitmap) getLastNonConfigurationInstance();
		}
		
		final ImageViewer viewer = (ImageViewer) findViewById(R.id.ImageViewer);
		mId = getIntent().getLongExtra("id", -1);
		if (mImage == null)
		{
			String fileName = getIntent().getStringExtra("fileName");
			if (fileName == null || mId == -1)
			{
				finish();
			}
			else
			{
				mImage = BitmapFactory.decodeFile(fileName);
				viewer.setImageBitmap(mImage);
			}
		}
		else
		{
			viewer.setImageBitmap(mImage);
		}

		ZoomControls zoom = (ZoomControls) findViewById(R.id.ZoomControls);
		zoom.setOnZoomInClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				viewer.ZoomIn();
			}
		});
		zoom.setOnZoomOutClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				viewer.ZoomOut();
			}
		});
		ImageButton share = (ImageButton) findViewById(R.id.ImageButton_Share);
		share.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				StartShareIntent();
			}
		});
		super.onCreate(savedInstanceState);
	}
	
	void StartShareIntent()
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/jpeg");
		// The content URI is the external images URI with mId appended, so id 42 gives a URI
		// ending in /42.
		intent.putExtra(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mId));
		startActivity(intent);
	}

	/**
	 * The image is too large for the saved state, so a recreated screen gets it directly. After
	 * the process has gone, it is decoded again from the intent's file.
	 */
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		return mImage;
	}

	@Override
	public void onBackPressed()
	{
		// Calls finish and then also lets the default back handling run.
		finish();
		super.onBackPressed();
	}
}
