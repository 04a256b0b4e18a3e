/*
 * Each public method names one event and passes its value, if any, to trace. trace builds a JSON
 * body from a fresh transaction id, ids from Settings and InformationUtil, and the event, then
 * sends it to the analyticsHost setting on a new thread. Callers never see the result.
 */
package com.pridalio.android.analytics.common;

import com.pridalio.android.analytics.common.config.Settings;
import com.pridalio.android.analytics.common.network.AnalyticsRequest;
import com.pridalio.android.analytics.common.utils.InformationUtil;
import com.pridalio.android.analytics.common.utils.Tracer;
import com.pridalio.android.analytics.common.utils.TransactionIdCounter;
import com.pridalio.android.analytics.model.RequestData;

import java.util.HashMap;
import java.util.Map;

/** Analytics events, each sent off the main thread to the analytics host. */
public class Analytics {
	static final String TAG = "Analytics";

	public static void traceActivation() {
		trace("activation", null);
	}

	public static void tracePushToken(String token) {
		trace("pushToken", token);
	}

	public static void traceCampaignAchievement(String campaignId) {
		trace("campaignAchievement", campaignId);
	}

	public static void traceCampaignReward(String campaignId) {
		trace("campaignReward", campaignId);
	}

	public static void traceCampaignExposure(String campaignId) {
		trace("campaignExposure", campaignId);
	}

	static void trace(String event, String value) {
		Settings settings = Settings.getInstance();
		Map<String, Object> header = new HashMap<String, Object>();
		// A new id per event, so events sent at the same time never share one.
		header.put("transactionId", TransactionIdCounter.getInstance().getTransactionId());
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("header", header);
		map.put("event", event);
		// null for activation, which carries no value.
		map.put("value", value);
		map.put("appId", settings.getObjectForKey("appId"));
		map.put("appVersion", settings.getObjectForKey("appVersion"));
		map.put("userId", InformationUtil.getCampaignUserId());
		map.put("deviceId", InformationUtil.getDeviceId());
		final AnalyticsRequest request = new AnalyticsRequest(RequestData.createWithMapData(map), settings.getObjectForKey("analyticsHost"));
		// One thread per event keeps the caller off the network; failures are only logged, never
		// retried.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// A null answer is counted as a refusal.
					if (request.request() == null) {
						Tracer.error(TAG, "analytics event refused by the server");
					}
				} catch (Exception e) {
					Tracer.error(TAG, "analytics event failed: " + e.getMessage());
				}
			}
		}).start();
	}
}
