/*
 * Same corner-reaching radial gradient as the fixed vignette, but the caller supplies both the
 * colors and their stop positions.
 */
package com.melvivik.imgprocess;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;

public class DrawVignettEffectCustom implements DrawComponent{

	int[] mColors;
	float[] mPosition;
	
	public DrawVignettEffectCustom(int[] colors,float[] position)
	{
		mColors=colors;
		mPosition=position;
	}
	
	@Override
	public void Draw(Canvas canvas, int x, int y, int width, int height) {
		float r1=Math.min(width,height)/2f;
		float r2=Math.max(width,height)/2f;
		
		float radius=(float) Math.sqrt(r1*r1+r2*r2);
		
		float targetX=x+width/2f;
		float targetY=y+height/2f;
		
		Paint paint=new Paint();
		paint.setAntiAlias(true);
	
		// mPosition must match mColors in length. Stops are fractions of the half-diagonal radius,
		// so a stop of 1 lands exactly on the corners.
		RadialGradient radialGradient = new RadialGradient(targetX, targetY, radius,mColors,mPosition,Shader.TileMode.CLAMP);
		paint.setShader(radialGradient);
		Rect rect=new Rect(x,y,x+width,y+height);
		canvas.drawRect(rect, paint);
	
	}
}
