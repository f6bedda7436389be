/*
 * Shows the invitations received from other users once the invite notification is opened, and
 * clears that notification. The list starts in a loading state, is filled when
 * PMManager.GetInviteList answers, and a tapped invitation offers the store page, the website or
 * cancel. The two buttons close the screen, one of them also turning invite notifications off in
 * AppConfig.
 */
package com.melvivik;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.melvivik.adapter.InviteListAdapter;
import com.galbetia.network.PMInfo;
import com.galbetia.network.PMManager;
import com.galbetia.network.PMObject;

import java.util.List;

import org.json.JSONException;

public class InviteFriendNotificationActivity extends Activity {
	final String TAG = "InviteFriendNotificationActivity"; 
	InviteListAdapter mAdapter;
	ListView mListView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A custom title must be requested before setContentView, and its layout is set only after
		// it.
		this.getWindow().requestFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite_friend);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.maintitle);
		
		NotificationManager notificationManager = 
		        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Opening this screen removes the pending invite notification.
		notificationManager.cancel(NotificationService.NOTIFICATION_ID_INVITE);
		
		mListView = (ListView) findViewById(R.id.listView);
		mAdapter = new InviteListAdapter(this, mListView);
		// The adapter stays in its loading state until the list arrives, and on a failure or JSON
		// error nothing clears it.
		mAdapter.setmIsLoading(true);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int pos,
					long id) {
				PMInfo info = (PMInfo)mAdapter.getItem(pos);
				
				// Only rows that carry a PMInfo open the dialog.
				if (info != null){
					showAccept(pos, info);
					
				}
			}
		});
	
		PMManager.GetInviteList(this, new PMManager.OnResponseListener() {
			@Override
			public void Response(PMObject object) {
				try {
					// The answer is parsed on the callback thread, and the adapter is changed only
					// inside runOnUiThread.
					final List<PMInfo> infos = object.GetInviteList();
					InviteFriendNotificationActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mAdapter.setmIsLoading(false);
							mAdapter.setmAllLoaded(true);
							mAdapter.SetData(infos);
						}
					});
				} catch (JSONException e) {
					Log.e(TAG, e.toString());
					e.printStackTrace();
				}				
			}
		}, new PMManager.OnFailedListener() {			
			@Override
			public void Failed(String error) {
				Log.e(TAG, error);
			}
		});

		Button leave = (Button) findViewById(R.id.button_Leave);
		leave.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();			
			}
		});
		
		Button dont = (Button) findViewById(R.id.button_dont);
		dont.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stores the choice to stop invite notifications before closing.
				AppConfig.SetFriendNotify(InviteFriendNotificationActivity.this, false);
				finish();
			}
		});	
	}

	void showAccept(int pos, PMInfo info){
		// Offers three choices for the invitation: the store page, the website, or cancel.
		new AlertDialog.Builder(this)
		.setTitle(R.string.alert)
		.setMessage(R.string.handle_pm)
		.setPositiveButton(R.string.download_app, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=com.galbetia"));
				startActivity(intent);
			}
		})
		.setNeutralButton(R.string.go_website, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent web = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://www.photoshare.example"));
				startActivity(web);
			}
		})
		.setNegativeButton(android.R.string.cancel, null)
		.show();
	}
	
}
