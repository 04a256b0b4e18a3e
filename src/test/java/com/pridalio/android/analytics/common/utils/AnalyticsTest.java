/*
 * Tests AnalyticsRequest against a local ServerStandIn and an unreachable address, and checks that
 * AdvertisingIdUtil needs initialize before any id request. The server records each request as a
 * method, path and body line, which the assertions read back. It is stopped in a finally block, so
 * a failing assertion does not leave it running.
 */
package com.pridalio.android.analytics.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.pridalio.android.analytics.common.network.AnalyticsRequest;
import com.pridalio.android.analytics.common.results.exceptions.NEAFlatException;
import com.pridalio.android.analytics.model.RequestData;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
	@Test
	public void analyticsRequestPostsEncodedJson() throws Exception {
		ServerStandIn server = new ServerStandIn(0, null, null);
		try {
			Map<String, Object> event = new HashMap<String, Object>();
			event.put("header", Collections.singletonMap("transactionId", 5));
			// The space and the nested header map show how the body is encoded: the recorded body
			// equals the JSON run through URLEncoder, so the space arrives as a plus sign and the
			// header stays a nested object.
			event.put("event", "a b");
			RequestData data = RequestData.createWithMapData(event);
			assertEquals("{}", new AnalyticsRequest(data, server.url("/log")).request());
			assertEquals("POST /log " + URLEncoder.encode(data.getJsonData(), "UTF-8"), server.requests.get(0));
			assertTrue(data.getJsonData().contains("\"header\":{\"transactionId\":5}"));
			// the stand-in answers 404 to a promotion request when it has no list
			assertNull(new AnalyticsRequest(data, server.url("/promotion")).request());
		} finally {
			server.stop();
		}
		try {
			// Nothing answers on port 1 of the loopback address here, and the failure surfaces as
			// a NEAFlatException typed SOCKET_TIME_OUT_EXCEPTION.
			new AnalyticsRequest(RequestData.createWithMapData(new HashMap<String, Object>()), "http://127.0.0.1:1/log").request();
			fail();
		} catch (NEAFlatException e) {
			assertEquals(NEAFlatException.NEExceptionType.SOCKET_TIME_OUT_EXCEPTION, e.getType());
		}
	}

	@Test
	public void advertisingIdNeedsInitialize() throws Exception {
		// Clearing the static context returns AdvertisingIdUtil to its uninitialized state for the
		// two calls that follow.
		AdvertisingIdUtil._sApplicationContext = null;
		try {
			AdvertisingIdUtil.requestSyncAdvertisingId();
			fail();
		} catch (Error expected) {
		}
		try {
			AdvertisingIdUtil.requestAdvertisingId(null);
			fail();
		} catch (Error expected) {
		}
		AdvertisingIdUtil.initialize(RuntimeEnvironment.getApplication());
		String id = AdvertisingIdClient.getAdvertisingIdInfo(null).getId();
		assertEquals(id, AdvertisingIdUtil.requestSyncAdvertisingId());
		// The callback may run on another thread, so a one-slot queue carries its answer back.
		// poll waits up to five seconds and yields null on timeout, which fails the comparison.
		final BlockingQueue<String> answer = new ArrayBlockingQueue<String>(1);
		AdvertisingIdUtil.requestAdvertisingId(new AdvertisingIdUtil.IOnLoadAdvertisingPolicy() {
			@Override
			public void onComplete(String adId, boolean isLimitAdTrackingEnabled) {
				answer.add(adId + " " + isLimitAdTrackingEnabled);
			}
		});
		assertEquals(id + " false", answer.poll(5, TimeUnit.SECONDS));
	}
}
