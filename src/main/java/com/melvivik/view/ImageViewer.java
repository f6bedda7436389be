/*
 * Keeps one matrix, mPose, from image to view coordinates, and draws the bitmap through it.
 * setImageBitmap and size changes reset the matrix to a centred fit, drags add translation, and
 * zoom steps add scale; each change also refreshes mInverse.
 */
package com.melvivik.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a bitmap through mPose (image to view); a drag pans it and ZoomIn/ZoomOut scale it about
 * the view centre. mInverse is always the inverse of mPose.
 */
public class ImageViewer extends View {
	static final float ZOOM_STEP = 1.25f;
	/**
	 * These bounds apply to the pose's x scale; a step that would leave 0.1..10 is refused
	 * entirely rather than clamped.
	 */
	static final float MIN_SCALE = 0.1f;
	static final float MAX_SCALE = 10f;

	Matrix mPose = new Matrix();
	Matrix mInverse = new Matrix();
	float mDownX, mDownY;
	Bitmap mImage;
	Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public ImageViewer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ImageViewer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setImageBitmap(Bitmap image) {
		mImage = image;
		FitImage();
		invalidate();
	}

	// Centres the image and scales it to fit inside the view.
	void FitImage() {
		// Before layout the view is 0x0, so the fit waits for onSizeChanged, which calls this
		// again.
		if (mImage == null || getWidth() == 0 || getHeight() == 0)
			return;
		mPose.setRectToRect(new RectF(0, 0, mImage.getWidth(), mImage.getHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		UpdateInverse();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		FitImage();
	}

	void UpdateInverse() {
		mPose.invert(mInverse);
	}

	public void ZoomIn() {
		Zoom(ZOOM_STEP);
	}

	public void ZoomOut() {
		Zoom(1 / ZOOM_STEP);
	}

	void Zoom(float factor) {
		float[] values = new float[9];
		mPose.getValues(values);
		// MSCALE_X holds the scale because the pose only ever gets scale and translation. Starting
		// from a scale of 9, ZoomIn would reach 11.25 and is ignored.
		float scale = values[Matrix.MSCALE_X] * factor;
		if (scale < MIN_SCALE || scale > MAX_SCALE)
			return;
		// Scaling about the view centre keeps the image point under the centre in place.
		mPose.postScale(factor, factor, getWidth() / 2f, getHeight() / 2f);
		UpdateInverse();
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mDownY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Adds only the movement since the previous event and then moves the base point, so
			// successive moves add up to the whole drag.
			mPose.postTranslate(event.getX() - mDownX, event.getY() - mDownY);
			mDownX = event.getX();
			mDownY = event.getY();
			UpdateInverse();
			invalidate();
			break;
		}
		// Returning true for every action, DOWN included, is what lets the view receive the MOVE
		// events that follow.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mImage == null)
			return;
		canvas.save();
		canvas.concat(mPose);
		canvas.drawBitmap(mImage, 0, 0, mPaint);
		canvas.restore();
	}
}
