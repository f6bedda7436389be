/*
 * Makes one invite-list request per start and compares the returned size with the count that
 * AppConfig saved last time. When the size grew and friend notifications are on, NotifyInvite
 * posts a notification. The service stops itself after either the response or a failure, so it
 * lives only as long as that one request.
 */
package com.melvivik;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.galbetia.network.PMManager;
import com.galbetia.network.PMObject;

import org.json.JSONException;

/**
 * Asks the photo-sharing server for friend invitations once; when there are more than last counted
 * and friend notifications are on, posts a notification that opens the invitation list.
 */
public class NotificationService extends Service {
	static final String TAG = "NotificationService";
	public static final int NOTIFICATION_ID_INVITE = 1;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service cannot be bound; it works only when started.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		PMManager.GetInviteList(this, new PMManager.OnResponseListener() {
			@Override
			public void Response(PMObject response) {
				try {
					int count = response.GetInviteList().size();
					if (count > AppConfig.GetInviteNum(NotificationService.this)
							&& AppConfig.IsFriendNotify(NotificationService.this))
						NotifyInvite(count);
					// The count is saved even when it fell: after invites drop from 3 to 1, the
					// next check notifies at 2 or more.
					AppConfig.SetInvite(NotificationService.this, count);
				} catch (JSONException e) {
					Log.e(TAG, e.toString());
				}
				stopSelf();
			}
		}, new PMManager.OnFailedListener() {
			@Override
			public void Failed(String error) {
				Log.e(TAG, "GetInviteList " + error);
				stopSelf();
			}
		});
		// START_NOT_STICKY: if the process is killed during the request, the system does not
		// restart the service for it.
		return START_NOT_STICKY;
	}

	void NotifyInvite(int count) {
		Intent intent = new Intent(this, InviteFriendNotificationActivity.class);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent. The fixed
		// NOTIFICATION_ID_INVITE makes each new notification replace the earlier one instead of
		// adding another.
		PendingIntent pending = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		String text = count == 1 ? getString(R.string.notibar_one_invite)
				: String.format(getString(R.string.n_people), count);
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(R.drawable.icon_s)
				.setTicker(getString(R.string.new_notification))
				.setContentTitle(getString(R.string.noti_invite))
				.setContentText(text)
				.setContentIntent(pending)
				.setAutoCancel(true)
				.build();
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID_INVITE, notification);
	}
}
