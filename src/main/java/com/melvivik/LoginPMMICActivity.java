/*
 * Runs a login screen. Email format and password length are checked on the device first. Only
 * input that passes both checks goes to PMManager.Login, and a loading indicator shows while the
 * request runs. A successful result stores the account, clears the guest flag, returns RESULT_OK
 * and closes the screen. A failed result, a failed request or a parse error leaves the screen open
 * and only logs the problem.
 */
package com.melvivik;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galbetia.network.PMManager;
import com.galbetia.network.PMObject;

import org.json.JSONException;

public class LoginPMMICActivity extends Activity 
{
	final private String TAG="LoginPMMICActivity";

	LoadingHandler mLoadingHandler=new LoadingHandler(this);
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		setContentView(R.layout.loginpm);
		
		super.onCreate(savedInstanceState);
		
		final EditText email=(EditText)findViewById(R.id.editText_email);
		final EditText passwd=(EditText)findViewById(R.id.editText_pw);
		
		Button login=(Button)findViewById(R.id.button_ok);
		login.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				String emailAccount=email.getText().toString();
				String pw=passwd.getText().toString();
				
				boolean isAccess=true;
				
				// Checks email first, so the password rule runs only for a well-formed address and
				// at most one dialog appears per tap.
				if(!MICUtils.ValidateEmailFormat(emailAccount))
				{
					isAccess=false;
					new AlertDialog.Builder(LoginPMMICActivity.this)
			            .setMessage(R.string.incorrect_email_format)
			            .setPositiveButton(android.R.string.ok,null).show();	
				}
				else if(pw.length()<8)
				{	
					isAccess=false;
					new AlertDialog.Builder(LoginPMMICActivity.this)
		            	.setMessage(R.string.passwd_too_short)
		            	.setPositiveButton(android.R.string.ok,null).show();
				}
				if(isAccess)
				{
					LoginCheck(email.getText().toString(),passwd.getText().toString());
				}
			}
		});
	}
	protected void LoginCheck(final String email,final String passwd)
	{
		// The indicator started here must be ended by whichever callback runs: the response
		// callback or the failure callback.
		mLoadingHandler.StartLoadInDeterminate(getString(R.string.logining),0);
		PMManager.Login(this,email, passwd,true, new PMManager.OnResponseListener() 
		{
			@Override
			public void Response(PMObject object)
			{
				mLoadingHandler.LoadFinished();
				try
				{
					// A JSONException thrown while reading the result is caught below, so the
					// activity stays open in that case too.
					if(object.Result())
					{
						AppConfig.SetAccount(LoginPMMICActivity.this,email, passwd);
						AppConfig.SetIsGuest(LoginPMMICActivity.this,false);
						setResult(RESULT_OK);
						LoginPMMICActivity.this.finish();
					}
					else
					{
						// A rejected login only logs, so the user gets no message and stays on
						// this screen.
						Log.e(TAG, "Login failed");
					}
				}
				catch(JSONException e)
				{
					Log.e(TAG,e.toString());
				    e.printStackTrace();
				}
			}
		},new PMManager.OnFailedListener()
		{
			@Override
			public void Failed(String msg)
			{
				Log.e(TAG,msg);
				mLoadingHandler.LoadFinished();
			}
		});
	}
}
