/*
 * Contract for effects painted onto a canvas within a given rectangle.
 */
package com.melvivik.imgprocess;

import android.graphics.Canvas;

public interface DrawComponent {

	public void Draw(Canvas canvas, int x,int y,int width,int height);
	
}
