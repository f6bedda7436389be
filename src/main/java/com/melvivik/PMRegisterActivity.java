/*
 * Collects email, password and nickname, and checks them locally before registering an account on
 * the PM server. After a successful registration it logs in with the same credentials. It then
 * stores them as the app account, clears guest mode and finishes with RESULT_OK. Each network step
 * opens a loading indicator that its response or failure callback closes.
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

public class PMRegisterActivity extends Activity {
	private final String TAG = "PMRegisterActivity";
	
	LoadingHandler mLoadingHandler = new LoadingHandler(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.register);
		super.onCreate(savedInstanceState);
		
		final EditText email = (EditText) findViewById(R.id.EditText_Email);
		final EditText passwd = (EditText) findViewById(R.id.EditText_Passwd);
		final EditText reemail = (EditText) findViewById(R.id.EditText_ReEmail);
		final EditText repasswd = (EditText) findViewById(R.id.EditText_RePasswd);
		final EditText nickname = (EditText) findViewById(R.id.EditText_NickName);
		
		Button register = (Button) findViewById(R.id.Button_Register);
		register.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				String semail = email.getText().toString();
				String sreemail = reemail.getText().toString();
				String spasswd = passwd.getText().toString();
				String srepasswd = repasswd.getText().toString();
				
				// Checks run in a fixed order: email format, email confirmation, password length,
				// password confirmation. Only the first failing check is shown, and nothing is
				// sent.
				if(!MICUtils.ValidateEmailFormat(semail)){
					new AlertDialog.Builder(PMRegisterActivity.this).
						setMessage(R.string.incorrect_email_format).
						setPositiveButton(android.R.string.ok, null).show();
					return;
				}
				
				if(!semail.equals(sreemail)){
					new AlertDialog.Builder(PMRegisterActivity.this).
						setMessage(R.string.email_not_the_same).
							setPositiveButton(android.R.string.ok, null).show();
					return;
				}
				
				// Length is in characters, so "abc12345" with exactly 8 passes and a 7-character
				// password is rejected.
				if(spasswd.length() < 8){
					new AlertDialog.Builder(PMRegisterActivity.this).
						setMessage(R.string.passwd_too_short).
							setPositiveButton(android.R.string.ok, null).show();
					return;
				}
				
				if(!spasswd.equals(srepasswd)){
					new AlertDialog.Builder(PMRegisterActivity.this).
						setMessage(R.string.not_the_same).
							setPositiveButton(android.R.string.ok, null).show();
					return;
				}
				
				// The nickname is passed as typed, with no check, so it may be empty.
				register(semail, spasswd, nickname.getText().toString());
			}
		});
		
	}

	/**
	 * The boolean argument to Login is fixed to true here. When the server reports failure, only a
	 * log line is written and the activity stays open with no alert.
	 */
	protected void LoginCheck(final String email, final String passwd){
		mLoadingHandler.StartLoadInDeterminate(getString(R.string.logining),
				0);
		PMManager.Login(this, email, passwd, true, new PMManager.OnResponseListener(){

			@Override
			public void Response(PMObject object) {
				try {
					// The indicator is closed before reading the result, so every path through
					// this response leaves it closed.
					mLoadingHandler.LoadFinished();
					
					if(object.Result()){
						AppConfig.SetAccount(PMRegisterActivity.this, email, passwd);
						AppConfig.SetIsGuest(PMRegisterActivity.this, false);
						PMRegisterActivity.this.setResult(RESULT_OK);
						PMRegisterActivity.this.finish();
						
					} else {
						Log.e(TAG, "Login failed");
					}
				} catch (JSONException e) {
					Log.e(TAG, e.toString());
					e.printStackTrace();
					mLoadingHandler.LoadFinished();
				}
			}
			
		}, new PMManager.OnFailedListener(){

			@Override
			public void Failed(String msg) {
				Log.e(TAG, msg);
				mLoadingHandler.LoadFinished();
				
			}
			
		});
	}
	
	/**
	 * A true result shows a success toast and chains straight into LoginCheck. A false result
	 * shows the server's reason text. A JSON error or network failure shows the generic server
	 * error message.
	 */
	void register(final String email, final String passwd, String nickName){
		mLoadingHandler.StartLoadInDeterminate(getString(R.string.processing), 
				0);

		PMManager.Register(this, new PMManager.OnResponseListener(){

			@Override
			public void Response(PMObject object) {
				try {
					if(object.Result()){
						mLoadingHandler.ShowToast(getString(R.string.succeed));
						mLoadingHandler.LoadFinished();
						LoginCheck(email, passwd);
					} else {
						mLoadingHandler.ShowAlert(object.ReasonString());
						mLoadingHandler.LoadFinished();
					}
					
				} catch (JSONException e) {
					mLoadingHandler.ShowAlert(getString(R.string.server_e));
					Log.e(TAG, e.toString());
					e.printStackTrace();
					mLoadingHandler.LoadFinished();
				}
			}
			
		}, new PMManager.OnFailedListener(){

			@Override
			public void Failed(String msg) {
				Log.e(TAG, msg);
				mLoadingHandler.ShowAlert(getString(R.string.server_e));
				mLoadingHandler.LoadFinished();
				
			}
			
		}, email, passwd, null, nickName, PMManager.VALUE_SEX_UNKNOWN);
	}
}
