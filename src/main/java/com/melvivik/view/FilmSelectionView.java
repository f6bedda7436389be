/*
 * Holds a frame bitmap, the filtered photo and an optional watermark, all in unscaled frame
 * pixels, and rebuilds a fill Paint through Update whenever a colour, watermark, mode, blend or
 * level changes. onDraw fits the frame into the view with mPose, places the photo in a fixed
 * rectangle of the frame and paints the fill over the frame alone. init has to run first: without
 * a frame nothing is drawn and the fill is a plain Paint. While editing in NORMAL mode, a drag
 * moves the watermark in frame coordinates.
 */
package com.melvivik.view;

import android.content.Context;
import android.graphics.BlendMode;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.melvivik.R;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Preview of the film frame with its colour (solid or a vertical gradient) and an optional
 * watermark. result() hands the same settings on as a Paint in frame pixels.
 */
public class FilmSelectionView extends View {

	public enum WatermarkMode {
		NORMAL, TILE, SCALE
	}

	public static class FilmFormat {
		public boolean hasWatermark;
		public String watermarkFile;
		public boolean download;
		public Paint filmPaint;
	}

	boolean mVertical;
	Bitmap mFrame;
	Bitmap mPhoto;
	Bitmap mWatermark;
	Paint mFillPaint;
	int mSingleColor = 0xffffffff;
	int mGradientColor1 = 0xffffffff;
	int mGradientColor2 = 0xffffffff;
	boolean mGradient;
	String mWatermarkFile;
	boolean mDownload;
	WatermarkMode mMode = WatermarkMode.NORMAL;
	PorterDuff.Mode mBlendMode = PorterDuff.Mode.SRC_ATOP;
	/**
	 * Watermark alpha, 0..255, applied through Paint.setAlpha.
	 */
	int mWatermarkLevel = 255;
	boolean mEditing;
	/**
	 * Top-left corner of the watermark in frame pixels, used only in NORMAL mode.
	 */
	float mWatermarkX, mWatermarkY;
	float mDownX, mDownY;
	Matrix mPose = new Matrix();

	public FilmSelectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	BitmapFactory.Options FrameOptions() {
		BitmapFactory.Options option = new BitmapFactory.Options();
		// Equal source and target densities stop BitmapFactory from rescaling while decoding.
		option.inDensity = DisplayMetrics.DENSITY_HIGH;
		option.inTargetDensity = DisplayMetrics.DENSITY_HIGH;
		return option;
	}

	// Frame pixels are drawn 1:1 whatever the screen density; the preview scales through mPose.
	static void Unscaled(Bitmap bitmap) {
		if (bitmap != null)
			bitmap.setDensity(Bitmap.DENSITY_NONE);
	}

	public void init(boolean vertical) {
		mVertical = vertical;
		mFrame = BitmapFactory.decodeResource(getResources(),
				vertical ? R.drawable.film_flate2 : R.drawable.film_flateh2, FrameOptions());
		try {
			InputStream in = getContext().openFileInput("filteredImage");
			// The photo is read from the app-private file "filteredImage"; any failure, a missing
			// file included, leaves mPhoto null and the frame is drawn without a photo.
			mPhoto = BitmapFactory.decodeStream(in, new Rect(), FrameOptions());
			in.close();
		} catch (Exception e) {
			mPhoto = null;
		}
		Unscaled(mFrame);
		Unscaled(mPhoto);
		Update();
	}

	public void setSingleColor(int color) {
		mSingleColor = color;
		// Choosing a solid colour switches the gradient off; the gradient colours are kept for a
		// later switch back.
		mGradient = false;
		Update();
	}

	public int getSingleColor() {
		return mSingleColor;
	}

	public int getGradientColor1() {
		return mGradientColor1;
	}

	public void setGradientColor1(int color) {
		mGradientColor1 = color;
		mGradient = true;
		Update();
	}

	public int getGradientColor2() {
		return mGradientColor2;
	}

	public void setGradientColor2(int color) {
		mGradientColor2 = color;
		mGradient = true;
		Update();
	}

	/** file null clears the watermark; download true reads an app-private file, else a path. */
	public void setFilmWatermark(String file, boolean download) {
		mWatermarkFile = file;
		mDownload = download;
		mWatermark = null;
		if (file != null) {
			if (download) {
				try {
					InputStream in = getContext().openFileInput(file);
					mWatermark = BitmapFactory.decodeStream(in, new Rect(), FrameOptions());
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			} else {
				mWatermark = BitmapFactory.decodeFile(file, FrameOptions());
			}
		}
		Unscaled(mWatermark);
		if (mWatermark != null && mFrame != null) {
			// A new watermark starts centred on the frame: a 100x50 mark on a 540x768 frame lands
			// at (220, 359). Without a frame, the old position is kept.
			mWatermarkX = (mFrame.getWidth() - mWatermark.getWidth()) / 2f;
			mWatermarkY = (mFrame.getHeight() - mWatermark.getHeight()) / 2f;
		}
		Update();
	}

	public void setEditing(boolean editing) {
		mEditing = editing;
	}

	public void setWatermarkMode(WatermarkMode mode) {
		mMode = mode;
		Update();
	}

	public void setBlendMode(PorterDuff.Mode mode) {
		mBlendMode = mode;
		Update();
	}

	public int getWatermarkLevel() {
		return mWatermarkLevel;
	}

	public void setWatermarkLevel(int level) {
		mWatermarkLevel = level;
		Update();
	}

	public FilmFormat result() {
		FilmFormat ff = new FilmFormat();
		// hasWatermark tells whether the file decoded, so it can be false while watermarkFile is
		// set.
		ff.hasWatermark = mWatermark != null;
		ff.watermarkFile = mWatermarkFile;
		ff.download = mDownload;
		// A fresh paint built now, separate from the preview's mFillPaint.
		ff.filmPaint = MakeFillPaint();
		return ff;
	}

	/** Frees the preview's bitmaps; paints handed out by result() keep their own. */
	public void release() {
		if (mFrame != null)
			mFrame.recycle();
		if (mPhoto != null)
			mPhoto.recycle();
		if (mWatermark != null)
			mWatermark.recycle();
		mFrame = mPhoto = mWatermark = null;
		mFillPaint = null;
	}

	void Update() {
		mFillPaint = MakeFillPaint();
		invalidate();
	}

	/**
	 * A frame-sized fill (colour or gradient, then the watermark) as a shader, drawn SRC_ATOP so
	 * that only the frame's opaque pixels change.
	 */
	Paint MakeFillPaint() {
		if (mFrame == null)
			return new Paint();
		int w = mFrame.getWidth(), h = mFrame.getHeight();
		// Each call allocates a new frame-sized ARGB_8888 bitmap at 4 bytes per pixel, so each
		// Update allocates one.
		Bitmap fill = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(fill);
		Paint color = new Paint();
		if (mGradient)
			color.setShader(new LinearGradient(0, 0, 0, h, mGradientColor1, mGradientColor2, Shader.TileMode.CLAMP));
		else
			color.setColor(mSingleColor);
		canvas.drawRect(0, 0, w, h, color);
		if (mWatermark != null && !mWatermark.isRecycled()) {
			Paint mark = new Paint(Paint.FILTER_BITMAP_FLAG);
			mark.setAlpha(mWatermarkLevel);
			// MULTIPLY goes through Paint.setBlendMode, available from API 29; every other mode
			// goes through a PorterDuffXfermode.
			if (mBlendMode == PorterDuff.Mode.MULTIPLY)
				mark.setBlendMode(BlendMode.MULTIPLY);
			else
				mark.setXfermode(new PorterDuffXfermode(mBlendMode));
			// TILE repeats the mark from the frame's top left, SCALE stretches it over the whole
			// frame whatever its aspect, and NORMAL draws it once at mWatermarkX/Y.
			switch (mMode) {
			case TILE:
				mark.setShader(new BitmapShader(mWatermark, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
				canvas.drawRect(0, 0, w, h, mark);
				break;
			case SCALE:
				canvas.drawBitmap(mWatermark, null, new RectF(0, 0, w, h), mark);
				break;
			default:
				canvas.drawBitmap(mWatermark, mWatermarkX, mWatermarkY, mark);
			}
		}
		Paint paint = new Paint();
		paint.setShader(new BitmapShader(fill, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
		return paint;
	}

	void UpdatePose() {
		// Takes the largest uniform scale that fits the frame in the view, then centres it. A
		// 540x768 frame in a 1080x1200 view scales by min(2, 1.5625) = 1.5625 and shifts right by
		// (1080 - 843.75)/2 ≈ 118.
		float scale = Math.min(getWidth() / (float) mFrame.getWidth(), getHeight() / (float) mFrame.getHeight());
		mPose.setScale(scale, scale);
		mPose.postTranslate((getWidth() - mFrame.getWidth() * scale) / 2, (getHeight() - mFrame.getHeight() * scale) / 2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mFrame == null || mFrame.isRecycled())
			return;
		UpdatePose();
		canvas.save();
		canvas.concat(mPose);
		if (mPhoto != null)
			canvas.drawBitmap(mPhoto, null,
					mVertical ? new RectF(39, 74, 501, 694) : new RectF(74, 39, 694, 501), null);
		// The layer isolates the frame, so the SRC_ATOP fill tints only the frame's opaque pixels
		// and leaves the photo beneath untouched; drawn straight onto the canvas, the fill would
		// also cover the photo.
		int count = canvas.saveLayer(0, 0, mFrame.getWidth(), mFrame.getHeight(), null);
		canvas.drawBitmap(mFrame, 0, 0, null);
		canvas.drawRect(0, 0, mFrame.getWidth(), mFrame.getHeight(), mFillPaint);
		canvas.restoreToCount(count);
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A drag moves the watermark only while editing, in NORMAL mode, with a watermark present;
		// otherwise the view's default handling applies.
		if (!mEditing || mMode != WatermarkMode.NORMAL || mWatermark == null)
			return super.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			UpdatePose();
			// mapRadius(1) returns the preview scale, and dividing by it turns view movement into
			// frame pixels: at scale 0.5, a 10-pixel drag moves the mark 20 frame pixels.
			float scale = mPose.mapRadius(1f);
			mWatermarkX += (event.getX() - mDownX) / scale;
			mWatermarkY += (event.getY() - mDownY) / scale;
			Update();
			// fall through: the point becomes the base of the next move
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mDownY = event.getY();
			break;
		}
		return true;
	}
}
