/*
 * Base pipeline that reads a bitmap into a packed ARGB array and passes it through the registered
 * pixel filters in the order they were added. It then writes a new high-density bitmap and paints
 * the registered draw effects over it. Subclasses register their steps in constructors and may
 * override Process, Draw or the instance ApplyFrame. Static helpers cover framing, gray
 * conversion, channel clamps, exclusion blending and HSV and CMYK conversion.
 */
package com.melvivik.imgprocess;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import java.util.ArrayList;

public class Filter {

	ArrayList<CompositeFilter> mFilters;
	ArrayList<DrawComponent> mDraws;
	
	public Filter()
	{
		mFilters=new ArrayList<CompositeFilter>();
		mDraws=new ArrayList<DrawComponent>();
	}
	
	public void AddFilter(CompositeFilter add)
	{
		mFilters.add(add);	
	}
	
	public void AddDraw(DrawComponent add)
	{
		mDraws.add(add);
	}
	
	public Bitmap Process(Bitmap input) {
		int[] data;
		int width=input.getWidth();
		int height=input.getHeight();
		data=new int[width*height];
		
		input.getPixels(data, 0, width, 0, 0, width, height);
	
		// Each filter may change the array in place or return a new one; only the returned
		// reference is passed on to the next filter.
		for(CompositeFilter filter: mFilters)
			data=filter.Filter(data, width, height);
		
		// Output is always a fresh ARGB_8888 bitmap at high density, and the input bitmap is not
		// modified.
		input=Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		input.setDensity(DisplayMetrics.DENSITY_HIGH);
		input.setPixels(data, 0, width, 0, 0, width, height);
		
		return	Draw(input);
	}
	
	
	public Bitmap Draw(Bitmap input) {
		
		Bitmap result;
		
		// With no draw components, the same bitmap object is returned rather than a copy.
		if(mDraws.size()==0)
			result=input;
		else
		{
			result=Bitmap.createBitmap(input.getWidth(),input.getHeight(),Bitmap.Config.ARGB_8888);
			result.setDensity(DisplayMetrics.DENSITY_HIGH);
			
			Canvas canvas=new Canvas();
			canvas.setDensity(DisplayMetrics.DENSITY_HIGH);
			canvas.setBitmap(result);
			
			Paint paint=new Paint();
			paint.setAntiAlias(true);
		
			canvas.drawBitmap(input, 0,0, paint);
		
			for(DrawComponent draw: mDraws)
				draw.Draw(canvas, 0, 0, input.getWidth(), input.getHeight());
		}
		return result;
	}
	
	
	public Bitmap ApplyFrame(Context context,Bitmap img,FilmFrameConfig config)
	{
		return null;
	}
	
	public static Bitmap ApplyFrame(Bitmap bitmap,Bitmap frame,Rect position)
	{
		
		// The result takes the frame's size. The photo is scaled into position and the frame is
		// drawn over it, so the photo shows only through the frame's transparent areas.
		Bitmap result=Bitmap.createBitmap(frame.getWidth(), frame.getHeight(),Bitmap.Config.ARGB_8888);
		
		Canvas canvas=new Canvas();
		canvas.setBitmap(result);
		Paint paint=new Paint();
		paint.setAntiAlias(true);
		canvas.drawBitmap(bitmap, new Rect(0,0,bitmap.getWidth(),bitmap.getHeight()), position,paint);
		canvas.drawBitmap(frame, 0, 0,paint);
		
		return result;
	}
	
	
	 public static void RGBtoHSV(RGBf source,HSV hsv)
	{
		 float min,max,delta;
		 
		 // get the min and max value
		 min=Math.min(source.B, Math.min(source.R, source.G));
		 max=Math.max(source.B, Math.max(source.R, source.G));
		 // With RGBf input in 0..1, V and S end in 0..1 and H in degrees from 0 up to 360.
		 hsv.V=max;
		 delta=max-min;
		 
		 if(max!=0)
			 hsv.S=delta/max;
		 else 
		 {
			 // Black has no hue, so H is set to -1 as a marker.
			 hsv.S=0;
			 hsv.H=-1;
			 return;
		 }
		 // The hue sector comes from the largest channel: red gives -1..1, green 1..3 and blue
		 // 3..5, before scaling by 60.
		 if(source.R==max)
			 hsv.H=(source.G-source.B)/delta;
		 else if(source.G==max)
			 hsv.H=2f+(source.B-source.R)/delta;
		 else
			 hsv.H=4f+(source.R-source.G)/delta;
		
		 hsv.H*=60;
		 if(hsv.H<0)
			 hsv.H+=360;
	}

	 public static void HSVtoRGB(RGBf source,HSV hsv)
	{
		 int i;
	     float f, p, q, t;
	     
		 if(hsv.S==0)
		 {
			 source.R=source.G=source.B=hsv.V;
			 return;
		 }
		 // This changes the caller's hsv.H in place, so the same HSV object must not be converted
		 // twice without resetting H.
		 hsv.H /=60;	// sector 0 to 5
		 i=(int)Math.floor(hsv.H);
		 f=hsv.H-i;
		 p=hsv.V*(1-hsv.S);
		 q=hsv.V*(1-hsv.S*f);
		 t=hsv.V*(1-hsv.S*(1-f));
		 // Example: H=120 becomes 2, so i=2 and f=0, t equals p, and the result is R=p, G=V, B=p.
		 switch(i) {
		 case 0:
			 source.R = hsv.V;
			 source.G = t;
			 source.B = p;
		     break;
		 case 1:
			 source.R = q;
			 source.G = hsv.V;
			 source.B = p;
		     break;
		 case 2:
			 source.R = p;
			 source.G = hsv.V;
			 source.B = t;
		     break;
		 case 3:
			 source.R = p;
			 source.G = q;
			 source.B = hsv.V;
			 break;
		 case 4:
			 source.R = t;
			 source.G = p;
			 source.B = hsv.V;
		     break;
		 default:		// case 5:
			 source.R = hsv.V;
			 source.G = p;
			 source.B = q;
		     break;
		     }
	}

	public static Bitmap GrayScale(Bitmap bitmap)
	{
		int[] rgbdata;
		int width=bitmap.getWidth();
		int height=bitmap.getHeight();
		rgbdata=new int[width*height];

		bitmap.getPixels(rgbdata, 0, width, 0, 0, width, height);
		
		for(int y=0;y<height;y++)
		{
			for(int x=0;x<width;x++)
			{
				int index=y*width+x;		
							
				int r=(rgbdata[index]>>16)&0xff;
				int g=(rgbdata[index]>>8)&0xff;
				int b=rgbdata[index]&0xff;
				
				int gray=(int)(r *0.3+g*0.59+b*0.11);
	
				rgbdata[index]=0xff<<24|gray<<16|gray<<8|gray;
			}
		}
		
		// RGB_565 keeps the gray at only 5 or 6 bits per channel. A new bitmap is returned and the
		// input is left unchanged.
		bitmap=Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		
		bitmap.setPixels(rgbdata, 0, width, 0, 0, width, height);
		
		return bitmap;
	}
	
	
	public static int ShiftChannel(int temp,int shift)
	{
		// Clamped to 0..255, so 250 plus 10 gives 255.
		int result=temp+shift;
		if(result>255)				
		{							
			result=255;				
		}							
		else if(result<0)
		{
			result=0;
		}
		
		return result;
	}

	public static int ScaleChannel(int temp,float scale)
	{
		float result=temp;
		// Contrast around mid-gray. With temp=200 and scale=0.5: 0.784 minus 0.5 gives 0.284,
		// times 1.5 gives 0.426, and adding 0.5 then multiplying by 255 gives 236.
		result=result/255;
		result=result-0.5f;
		result=result*(1+scale)+0.5f;
		result=result*255;
		if(result>255)
			result=255;
		else if(result<0)
			result=0;
		return (int)result;
	}
	
	public static float ScaleChannel(float temp,float scale)
	{
		temp=temp-0.5f;
		temp=temp*(1+scale)+0.5f;
		if(temp>1)
			temp=1;
		else if(temp<0)
			temp=0;
		return temp;
	}
	
	public static float AdjustChannel(float temp,float adjust)
	{
		// Multiplies instead of stretching around 0.5: 0.6 with adjust 0.5 gives 0.9, while 0.8
		// clamps to 1.
		temp=temp*(1+adjust);
		if(temp>1)
			temp=1;
		else if(temp<0)
			temp=0;
		return temp;
	}
	
	public static int Exclusion(int srcColor,int destColor,float alpha)
	{
		// With src=100 and dest=200, 300 minus 20000/127.5 gives about 143. Alpha then mixes
		// toward dest, so alpha 0 returns dest unchanged.
		double result=srcColor+destColor-((float)srcColor*destColor)/(255/2.0);
		result=alpha*result+(1-alpha)*destColor;
		return (int)result;
	}

    /** RGB to CMYK conversion. */
    public static CMYK RgbToCmyk(int rInt, int gInt, int bInt) {

      // Get RGB values in the range 0 - 1.
      float r = (float) (rInt) / 255;
      float g = (float) (gInt) / 255;
      float b = (float) (bInt) / 255;

      // RGB to CMY conversion.
      float cyan       = 1f - r;
      float magenta    = 1f - g;
      float yellow     = 1f - b;

      // Pick the smallest value.
      CMYK cmyk = new CMYK();
      // K is the smallest of C, M and Y, and is taken out of the three.
      cmyk.K   = Math.min(cyan, Math.min(magenta, yellow));

      // Example: RGB (128, 64, 0) gives CMY of about (0.498, 0.749, 1) and K=0.498, so C=0,
      // M=0.251 and Y=0.502.
      cmyk.C = cyan - cmyk.K;
      cmyk.M = magenta - cmyk.K;
      cmyk.Y = yellow - cmyk.K;

      return cmyk;
    }


    /** CMYK to RGB conversion. */
    public static RGB CmykToRgb(float c1,float m1,float y1,float k1)
    {
      // K is added back to each channel and capped at 1 before inverting.
      float c = Math.min(1f, c1 + k1);
      float m = Math.min(1f, m1 + k1);
      float y = Math.min(1f, y1 + k1);

      int r = (int) (255*(1-c));
      int g = (int) (255*(1-m));
      int b = (int) (255*(1-y));

      RGB rgb=new RGB(r,g,b);
      
      return rgb;
    }

	public static  class HSV
	{
		float H,S,V;
	}
	
	public static class RGBf
	{
		float R,G,B;
		public RGBf(int r,int g,int b)
		{
			R=r/255f;
			G=g/255f;
			B=b/255f;
		}
	}
	
	public static class RGB
	{
		int R,G,B;
		public RGB(int r,int g,int b)
		{
			R=r;
			G=g;
			B=b;
		}
	}
	
	public static class CMYK
	{
		float C;
		float M;
		float Y;
		float K;
	}
}
