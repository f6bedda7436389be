/*
 * Builds a fixed chain of image adjustments at construction and frames a processed photo inside a
 * border image. The constructor registers ten AdjustLevelFilter, BrightnessFilter, ContrastFilter
 * and ColorMultiplyFilter steps with hard-coded values through AddFilter. ApplyFrame picks a
 * portrait or landscape border by the photo's shape and stretches the photo into a fixed window of
 * a canvas the size of that border. It then paints the border over the photo, tinted when the
 * config asks.
 */
package com.melvivik.imgprocess;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.melvivik.R;

public class XPro2Filter extends InstaxMini {

	public XPro2Filter() {
		super();

		AddFilters();
	}

	/**
	 * Each AddFilter call appends one step, so inserting or moving a call changes which step
	 * follows which.
	 */
	void AddFilters() {
		AdjustLevelFilter inputLevel = new AdjustLevelFilter(new int[] { 25,0,0 }, new int[] { 255, 255, 255 },
				new int[] {0,0,45 }, new int[] { 255, 255,255 }, new float[] { 1.09f, 1.06f, 1.15f });
		AddFilter(inputLevel);

		AdjustLevelFilter saturation = new AdjustLevelFilter(0,255,0,255,0.77f);
		AddFilter(saturation);
		
		BrightnessFilter brightness = new BrightnessFilter(12);
		AddFilter(brightness);

		ContrastFilter contrast = new ContrastFilter(0.2f);
		AddFilter(contrast);
		
		AdjustLevelFilter warmnessfilter = new AdjustLevelFilter(
				new int[] { 49, 0, 0 },
				new int[] { 255, 255, 255 }, new int[] {  11,0, 56 },new int[] {232,250,238},
				new float[] { 2.35f, 1.15f, 0.58f });
		AddFilter(warmnessfilter);

		AdjustLevelFilter inputLevel2 = new AdjustLevelFilter(15,243,0,238,1.03f);
		AddFilter(inputLevel2);

		ContrastFilter contrast2 = new ContrastFilter(0.1f);
		AddFilter(contrast2);

		AdjustLevelFilter tone = new AdjustLevelFilter(new int[] { 0, 0, 0 },
				new int[] { 255, 255, 255 },
				new int[] { 0,0, 0 }, new int[] { 255, 255,241 },
				new float[] { 1.0f,1.0f, 1.0f });
		AddFilter(tone);
		
		AdjustLevelFilter grain = new AdjustLevelFilter(new int[] { 0,0,0 }, new int[] {  255,255,255  },
				new int[] { 0,0, 14 }, new int[] {  255,255,255  },
				new float[] { 1.0f,1.0f, 1.0f });
		AddFilter(grain);

		ColorMultiplyFilter colormultiply = new ColorMultiplyFilter(252,255,235, 1.0f);
		AddFilter(colormultiply);
	}
	
	

	/**
	 * Returns a new ARGB_8888 bitmap sized to the decoded border; original_bitmap is only read,
	 * and a null config leaves the border untinted.
	 */
	@Override
	public Bitmap ApplyFrame(Context context, Bitmap original_bitmap,
			FilmFrameConfig config) {
		Bitmap canvasBitmap = null, borde = null;
		BitmapFactory.Options op = new BitmapFactory.Options();
		// Equal inDensity and inTargetDensity stop BitmapFactory from scaling the resource, so the
		// border keeps its pixel size and the hard-coded window rectangles match it on every
		// screen density.
		op.inDensity = DisplayMetrics.DENSITY_HIGH;
		op.inTargetDensity = DisplayMetrics.DENSITY_HIGH;
		Canvas c = new Canvas();
		c.setDensity(DisplayMetrics.DENSITY_HIGH);
		

		// Only a strictly taller-than-wide photo takes the portrait border; a square photo such as
		// 800x800 goes to the landscape branch.
		if (original_bitmap.getWidth() < original_bitmap.getHeight()) {
			borde = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.flim_flate, op);

			// Tint the frame with the configured color
			Paint mPaint = new Paint();
			if (config != null) {
				// LightingColorFilter(color, 0) multiplies each RGB channel of the border by the
				// colour's channel and adds nothing, so white parts take the colour and black
				// stays black.
				if (config.IsColor)
					mPaint.setColorFilter(new LightingColorFilter(config
							.GetColor(), 0));
				if (config.IsReflection) {

				}
			}

			canvasBitmap = Bitmap.createBitmap(borde.getWidth(),
					borde.getHeight(), Bitmap.Config.ARGB_8888);
			canvasBitmap.setDensity(DisplayMetrics.DENSITY_HIGH);
			c.setBitmap(canvasBitmap);

			Paint paint = new Paint();
			paint.setAntiAlias(true);

			int srcX = original_bitmap.getWidth();
			int srcY = original_bitmap.getHeight();

			Rect TramaSrc = new Rect(0, 0, srcX, srcY);
			// The whole photo is stretched into this 460x620 window without keeping its aspect: a
			// 1000x1500 photo is scaled by 0.46 across and about 0.413 down.
			Rect TramaDst = new Rect(39, 74, 499, 694);

			c.drawBitmap(original_bitmap, TramaSrc, TramaDst, paint);
			// The border is drawn second, so it covers the photo wherever its pixels are opaque.
			c.drawBitmap(borde, 0, 0, mPaint);

			borde.recycle();
			
		} else {
			borde = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.flim_flate_h, op);

			// Tint the frame with the configured color
			Paint mPaint = new Paint();
			if (config != null) {
				if (config.IsColor)
					mPaint.setColorFilter(new LightingColorFilter(config
							.GetColor(), 0));
				if (config.IsReflection) {

				}
			}

			canvasBitmap = Bitmap.createBitmap(borde.getWidth(),
					borde.getHeight(), Bitmap.Config.ARGB_8888);
			canvasBitmap.setDensity(DisplayMetrics.DENSITY_HIGH);
			c.setBitmap(canvasBitmap);

			Paint paint = new Paint();
			paint.setAntiAlias(true);

			int srcX = original_bitmap.getWidth();
			int srcY = original_bitmap.getHeight();

			Rect TramaSrc = new Rect(0, 0, srcX, srcY);
			// The landscape window is 620x463.
			Rect TramaDst = new Rect(74, 39, 694, 502);

			c.drawBitmap(original_bitmap, TramaSrc, TramaDst, paint);
			c.drawBitmap(borde, 0, 0, mPaint);

			borde.recycle();
		}

		System.gc();

		return canvasBitmap;
	}

	

	

}
