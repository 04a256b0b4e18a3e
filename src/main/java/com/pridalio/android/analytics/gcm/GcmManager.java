/*
 * Registers the device for a push token on a background thread and stores the token in Settings.
 * Registration happens only when a sender id has been saved via setSenderId and no push_token is
 * stored yet, so after one success later calls do nothing. A new token is traced, passed to
 * InformationUtil and then announced to the listener.
 */
package com.pridalio.android.analytics.gcm;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pridalio.android.analytics.common.Analytics;
import com.pridalio.android.analytics.common.config.Settings;
import com.pridalio.android.analytics.common.utils.InformationUtil;
import com.pridalio.android.analytics.common.utils.StringUtil;
import com.pridalio.android.analytics.common.utils.Tracer;

import java.io.IOException;

public class GcmManager {
	static String TAG = "GcmManager";
	static String mSenderId;
	static IPushTokenListener mPushTokenListener;
	
	public static void onDeviceIdCollect(Context context){
		if (StringUtil.isEmpty(Settings.getInstance().getObjectForKey("push_sender_id"))){
			Tracer.debug(TAG, "push sender id is not set...");
		}
		else{
			GcmManager.register(context);
		}
	}
	
	/**
	 * Runs the blocking gcm.register call on a new thread, so this method returns at once.
	 */
	public static void register(final Context context) {

		new Thread(new Runnable() {
			public void run() {

				GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context.getApplicationContext());
				String registrationId = null;

				try {
					// On IOException nothing is stored, so a later register call tries again.
					if (StringUtil.isEmpty(Settings.getInstance().getObjectForKey("push_token"))) {
						registrationId = gcm.register(Settings.getInstance().getObjectForKey("push_sender_id"));
						Settings.getInstance().setValueForKey("push_token", registrationId);
						Analytics.tracePushToken(registrationId);
						InformationUtil.setDeviceToken(registrationId);
						
						if ( mPushTokenListener != null) {
							mPushTokenListener.onResistered();
						}
						
						Tracer.debug(TAG, "Token Resitered ..." + registrationId);
					}
				} catch (IOException e) {

					e.printStackTrace();
				}
			}
		}).start();
	}
	
	
	
	/**
	 * This is an instance method, but it writes the static listener shared by all callers.
	 */
	public void setPushTokenListener(IPushTokenListener listener){
		mPushTokenListener = listener;
	}
	
	
	
	public static void setSenderId(String senderId){
		Settings.getInstance().setValueForKey("push_sender_id", senderId);
	}
	
	public interface IPushTokenListener{
		public void onResistered();
	}
}
