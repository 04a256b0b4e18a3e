/*
 * Turns incoming push messages into status-bar notifications. onHandleIntent reads the message
 * type of each delivered intent, and only regular messages with non-empty extras reach
 * sendNotification. That method copies the cid and content extras onto the app's launch intent, or
 * onto the one set in GameAnalytics, and posts a notification that opens it. Every handled intent
 * ends by completing the wakeful intent of GcmBroadcastReceiver.
 */
package com.pridalio.android.analytics.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pridalio.android.analytics.GameAnalytics;
import com.pridalio.android.analytics.common.utils.ManifestUtil;

public class GcmIntentService extends IntentService {
	
	static final String TAG = "GcmIntentService";
	
	public GcmIntentService() {
		super(TAG);
	}

	
	private void sendNotification(String cid, String msg) {
		
		// The current time, cut to int, serves as both the notification id and the PendingIntent
		// request code, so each push gets its own notification and its own intent extras instead
		// of replacing the previous one.
		int notificationId = (int) System.currentTimeMillis();
		Intent targetIntent = this.getPackageManager().getLaunchIntentForPackage(this.getPackageName());

		if (GameAnalytics.getPushIntent() != null) {
			targetIntent = GameAnalytics.getPushIntent();
		}
		
		targetIntent.putExtra("cid", cid);
		targetIntent.putExtra("content", msg);
		
		PendingIntent contentIntent = PendingIntent.getActivity(this.getApplicationContext(), notificationId, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Notification notification = null;
		
		if (notification == null) {

			int iconId = ManifestUtil.getApplicationIconId(getApplicationContext());
			
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this.getApplicationContext()).setSmallIcon(iconId).setContentText(msg).setAutoCancel(true)
					.setContentIntent(contentIntent);
			
			// The pattern starts vibrating after a 0 ms delay and runs for 500 ms.
			builder.setVibrate(new long[] { 0, 500 });
			
			notification = builder.build();
		}
		notificationManager.notify(notificationId, notification);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		String cid, msg;
		if (!extras.isEmpty()) {

			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

				cid = intent.getStringExtra("cid");
				msg = intent.getStringExtra("content");

				sendNotification(cid, msg);
			}
		}
		// Runs on every path, including empty extras and ignored message types.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
}
