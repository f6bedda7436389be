/*
 * Lists months as a timeline, newest first, from the current month back to 2011-2, below one fixed
 * top row at position 0. The constructor computes mCount, the number of month rows, once from the
 * clock. getItem and getView both map a position back to a year and month with the same
 * arithmetic.
 */
package com.melvivik.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvivik.R;

import java.util.Date;

public class TimelineAdapter extends BaseAdapter {
	final int START_YEAR=2011;
	final int START_MONTH=2;
	Context mContext;
	int mCount;
	public TimelineAdapter(Context context){
		mContext=context;
		// Date.getMonth is zero-based, so in May 2012 (month 4) mCount is 4+12 = 16 rows, running
		// from 2012-5 down to 2011-2.
		Date d=new Date(System.currentTimeMillis());
		int y=(d.getYear()+1900-START_YEAR);
		if(y==0){
			mCount=d.getMonth()-START_MONTH+1;				
			mCount+=1;
		}else{
			mCount=d.getMonth()+12;
			mCount+=12*(y-1);
		}
		
	}
	
	@Override
	public int getCount() {
		return mCount+1;
	}

	@Override
	public Object getItem(int pos) {
		if(pos==0)return null;
		 int m=pos;
		 // Turns the row into a month count where January of START_YEAR is 1. With mCount 16, pos
		 // 1 gives 17, which is year 2012, month 5; pos 16 gives 2, which is 2011, month 2. The
		 // result is a pair of date strings for that month.
		 m=mCount-m+2;
		 int y=(m-1)/12+START_YEAR;
		 m=m%12;
		 if(m==0)m=12;
		 String[] s={y+"-"+m+"-0",y+"-"+m+"-31"};
		 return s;
	}

	@Override
	public long getItemId(int pos) {
		return 0;
	}

	@Override
	public View getView(int pos, View convert, ViewGroup parent) {
		View activeView=convert;
		if(convert==null){
			activeView=View.inflate(mContext, R.layout.timeline_item,null);
		}
		TextView year=(TextView)activeView.findViewById(R.id.textView_year);
		TextView month=(TextView)activeView.findViewById(R.id.textView_month);
		if(pos==0){
			year.setVisibility(View.INVISIBLE);
			month.setText(R.string.top);
		}else{
			pos=pos-1;
			int m=pos+1;
			m=mCount-m+2;
			int y=(m-1)/12+START_YEAR;
			m=m%12;
			
			// The year label shows on the newest month and on each December, where m%12 is 0;
			// December is the first row of each older year.
			if(pos==0){				
				year.setText(String.valueOf(y));
				year.setVisibility(View.VISIBLE);
			}else if(m==0){
				year.setText(String.valueOf(y));
				year.setVisibility(View.VISIBLE);
			}else{
				year.setVisibility(View.INVISIBLE);
			}
			if(m==0)m=12; 
			int strID=getMonthStringRes(m);

			month.setText(strID);
		}
		return activeView;
	}
	/**
	 * Maps 1 to 11 to their month names; 12 and any other value fall through to December.
	 */
	int getMonthStringRes(int month){
		int id=0;
		switch(month){
		case 1:id=R.string.jan;break;
		case 2:id=R.string.feb;break;
		case 3:id=R.string.mar;break;
		case 4:id=R.string.apr;break;
		case 5:id=R.string.may;break;
		case 6:id=R.string.jun;break;
		case 7:id=R.string.jul;break;
		case 8:id=R.string.aug;break;
		case 9:id=R.string.sep;break;
		case 10:id=R.string.oct;break;
		case 11:id=R.string.nov;break;
		default:id=R.string.dec;break;	
		}
		return id;
	}
}
