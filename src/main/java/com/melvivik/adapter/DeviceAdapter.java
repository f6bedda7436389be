/*
 * Supplies a fixed list of eleven rows. Each row is inflated from device_item and shows one filter
 * drawable chosen by its position; the item is the position itself and every id is 0.
 */
package com.melvivik.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.melvivik.R;

public class DeviceAdapter extends BaseAdapter {

	Context mContext;
	
	public DeviceAdapter(Context c) {
		mContext = c;
	}

	/**
	 * Must match the eleven cases in getView's switch; a position with no case would keep whatever
	 * image the recycled view already held.
	 */
	public int getCount() {
		return 11;
	}

	public Object getItem(int pos) {
		return pos;
	}

	public long getItemId(int pos) {
		return 0;
	}

	// fill a device item view with the filter image for the position
	public View getView(int pos, View convertView, ViewGroup parent) {

		final View v = convertView == null ? View.inflate(mContext,
				R.layout.device_item, null) : convertView;
		
		ImageView img = (ImageView)v.findViewById(R.id.ImageView_Device);

		// Positions 7 to 10 use the drawables with the c suffix; the rest use the plain filter
		// images.
		switch (pos){
		case 0:
			img.setImageResource(R.drawable.filter0);
			break;
		case 1:
			img.setImageResource(R.drawable.filter1);
			break;
		case 2:
			img.setImageResource(R.drawable.filter2);
			break;
		case 3:
			img.setImageResource(R.drawable.filter3);
			break;
		case 4:
			img.setImageResource(R.drawable.filter4);
			break;
		case 5:
			img.setImageResource(R.drawable.filter5);
			break;
		case 6:
			img.setImageResource(R.drawable.filter6);
			break;
		case 7:
			img.setImageResource(R.drawable.filter7c);
			break;
		case 8:
			img.setImageResource(R.drawable.filter8c);
			break;
		case 9:
			img.setImageResource(R.drawable.filter9c);
			break;
		case 10:
			img.setImageResource(R.drawable.filter10c);
			break;
		}
		
		return v;
	}
}
