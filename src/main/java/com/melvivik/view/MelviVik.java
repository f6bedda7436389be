/*
 * Stacks a full-size SurfaceView under a full-size ImageView that takes clicks and long clicks, so
 * touches land on the film image while the camera draws beneath it. setCamera and the
 * SurfaceHolder callbacks both end in StartPreview. StartPreview runs only when mCamera is set and
 * mHasSurface is true, so whichever of the two arrives second starts the preview.
 */
package com.melvivik.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.melvivik.R;

import java.io.IOException;

/**
 * The camera preview under the instant-film frame. It owns the preview surface: the preview starts
 * once both the camera and the surface exist, in either order, and stops when the camera is taken
 * away.
 */
public class MelviVik extends FrameLayout implements SurfaceHolder.Callback {
	final String TAG = "MelviVik";
	SurfaceView mSurface;
	ImageView mFilm;
	Camera mCamera;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed; setPreviewDisplay needs a live
	 * surface, so StartPreview waits on this flag.
	 */
	boolean mHasSurface;

	public MelviVik(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSurface = new SurfaceView(context);
		mSurface.getHolder().addCallback(this);
		addView(mSurface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mFilm = new ImageView(context);
		mFilm.setImageResource(R.drawable.selector_film);
		mFilm.setScaleType(ImageView.ScaleType.FIT_XY);
		mFilm.setClickable(true);
		mFilm.setLongClickable(true);
		addView(mFilm, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public ImageView GetFilmView() {
		return mFilm;
	}

	public void setCamera(Camera camera) {
		// Passing null stops the running preview before the field is cleared, since afterwards no
		// reference is left to stop it with.
		if (mCamera != null && camera == null)
			mCamera.stopPreview();
		mCamera = camera;
		StartPreview();
	}

	void StartPreview() {
		if (mCamera == null || !mHasSurface)
			return;
		// Camera failures are logged under TAG and swallowed, leaving the preview off without
		// throwing to the caller.
		try {
			mCamera.setPreviewDisplay(mSurface.getHolder());
			mCamera.startPreview();
		} catch (IOException e) {
			Log.e(TAG, e.toString());
		} catch (RuntimeException e) {
			Log.e(TAG, e.toString());
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		mHasSurface = true;
		StartPreview();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		mHasSurface = false;
		if (mCamera != null)
			mCamera.stopPreview();
	}
}
