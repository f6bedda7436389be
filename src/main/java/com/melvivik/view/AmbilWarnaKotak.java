/*
 * Draws the saturation/value field for the hue set by setHue. Saturation and value in mColor stay
 * at 1, so only the hue changes the right-hand colour.
 */
package com.melvivik.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/** The saturation/value square of AmbilWarnaDialog for one hue. */
public class AmbilWarnaKotak extends View {
	Paint mPaint = new Paint();
	float[] mColor = new float[] { 0f, 1f, 1f };

	public AmbilWarnaKotak(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setHue(float hue) {
		mColor[0] = hue;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Shader value = new LinearGradient(0, 0, 0, getHeight(), 0xffffffff, 0xff000000, Shader.TileMode.CLAMP);
		Shader saturation = new LinearGradient(0, 0, getWidth(), 0, 0xffffffff, Color.HSVToColor(mColor),
				Shader.TileMode.CLAMP);
		// MULTIPLY combines a white-to-black vertical ramp with a white-to-hue horizontal ramp:
		// white at the top left, the pure hue at the top right, black along the bottom. The
		// shaders are rebuilt on each draw, so they follow the current size.
		mPaint.setShader(new ComposeShader(value, saturation, PorterDuff.Mode.MULTIPLY));
		canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
	}
}
