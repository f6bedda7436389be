/*
 * Supplies the rows of a color picker list. Row 0 is a fixed default entry: it is reported as
 * white but drawn transparent with a label. Every later row shows entry pos - 1 of a color list.
 * The default list is built at construction as a grayscale ramp followed by six hue ramps;
 * SetColors replaces the list and AddColor appends to it.
 */
package com.melvivik.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvivik.R;

import java.util.ArrayList;

public class ColorPickerAdapter extends BaseAdapter {

	/**
	 * Kept one larger than mColors to make room for the leading default row; it is not recomputed
	 * if the list is changed elsewhere.
	 */
	int mCount;
	Context mContext;
	ArrayList<Integer> mColors;
	
	public ColorPickerAdapter(Context c) {
		mContext = c;
		mColors = GenerateColors(10);
		mCount = mColors.size() + 1;
	}

	/**
	 * Keeps the given list itself and, unlike AddColor, does not call notifyDataSetChanged, so the
	 * caller must refresh the view.
	 */
	public void SetColors(ArrayList<Integer> colors){
		mColors = colors;
		mCount = mColors.size() + 1;
	}

	public void AddColor(int color){
		mColors.add(color);
		mCount++;
		this.notifyDataSetChanged();
	}

	public int getCount() {
		return mCount;
	}

	public Object getItem(int pos) {
		// Row 0 has no list entry; it reports white even though getView draws it transparent.
		if (pos == 0) return Integer.valueOf(Color.WHITE);
		return mColors.get(pos - 1);
	}

	public long getItemId(int position) {
		return 0;
	}

	// create a new TextView for each color referenced by the Adapter
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView = (TextView) convertView;
		if (textView == null){
			textView = new TextView(mContext);
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.FILL_PARENT, 40, Gravity.CENTER);
			textView.setLayoutParams(params);
		}

		if (position == 0){
			textView.setText(R.string.default_color);
			textView.setBackgroundColor(Color.TRANSPARENT);
		}else{
			textView.setText("");
			// Shifted by one for the default row, so position 1 shows mColors[0].
			textView.setBackgroundColor(mColors.get(position - 1));
		}
		
		return textView;
	}

	/**
	 * Builds 7 * resolution colors: a black-to-white gray ramp, then ramps walking red, magenta,
	 * blue, cyan, green, yellow and back to red. With resolution 10 that is 70 colors, and gray
	 * step i = 3 is 3 * 255 / 9 = 85.
	 */
	ArrayList<Integer> GenerateColors(int resolution){
		ArrayList<Integer> cols = new ArrayList<Integer>();
		for (int i = 0; i < resolution; i++){
			int exact = (int)((float)i * 255.0f / (resolution - 1));
			cols.add(Color.argb(255, exact, exact, exact));
		}

		for (int i = 0; i < resolution; i++){
			// Dividing by resolution - 1 makes ratio run from 0 to 1 inclusive, so each ramp ends
			// exactly on its target color.
			float ratio = (float)i / (resolution - 1);
			cols.add(Color.argb(255, 255, 0, (int) (255.0f * ratio)));
		}

		for (int i = 0; i < resolution; i++){
			float ratio = (float)i / (resolution - 1);
			cols.add(Color.argb(255, (int) (255.0f * (1 - ratio)), 0, 255));
		}

		for (int i = 0; i < resolution; i++){
			float ratio = (float)i / (resolution - 1);
			cols.add(Color.argb(255, 0, (int) (255.0f * ratio), 255));
		}

		for (int i = 0; i < resolution; i++){
			float ratio = (float)i / (resolution - 1);
			cols.add(Color.argb(255, 0, 255, (int) (255.0f * (1 - ratio))));
		}

		for (int i = 0; i < resolution; i++){
			float ratio = (float)i / (resolution - 1);
			cols.add(Color.argb(255, (int) (255.0f * ratio), 255, 0));
		}

		for (int i = 0; i < resolution; i++){
			float ratio = (float)i / (resolution - 1);
			// This ramp ends on pure red, which is also where the red-to-magenta ramp starts.
			cols.add(Color.argb(255, 255, (int) (255.0f * (1 - ratio)), 0));
		}

		return cols;
	}
}
