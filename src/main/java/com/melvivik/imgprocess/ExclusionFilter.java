/*
 * Blends each channel with the pixel's own luminance using the exclusion formula in Filter, then
 * mixes the result back with the original channel by mAlpha.
 */
package com.melvivik.imgprocess;

public class ExclusionFilter implements CompositeFilter{

	float mAlpha;

	/**
	 * Scratch results written by FilterPixel; each call overwrites them.
	 */
	private int tempR,tempG,tempB;
	
	public ExclusionFilter(float alpha)
	{
		mAlpha=alpha;
	}
	
	@Override
	public int[] Filter(int[] rgbdata, int width, int height) {
		for(int y=0;y<height;y++)
		{
			for(int x=0;x<width;x++)
			{
				int index=y*width+x;			
							
				int r=(rgbdata[index]>>16)&0xff;
				int g=(rgbdata[index]>>8)&0xff;
				int b=rgbdata[index]&0xff;
				
				// Weighted luminance, truncated. The weights sum to 1, so gray stays within
				// 0..255.
				int gray=(int)(r *0.3+g*0.59+b*0.11);
	
				int R=Filter.Exclusion(gray,r,mAlpha);
				int G=Filter.Exclusion(gray,g,mAlpha);
				int B=Filter.Exclusion(gray,b,mAlpha);
				rgbdata[index]=(0xff<<24)|(R<<16)|(G<<8)|B;
			}
		}
		return rgbdata;
	}

	@Override
	public int FilterPixel(int index, int r, int g, int b) {
		int gray=(int)(r *0.3+g*0.59+b*0.11);
	
		tempR=Filter.Exclusion(gray,r,mAlpha);
		tempG=Filter.Exclusion(gray,g,mAlpha);
		tempB=Filter.Exclusion(gray,b,mAlpha);
		return  (0xff<<24)|(tempR<<16)|(tempG<<8)|tempB;
	}

}
