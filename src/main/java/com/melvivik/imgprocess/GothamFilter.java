/*
 * Recolors a photo with a colorize step and two level adjustments, then mounts it in a film frame
 * chosen by orientation. A portrait frame is decoded when width is less than height and a
 * landscape one otherwise, so square photos get the landscape frame. The photo is scaled into a
 * fixed rectangle, and the frame, optionally tinted, is drawn on top.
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

public class GothamFilter extends InstaxMini {

	public GothamFilter()
	{
		AddFilters();
	}
	
	void AddFilters()
	{
		AddFilter(new ColorizeFilter(1f,231,0.06f));
		// Filters run in the order added, so this per-channel level step sees the colorized
		// pixels.
		AddFilter(new AdjustLevelFilter(new int[]{29,16,1},new int[]{225,229,255},new int[]{0,0,0},new int[]{255,255,255},new float[]{1.11f,1.03f,1.0f}));		
		AddFilter(new AdjustLevelFilter(86,255,0,255,1.71f));
	}

	@Override
	public Bitmap ApplyFrame(Context context, Bitmap bitmap,FilmFrameConfig config) {

		BitmapFactory.Options option=new BitmapFactory.Options();
		option.inDensity=DisplayMetrics.DENSITY_HIGH;
		option.inTargetDensity=DisplayMetrics.DENSITY_HIGH;
		Canvas canvas=new Canvas();
		canvas.setDensity(DisplayMetrics.DENSITY_HIGH);
		
		Bitmap filmBitmap;
		Bitmap result;
		if(bitmap.getWidth()<bitmap.getHeight())
		{
			filmBitmap=BitmapFactory.decodeResource(context.getResources(), R.drawable.flim_flate,option);
			Paint filmPaint=new Paint();
			if(config!=null){
				// LightingColorFilter with add 0 multiplies the RGB of each frame pixel by the
				// matching channel of the chosen color.
				if(config.IsColor)
					filmPaint.setColorFilter(new LightingColorFilter(config.GetColor(),0));
				if(config.IsReflection)
				{}
			}
			// The result matches the frame's pixel size. The decode options keep the drawable
			// unscaled, so the fixed photo rectangle lines up in pixels.
			result=Bitmap.createBitmap(filmBitmap.getWidth(),filmBitmap.getHeight(),Bitmap.Config.ARGB_8888);
			result.setDensity(DisplayMetrics.DENSITY_HIGH);
		
			canvas.setBitmap(result);
			Paint paint=new Paint();
			paint.setAntiAlias(true);
		
			// The photo is stretched into a 460x620 window whatever its own aspect ratio.
			canvas.drawBitmap(bitmap, new Rect(0,0,bitmap.getWidth(),bitmap.getHeight()), new Rect(39,74,499,694),paint);
			canvas.drawBitmap(filmBitmap, 0, 0,filmPaint);
			// The frame bitmap is no longer needed once it has been drawn into result.
			filmBitmap.recycle();
		}
		else
		{
			filmBitmap=BitmapFactory.decodeResource(context.getResources(), R.drawable.flim_flate_h,option);
			Paint filmPaint=new Paint();
			if(config!=null){
				if(config.IsColor)
					filmPaint.setColorFilter(new LightingColorFilter(config.GetColor(),0));
				if(config.IsReflection)
				{}
			}
			result=Bitmap.createBitmap(filmBitmap.getWidth(),filmBitmap.getHeight(),Bitmap.Config.ARGB_8888);
			result.setDensity(DisplayMetrics.DENSITY_HIGH);
	
			canvas.setBitmap(result);
			Paint paint=new Paint();
			paint.setAntiAlias(true);
		
			// The landscape window is 620x463.
			canvas.drawBitmap(bitmap, new Rect(0,0,bitmap.getWidth(),bitmap.getHeight()), new Rect(74,39,694,502),paint);
			canvas.drawBitmap(filmBitmap, 0, 0,filmPaint);
			filmBitmap.recycle();
		}
		
		System.gc();
		return result;
	}

}
