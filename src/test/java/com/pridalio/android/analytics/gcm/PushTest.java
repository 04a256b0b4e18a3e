/*
 * Tests push registration and push message handling under Robolectric. The first test drives
 * InformationUtil.collectDeviceId with and without a sender id, then reads the token from Settings
 * and from the log request sent to ServerStandIn. The other tests send a receive broadcast through
 * deliver and check the notification GcmIntentService posts, or that none is posted.
 */
package com.pridalio.android.analytics.gcm;

import static com.pridalio.android.analytics.promotion.PromotionTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.pridalio.android.analytics.common.config.Settings;
import com.pridalio.android.analytics.common.utils.InformationUtil;
import com.zallavo.barcodeknight.BarcodeKnight;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	final Application app = RuntimeEnvironment.getApplication();
	final Settings settings = Settings.getInstance();

	@Test
	public void deviceIdCollectionRegistersOnceWithASenderId() throws Exception {
		ServerStandIn server = new ServerStandIn(0, null, null);
		// Points the analytics host at the local server so the token report can be read from its
		// recorded requests.
		settings.setValueForKey("analyticsHost", server.url("/log"));
		final AtomicInteger heard = new AtomicInteger();
		new GcmManager().setPushTokenListener(new GcmManager.IPushTokenListener() {
			@Override
			public void onResistered() {
				heard.incrementAndGet();
			}
		});

		InformationUtil.collectDeviceId(app);
		waitFor(() -> InformationUtil.isDeviceIdCollectionComplete());
		// The extra wait gives any registration that might follow collection time to run, so the
		// null token below shows that none happened without a sender id.
		Thread.sleep(300);
		assertNull(settings.getObjectForKey("push_token"));

		GcmManager.setSenderId("sender-1");
		InformationUtil.collectDeviceId(app);
		waitFor(() -> heard.get() > 0 && server.requests.size() > 0);
		String token = settings.getObjectForKey("push_token");
		// The token starts with the sender id and a colon, nine characters in all, so substring(9)
		// is the part the log request must carry.
		assertTrue(token.startsWith("sender-1:"));
		assertTrue(server.requests.get(0).contains("pushToken") && server.requests.get(0).contains(token.substring(9)));

		// A second registration for the same app must neither call the listener again nor replace
		// the stored token.
		GcmManager.register(app);
		Thread.sleep(300);
		assertEquals(1, heard.get());
		assertEquals(token, settings.getObjectForKey("push_token"));
		server.stop();
	}

	/**
	 * Hands the intent to the receiver as a receive broadcast for this package and idles the main
	 * looper so the receiver runs. It then runs the service the receiver started by hand, checking
	 * that the wake lock is held before and released after. Returns the first posted notification,
	 * or null when none was posted.
	 */
	Notification deliver(Intent message) {
		app.sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent handed = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), handed.getComponent().getClassName());
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		Robolectric.buildService(GcmIntentService.class, handed).create().get().onHandleIntent(handed);
		assertFalse(lock.isHeld());
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).size() == 0 ? null : shadowOf(manager).getAllNotifications().get(0);
	}

	@Test
	public void messagePostsANotificationThatOpensTheApp() throws Exception {
		Notification notification = deliver(new Intent().putExtra("cid", "c7").putExtra("content", "Hello knight"));
		assertEquals("Hello knight", shadowOf(notification).getContentText());
		assertEquals(app.getApplicationInfo().icon, notification.getSmallIcon().getResId());
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(BarcodeKnight.class.getName(), opens.getComponent().getClassName());
		assertEquals("c7", opens.getStringExtra("cid"));
		assertEquals("Hello knight", opens.getStringExtra("content"));
	}

	@Test
	public void errorsAndEmptyMessagesPostNothing() {
		// Send errors and deleted-message notices post no notification even when they carry
		// content.
		assertNull(deliver(new Intent().putExtra("message_type", "send_error").putExtra("content", "x")));
		assertNull(deliver(new Intent().putExtra("message_type", "deleted_messages").putExtra("content", "x")));
		// the receiver adds its wake lock id, so only an intent handed straight to the service has no extras
		Intent empty = new Intent().putExtras(new android.os.Bundle());
		Robolectric.buildService(GcmIntentService.class, empty).create().get().onHandleIntent(empty);
		// Nothing was posted across all three deliveries, so each kind of message was dropped.
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}
}
