/*
 * Operations on named promotions: show over an activity or hide, each with an optional effect,
 * plus a delay for show, with int result codes; a campaign listener, and start or stop.
 */
package com.pridalio.android.analytics.promotion.interfaces;

import android.app.Activity;

import com.pridalio.android.analytics.GameAnalytics;

public interface IPromotionManager {
	int hidePromotion(String name);

	int hidePromotion(String name, int effect);

	void setOnCampaignListener(GameAnalytics.CampaignListener listener);

	int showPromotion(String name, Activity activity);

	int showPromotion(String name, Activity activity, int effect, int delay);

	void start();

	void stop();
}
