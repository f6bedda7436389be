/*
 * Remaps pixel colors through per-channel lookup tables built from curves, over a whole packed
 * pixel array or one pixel at a time. The single-curve constructor shares one table across red,
 * green and blue.
 */
package com.melvivik.imgprocess;

public class CurveFilter implements CompositeFilter{

	private int tempR,tempG,tempB;
	int[] RCurve; 
	int[] GCurve;
	int[] BCurve;
	
	public CurveFilter(Curve curve)
	{
		RCurve=curve.makeTable();
		GCurve=RCurve;
		BCurve=RCurve;
	}
	
	public CurveFilter(Curve[] curveRGB)
	{
		RCurve=curveRGB[0].makeTable();
		GCurve=curveRGB[1].makeTable();
		BCurve=curveRGB[2].makeTable();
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
				
				int R=RCurve[r];
				int G=GCurve[g];
				int B=BCurve[b];
				
				// Alpha is always written as 0xff, so any transparency in the input is dropped.
				rgbdata[index]=(0xff<<24)|(R<<16)|(G<<8)|B;
			}
		}
		return rgbdata;
	}

	@Override
	public int FilterPixel(int index, int r, int g, int b) {
		
		tempR=RCurve[r];
		tempG=GCurve[g];
		tempB=BCurve[b];
		return  (0xff<<24)|(tempR<<16)|(tempG<<8)|tempB;
	}
	 
}
