/*
 * Keeps the picked colour as HSV in currentColorHsv. A touch on the hue strip sets the hue, a
 * touch on the square sets saturation and value, and each touch calls Update to move the markers,
 * recolour the square and show the new colour. The dimension resources set the size of the touch
 * mapping, so they have to match the views in the layout. The listener hears only about the OK and
 * Cancel buttons.
 */
package com.melvivik.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.melvivik.R;

/**
 * HSV colour picker: a hue strip beside a saturation/value square, the old colour beside the new.
 * OK hands back an opaque colour.
 */
public class AmbilWarnaDialog {

	public interface OnAmbilWarnaListener {
		void onOk(AmbilWarnaDialog dialog, int color);

		void onCancel(AmbilWarnaDialog dialog);
	}

	final AlertDialog dialog;
	final OnAmbilWarnaListener listener;
	final View viewHue;
	final AmbilWarnaKotak viewSatBri;
	final View viewCursor;
	final View viewTarget;
	final View viewNewColor;
	/**
	 * Hue is 0..360, saturation and value are 0..1, as filled by Color.colorToHSV; the alpha of
	 * the passed colour is not kept here.
	 */
	final float[] currentColorHsv = new float[3];
	final float hsvWidth, hsvHeight, spacer;

	public AmbilWarnaDialog(Context context, int color, OnAmbilWarnaListener listener) {
		this.listener = listener;
		Color.colorToHSV(color, currentColorHsv);
		hsvWidth = context.getResources().getDimension(R.dimen.ambilwarna_hsvWidth);
		hsvHeight = context.getResources().getDimension(R.dimen.ambilwarna_hsvHeight);
		spacer = context.getResources().getDimension(R.dimen.ambilwarna_spacer);

		final View view = LayoutInflater.from(context).inflate(R.layout.ambilwarna_dialog, null);
		viewHue = view.findViewById(R.id.ambilwarna_viewHue);
		viewSatBri = (AmbilWarnaKotak) view.findViewById(R.id.ambilwarna_viewSatBri);
		viewCursor = view.findViewById(R.id.ambilwarna_cursor);
		viewTarget = view.findViewById(R.id.ambilwarna_target);
		// The old colour is shown opaque by forcing its alpha byte to ff.
		view.findViewById(R.id.ambilwarna_warnaLama).setBackgroundColor(color | 0xff000000);
		viewNewColor = view.findViewById(R.id.ambilwarna_warnaBaru);

		viewHue.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touches outside the strip are clamped. With hsvHeight 300, y=0 gives hue 360,
				// y=150 gives 180, and the bottom gives just above 0, because y stops 0.001 short
				// of the height.
				float y = Clamp(event.getY(), hsvHeight - 0.001f);
				currentColorHsv[0] = 360f - 360f / hsvHeight * y;
				Update();
				return true;
			}
		});
		viewSatBri.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// x across the square is saturation and y going down is falling value; in a square
				// 300 wide, x=75 gives saturation 0.25.
				currentColorHsv[1] = Clamp(event.getX(), hsvWidth) / hsvWidth;
				currentColorHsv[2] = 1f - Clamp(event.getY(), hsvHeight) / hsvHeight;
				Update();
				return true;
			}
		});
		// Runs once before any touch, so the markers and the preview start at the passed colour.
		Update();

		dialog = new AlertDialog.Builder(context)
				.setView(view)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						AmbilWarnaDialog.this.listener.onOk(AmbilWarnaDialog.this, getColor());
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						AmbilWarnaDialog.this.listener.onCancel(AmbilWarnaDialog.this);
					}
				})
				.create();
	}

	static float Clamp(float value, float max) {
		return value < 0 ? 0 : (value > max ? max : value);
	}

	int getColor() {
		return Color.HSVToColor(currentColorHsv);
	}

	void Update() {
		viewSatBri.setHue(currentColorHsv[0]);
		viewNewColor.setBackgroundColor(getColor());
		// The inverse of the touch mapping: hue 360 puts the cursor at the top and hue 0 at
		// hsvHeight, each raised by half the spacer.
		viewCursor.setTranslationY(hsvHeight - currentColorHsv[0] * hsvHeight / 360f - spacer / 2);
		viewTarget.setTranslationX(currentColorHsv[1] * hsvWidth - spacer);
		viewTarget.setTranslationY((1f - currentColorHsv[2]) * hsvHeight - spacer);
	}

	public void show() {
		dialog.show();
	}
}
