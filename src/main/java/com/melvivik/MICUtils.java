/*
 * Shared static helpers. They convert dp values to pixels using a stored DisplayMetrics, check
 * network and external-storage availability by showing an alert and returning false, and build
 * timestamped file names. They also validate email addresses, create folders under external
 * storage and pick a free file name. SaveImage ties these together: it checks storage, creates the
 * folder, finds a free name, writes a Bitmap as JPEG and records it in MediaStore through
 * SaveMediaEntry.
 */
package com.melvivik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Images;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MICUtils 
{
	final static String TAG="MICUtils";
	
	public static final String DIRECTORY="/MICcamera/Instax";
	public static final String ORIGINAL="/MICcamera/Original";
	
	/**
	 * Must be assigned before GetExactPixel is called, or that call throws NullPointerException.
	 */
	public static DisplayMetrics Display;
	
	public static int GetExactPixel(float input)
	{
		// Truncates rather than rounds: density 1.5 and input 7 give 10.5, returned as 10.
		return (int)(Display.density*input);
	}
	public static boolean CheckNetwork(final Activity activity)
	{
		ConnectivityManager conMgr=(ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile=conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi=conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    	// Reports offline only when both mobile and Wi-Fi are missing or not CONNECTED; other
    	// network types are not checked.
    	if((mobile==null || mobile.getState()!=NetworkInfo.State.CONNECTED) && 
    			(wifi==null || wifi.getState()!=NetworkInfo.State.CONNECTED))
    	{
    		// The alert is posted to the UI thread, so this can be called from a worker thread;
    		// the false result returns at once.
    		activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
		    		new AlertDialog.Builder(activity).setTitle(R.string.alert).
		    			setMessage(R.string.network_not_ready).setPositiveButton(
				    		android.R.string.ok, null).show();
				}
			});
    		return false;
    	}
    	return true;
	}
	public static boolean CheckSDCard(Context context)
	{
		// Unlike CheckNetwork, the dialog is built on the calling thread, so call this from the UI
		// thread.
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
	    {
			new AlertDialog.Builder(context).setMessage(
					R.string.sd_not_ready).setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog,int which) 
				{
					dialog.dismiss();
				}
			}).show();
			return false;
	    }
		return true;
	}
	public static String GetDateTimeName()
	{
		Date timeName=new Date();
		// Uses local time, and fields are not zero-padded: 9 hours, 5 minutes, 7 seconds give
		// "9.5.7".
		return "mini_instax_cam-"+
				String.valueOf((timeName.getYear()+1900))+"-"+
				String.valueOf((timeName.getMonth()+1))+"-"+
				String.valueOf(timeName.getDate())+" "+
				String.valueOf(timeName.getHours())+"."+
				String.valueOf(timeName.getMinutes())+"."+
				String.valueOf(timeName.getSeconds())+".jpg";
	}
	public static boolean ValidateEmailFormat(String email)
	{
        // The local part allows word characters, dots and hyphens; the domain needs at least one
        // "label." before a 2–4 letter ending. "x@host" fails for lack of a dot, and a 6-letter
        // ending fails.
        String regex="^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        CharSequence inputStr=email;
        Pattern pattern=Pattern.compile(regex,Pattern.CASE_INSENSITIVE);
        Matcher matcher=pattern.matcher(inputStr);
        return matcher.matches();
	}
	static void CheckDir(String directory)
	{
		try
    	{
    		File dirPath=new File(
    				Environment.getExternalStorageDirectory().getPath()+directory);
    		if(!dirPath.exists())
    		{
    			if(dirPath.mkdirs())
    				Log.i(TAG,"Create directory:"+dirPath.getPath());
    			else
    				Log.e(TAG,"Create directory failed");
    		}
    	}
    	catch(SecurityException e)
    	{
    		e.printStackTrace();
    	}
	}
	/**
	 * Adds "(n)" after the whole name, extension included. If "a.jpg" exists it tries "a.jpg(0)",
	 * then "a.jpg(1)", each built from the original name.
	 */
	static File CheckFileName(String directory,String name)
	{
		File file=new File(Environment.getExternalStorageDirectory().getPath()+directory,name);
		Integer count=0;
		
		while(file.exists())
		{
			String newName=name+"("+count.toString()+")";
			file=new File(Environment.getExternalStorageDirectory().getPath()+directory,newName);
			count++;
		}
		
		return file;
	}
	public static boolean SaveImage(String directory,Context context,String fileName,Bitmap image,String displayName,String desc)
	{
		// The storage check shows its own dialog; the caller only sees false.
		if(!CheckSDCard(context))
			return false;
		
		CheckDir(directory);
		
		File imgFile=CheckFileName(directory,fileName);
		try
		{
			OutputStream outStream=new FileOutputStream(imgFile);  
	        // Quality 100; the boolean returned by compress() is not checked.
	        image.compress(Bitmap.CompressFormat.JPEG,100,outStream);
	        // android.graphics.Bitmap:compress()用于指定文件格式和处理质量 
	        // 并且将图片写入输出流中
	        
	        // 冲刷输出流  
	        outStream.flush();  
	        // 关闭输出流 
	        outStream.close();
	        // The Uri from the MediaStore insert is not checked, so true is returned once the file
	        // is written.
	        MICUtils.SaveMediaEntry(context,imgFile.getPath(), displayName,
					"Mini instax cam", desc, System.currentTimeMillis(),0,null);
	        
	        return true;
		}
		catch(FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		
		// Reached only when opening or writing the file threw.
		return false;
	}
	/**
	 * Builds one MediaStore image row that points at an already written file. dateTaken fills all
	 * three date columns, and the insert result is returned to the caller.
	 */
	public static Uri SaveMediaEntry(Context context,String imagePath, String displayName, String title, 
			String description, long dateTaken, int orientation, Location loc)
	{
		// Insert into MediaStore.
		ContentValues v = new ContentValues();
		v.put(Images.ImageColumns.TITLE, title);
		v.put(Images.ImageColumns.DISPLAY_NAME, displayName);
		v.put(Images.ImageColumns.DESCRIPTION, description);
		v.put(Images.Media.DATE_ADDED,dateTaken);
		v.put(Images.Media.DATE_TAKEN, dateTaken);
		v.put(Images.Media.DATE_MODIFIED, dateTaken);
		v.put(Images.Media.MIME_TYPE, "image/jpeg");
		v.put(Images.Media.ORIENTATION, orientation);
		
		// Latitude and longitude are stored only when a location is given; callers here pass null.
		if(loc!=null)
		{
			v.put(Images.ImageColumns.LATITUDE,loc.getLatitude());
			v.put(Images.ImageColumns.LONGITUDE,loc.getLongitude());
		}
		// The DATA column holds the file path that MediaStore links to this entry.
		v.put(Images.ImageColumns.DATA,imagePath);
		ContentResolver c=context.getContentResolver();
		return c.insert(Images.Media.EXTERNAL_CONTENT_URI,v);
	}
}
