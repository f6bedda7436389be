/*
 * Builds a filter that first darkens the edges with a radial vignette and then recolors the result
 * through separate red, green and blue curves. The constructor registers the curve filter and the
 * vignette. Process draws before filtering, the reverse of Filter.Process, which filters first.
 */
package com.melvivik.imgprocess;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;

public class DianaFFilter extends InstaxMini 
{
	
	public DianaFFilter()
	{
		AddFilters();
		AddDraw();
	}
	
	void AddFilters()
	{
		Curve[] curveRGB = new Curve[3];
		curveRGB[0] =new Curve(new float[]{73f/255,200/255f},new float[]{0f/255,255f/255});
		curveRGB[1] = new Curve();
		curveRGB[1].addKnot(180/255f,191/255f);
		curveRGB[2] = new Curve();
		curveRGB[2].addKnot(200/255f,173/255f);
		AddFilter(new CurveFilter(curveRGB));
	}

	@Override
	public Bitmap Process(Bitmap input) {
		
		Bitmap canvas=Draw(input);

		int[] data;
		
		int width=canvas.getWidth();
		int height=canvas.getHeight();
		data=new int[width*height];
	
		canvas.getPixels(data, 0, width, 0, 0, width, height);
	
		for(CompositeFilter filter: mFilters)
			data=filter.Filter(data, width, height);
		
		input=Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		input.setDensity(DisplayMetrics.DENSITY_HIGH);
		
		input.setPixels(data, 0, width, 0, 0, width, height);
	
		return input;
	}

	void AddDraw()
	{
		// The center color is fully transparent black and the edge is black at alpha 128, so the
		// middle of the photo is left untouched.
		AddDraw(new DrawVignettEffectCustom(new int[]{Color.argb(0, 0, 0, 0),Color.argb(128, 0, 0, 0)},new float[]{0f,1f}));
	}
}
