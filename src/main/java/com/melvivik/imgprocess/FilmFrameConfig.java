/*
 * Holds the frame options and round-trips them through a Bundle using the keys IsColor, Color and
 * IsReflection.
 */
package com.melvivik.imgprocess;

import android.os.Bundle;

public class FilmFrameConfig {

	public boolean IsColor=false;
	int mColor;
	public boolean IsReflection=true;
	
	
	public FilmFrameConfig()
	{
	}
	
	public FilmFrameConfig(Bundle bundle)
	{
		if(bundle!=null)
		{
			IsColor=bundle.getBoolean("IsColor",false);
			// Color is read here, and written in GetBundle, only while IsColor is true, so
			// otherwise mColor stays 0 after a restore.
			if(IsColor)
				mColor=bundle.getInt("Color",0);
			IsReflection=bundle.getBoolean("IsReflection",true);		
		}
	}
	
	
	public int GetColor()
	{
		return mColor;
	}
	
	public void SetColor(int color)
	{
		this.mColor=color;
	}
	
	public Bundle GetBundle()
	{
		Bundle bundle=new Bundle();
		bundle.putBoolean("IsColor", IsColor);
		if(IsColor)
			bundle.putInt("Color", mColor);
		bundle.putBoolean("IsReflection", IsReflection);
		return bundle;
	}
	
}
