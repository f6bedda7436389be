/*
 * Paints a radial gradient centered on the rectangle, with a radius that reaches the corners,
 * using exactly three colors from the caller.
 */
package com.melvivik.imgprocess;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;

public class DrawVignettEffect implements DrawComponent{

	int[] mColors;
	public DrawVignettEffect(int[] colors)
	{
		mColors=colors;
	}
	
	@Override
	public void Draw(Canvas canvas, int x, int y, int width, int height) {
		float r1=Math.min(width,height)/2f;
		float r2=Math.max(width,height)/2f;
		
		// The radius is half the diagonal. For 800x600, r1=300, r2=400, radius=500, and the middle
		// stop at r1/r2=0.75 lies 375 px from the center.
		float radius=(float) Math.sqrt(r1*r1+r2*r2);
		
		float targetX=x+width/2f;
		float targetY=y+height/2f;
		
		Paint paint=new Paint();
		paint.setAntiAlias(true);
	
		RadialGradient radialGradient = new RadialGradient(targetX, targetY, radius,mColors,new float[]{0f,r1/r2,1f},Shader.TileMode.CLAMP);
		paint.setShader(radialGradient);
		Rect rect=new Rect(x,y,x+width,y+height);
		canvas.drawRect(rect, paint);
	
	}
}
