/*
 * Lets any thread drive dialogs and toasts on the thread this handler belongs to. Each public
 * method packs its arguments into a Message and sends it, and handleMessage makes the UI call. One
 * current ProgressDialog is kept, taken from the SHOW_LOADING message. Title, message and dismiss
 * requests act on it, so they need an earlier showProgressDialog.
 */
package com.prirara.utilities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

/**
 * 使用此 Handler，避免 Thread 直接更改 UI 造成 Crash
 *
 */
public class StatusHandler extends Handler{
	private static final int SHOW_LOADING = 1;	
	private static final int CHANGE_TITLE = 2;
	private static final int CHANGE_MESSAGE = 3;	
	private static final int SHOW_ALERT = 4;
	private static final int SHOW_TOAST = 5;
	private static final int DISMISS_LOADING = 6;
	
	/**
	 * Replaced on each SHOW_LOADING; a second show before dismiss leaves the first dialog on
	 * screen with no reference to it.
	 */
	private ProgressDialog mProgressDialog;	
	private Context mContext;
	
	public StatusHandler(Context context){
		mContext = context;
	}

	@Override
	public void handleMessage(Message msg) {
		switch(msg.what){
			case SHOW_LOADING:					
				// Kept so that later CHANGE_ and DISMISS_ messages reach this same dialog.
				mProgressDialog = (ProgressDialog) msg.obj;
				mProgressDialog.show();
				break;
			case CHANGE_TITLE:
				mProgressDialog.setTitle((String)msg.obj);
				break;
			case CHANGE_MESSAGE:				
				mProgressDialog.setMessage((String)msg.obj);
				break;
			case SHOW_ALERT:		
				AlertDialogItem item = (AlertDialogItem)msg.obj;
				new AlertDialog.Builder ( mContext ) 
					.setTitle ( item.title)		            
		            .setMessage(item.message)		            
		            .setPositiveButton ( item.positiveTitle, item.positiveListener ) 
		            .setNegativeButton ( item.negativeTitle, item.negativeListener )
		            .show();
				break;
			case SHOW_TOAST:
				// arg1 carries the duration given to showToast, such as Toast.LENGTH_SHORT.
				Toast.makeText(mContext, (String)msg.obj, msg.arg1).show();
				break;				
			case DISMISS_LOADING:
				mProgressDialog.dismiss();
				break;
		}
		super.handleMessage(msg);
	}
	
	public void showProgressDialog(String message,boolean isCanCancel){
		// The dialog is built on the caller's thread but shown only when handleMessage runs.
		ProgressDialog progressDialog = new ProgressDialog(mContext);		
		progressDialog.setMessage(message);		
		progressDialog.setCancelable(isCanCancel);
		
		Message msg = new Message();
		msg.what = SHOW_LOADING;		
		msg.obj = progressDialog;
		
		sendMessage(msg);
	}
	
	public void changeProgressDialogMessage(String message){			
		Message msg = new Message();
		msg.what = CHANGE_MESSAGE;
		msg.obj = message; 
		sendMessage(msg);
	}
	
	public void changeProgressDialogTitle(String title){
		Message msg = new Message();
		msg.what = CHANGE_TITLE;
		msg.obj = title;
		sendMessage(msg);
	}
	
	/**
	 * Posted like the others, so it is handled after the SHOW_LOADING sent before it.
	 */
	public void dismissProgressDialog(){
		sendEmptyMessage(DISMISS_LOADING);
	}
	
	/**
	 * Only the positive label is set. Its listener stays null, so pressing it just closes the
	 * alert. The negative fields also stay null.
	 */
	public void showAlert(String title, String message, String done){
		AlertDialogItem item = new AlertDialogItem();
		item.title = title;
		item.message = message;
		item.positiveTitle = done;
		
		Message msg = new Message();
		msg.what = SHOW_ALERT;
		msg.obj = item;
		sendMessage(msg);
	}
	
	/**
	 * The text goes in obj and the duration in arg1, since a Message holds one object.
	 */
	public void showToast(String message,int duration){		
		Message msg = new Message();
		msg.what = SHOW_TOAST;
		msg.arg1 = duration;
		msg.obj = message;
		sendMessage(msg);
	}
	
	/**
	 * Groups the alert's texts and listeners so they fit in a Message's single obj slot.
	 */
	private class AlertDialogItem{
		public String title;
		public String message;
		public String positiveTitle;
		public DialogInterface.OnClickListener positiveListener;
		public String negativeTitle;
		public DialogInterface.OnClickListener negativeListener;
	}
}
