/*
 * Stamps a film image onto a mutable copy of the photo ten times, each at a time-seeded random
 * angle from -45 to 44 degrees. It returns the copy and leaves the input bitmap as it was.
 */
package com.melvivik.imgprocess;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.DisplayMetrics;

import com.melvivik.R;

import java.util.Random;

public class FilmOverEffect extends Filter {

	final int FilmNumber=10;
	final int FilmWidth=108;
	final int FilmHeight=170;
	
	@Override
	public Bitmap ApplyFrame(Context context, Bitmap bitmap, FilmFrameConfig config) {
		
		BitmapFactory.Options option=new BitmapFactory.Options();
		// Equal source and target densities keep the decoded drawable at its pixel size, so scale
		// is computed from the file's real width.
		option.inDensity=DisplayMetrics.DENSITY_HIGH;
		option.inTargetDensity=DisplayMetrics.DENSITY_HIGH;
		
		Bitmap filmBitmap=BitmapFactory.decodeResource(context.getResources(), R.drawable.mini7s_film,option);
		Bitmap result=bitmap.copy(bitmap.getConfig(), true);
		Canvas canvas=new Canvas(result);
		
		Random rand=new Random(System.currentTimeMillis());
		Paint paint=new Paint();
		paint.setAntiAlias(true);
		Matrix matrix=new Matrix();
		
		float scale=FilmWidth/(float)filmBitmap.getWidth();

		for(int i=0;i<FilmNumber;i++)
		{
			int x = result.getWidth() / 2;
			int y = result.getHeight() / 2;
			
			int r = rand.nextInt(90)-45;
			// Pre-concatenation applies the steps to image points in reverse: scale to FilmWidth
			// wide, rotate about (54, 85), then translate so that pivot sits at the photo's
			// center.
			matrix.setTranslate( x-FilmWidth/2, y-FilmHeight/2);
			matrix.preRotate(r, FilmWidth/2, FilmHeight/2);
			matrix.preScale(scale, scale);
			canvas.drawBitmap(filmBitmap, matrix,paint);
		}
		
		
		return result;
		
	}
}
