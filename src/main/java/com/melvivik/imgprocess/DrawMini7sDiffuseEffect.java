/*
 * Shades the four edges of a rectangle with 5-pixel linear gradients that fade from a dark tint to
 * transparent. Each shader clamps to its last, fully transparent stop, so filling the whole
 * rectangle only tints the strip nearest the gradient's start edge.
 */
package com.melvivik.imgprocess;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;

public class DrawMini7sDiffuseEffect implements DrawComponent{

	@Override
	public void Draw(Canvas canvas, int x, int y, int width, int height) {
	
		Paint colorPaint=new Paint();
		colorPaint.setAntiAlias(true);
		
		int color=50;
		// The left edge starts at alpha 50, lighter than the other three edges, which start at
		// alpha 128.
		LinearGradient lineGradient=new LinearGradient(x,y,x+5,y,new int[]{Color.argb(50, color, 34, 42),Color.argb(30, 50, 34, 42),Color.argb(0, 50, 34, 42)},new float[]{0f,0.5f,1f},Shader.TileMode.CLAMP);
		colorPaint.setShader(lineGradient);
		canvas.drawRect(new Rect(x,y,x+width,y+height), colorPaint);
		
		// This gradient runs leftward from the right edge, so its strip sits just inside x+width.
		lineGradient=new LinearGradient(x+width,y,x+width-5,y,new int[]{Color.argb(128, 50, 34, 42),Color.argb(80, 50, 34, 42),Color.argb(0, 50, 34, 42)},new float[]{0f,0.5f,1f},Shader.TileMode.CLAMP);
		colorPaint.setShader(lineGradient);
		canvas.drawRect(new Rect(x,y,x+width,y+height), colorPaint);
		
		
		lineGradient=new LinearGradient(x,y,x,y+5,new int[]{Color.argb(128, 50, 34, 42),Color.argb(80, 50, 34, 42),Color.argb(0, 50, 34, 42)},new float[]{0f,0.5f,1f},Shader.TileMode.CLAMP);
		colorPaint.setShader(lineGradient);
		canvas.drawRect(new Rect(x,y,x+width,y+5), colorPaint);
		
		lineGradient=new LinearGradient(x,y+height,x,y+height-5,new int[]{Color.argb(128, 50, 34, 42),Color.argb(80, 50, 34, 42),Color.argb(0, 50, 34, 42)},new float[]{0f,0.5f,1f},Shader.TileMode.CLAMP);
		colorPaint.setShader(lineGradient);
		canvas.drawRect(new Rect(x,y+height,x+width,y+height-5), colorPaint);
	}
}
