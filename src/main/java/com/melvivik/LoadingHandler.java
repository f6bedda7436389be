/*
 * Moves dialog, toast and progress requests onto the thread this Handler is bound to, so any
 * thread can call its public methods. Progress calls share one ProgressDialog in mLoadingPd: a
 * start call creates and shows it, SetProgress updates it, and LoadFinished dismisses it, so a
 * start call must come first.
 */
package com.melvivik;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

public class LoadingHandler extends Handler {
	public final static int SHOW_ALERT = 8;
	public final static int SHOW_TOAST = 7;
	public final static int PROGRESS_LOAD_FINISHED = 1;
	public final static int PROGRESS_START_LOAD_DETERMINATE = 2;
	public final static int PROGRESS_START_LOAD_INDETERMINATE = 23;
	public final static int PROGRESS_SET_PROGRESS = 3;
	
	Context mContext;
	/**
	 * Holds the last progress dialog created; each start message replaces it.
	 */
	ProgressDialog mLoadingPd;
	
	public LoadingHandler(Context context){
		mContext = context;
	}
	
	public void StartLoadDeterminate(String msg, int max){
		Message message = new Message();
		// arg1 carries the maximum of the horizontal bar and obj carries the title.
		message.arg1 = max;
		message.obj = msg;
		message.what = PROGRESS_START_LOAD_DETERMINATE;
		sendMessage(message);
	}

	/**
	 * Any isCancelable value above 0 makes the dialog cancelable; 0 or less does not.
	 */
	public void StartLoadInDeterminate(String msg, int isCancelable){
		Message message = new Message();
		message.arg1 = isCancelable;
		message.obj = msg;
		message.what = PROGRESS_START_LOAD_INDETERMINATE;
		sendMessage(message);
	}
	
	public void SetProgress(int progress){
		Message msg = new Message();
		msg.what = PROGRESS_SET_PROGRESS;
		msg.arg1 = progress;
		sendMessage(msg);
	}
	
	public void LoadFinished(){
		sendEmptyMessage(PROGRESS_LOAD_FINISHED);
	}
	
	public void ShowToast(String text){
		Message msg = new Message();
		msg.what = SHOW_TOAST;
		msg.obj = text;
		sendMessage(msg);
	}
	
	public void ShowAlert(String text){
		Message msg = new Message();
		msg.what = SHOW_ALERT;
		msg.obj = text;
		sendMessage(msg);
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch(msg.what){
		case SHOW_ALERT:
			new AlertDialog.Builder(mContext)
				.setMessage((String)msg.obj)
				.setTitle(R.string.alert)
				.setPositiveButton(android.R.string.ok, null)
				.show();
			break;
		case SHOW_TOAST:
			Toast.makeText(mContext, (String)msg.obj, Toast.LENGTH_SHORT).show();
			break;
		case PROGRESS_START_LOAD_INDETERMINATE:
			// The dialog is built and shown here, on the handler's thread, not on the caller's.
			GetInDeterminateProgress(msg.arg1 > 0, (String)msg.obj).show();
			break;
		case PROGRESS_START_LOAD_DETERMINATE:
			GetDeterminateProgress(msg.arg1, (String)msg.obj).show();
			break;
		case PROGRESS_LOAD_FINISHED:
			// Dismisses only the most recently created progress dialog.
			mLoadingPd.dismiss();
			break;
		case PROGRESS_SET_PROGRESS:{
			// The progress value counts against the maximum given to StartLoadDeterminate.
			mLoadingPd.setProgress(msg.arg1);
			break;
		}
		}
	}
	
	ProgressDialog GetDeterminateProgress(int max, String msg){
		mLoadingPd = new ProgressDialog(mContext);
		mLoadingPd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mLoadingPd.setIndeterminate(false);
		mLoadingPd.setMax(max);
		mLoadingPd.setTitle(msg);
		mLoadingPd.setCancelable(false);
		return mLoadingPd;		
	}

	ProgressDialog GetInDeterminateProgress(boolean cancelable, String msg){
		mLoadingPd = new ProgressDialog(mContext);
		mLoadingPd.setIndeterminate(true);
		mLoadingPd.setMessage(msg);
		mLoadingPd.setCancelable(cancelable);
		return mLoadingPd;
	}

}
