package com.pridalio.android.analytics.common.utils;

import android.content.Context;

import com.pridalio.android.analytics.common.config.Settings;
import com.pridalio.android.analytics.gcm.GcmManager;
import com.pridalio.android.analytics.promotion.PromotionManager;

import java.util.Locale;

/** What the requests send about the device and the user. */
public class InformationUtil {
	static volatile String _sDeviceId = null;
	static volatile boolean _sDeviceIdCollectionComplete = false;
	static volatile boolean _sCanExecutePromotion = true;
	static String _sDeviceToken = null;

	/**
	 * Collects the device id (the advertising id). When that is done, polling and push
	 * registration may start.
	 */
	public static void collectDeviceId(final Context context) {
		AdvertisingIdUtil.initialize(context);
		AdvertisingIdUtil.requestAdvertisingId(new AdvertisingIdUtil.IOnLoadAdvertisingPolicy() {
			@Override
			public void onComplete(String adId, boolean isLimitAdTrackingEnabled) {
				_sDeviceId = adId;
				_sDeviceIdCollectionComplete = true;
				PromotionManager.getInstance().onDeviceIdCollect();
				GcmManager.onDeviceIdCollect(context);
			}
		});
	}

	public static boolean isDeviceIdCollectionComplete() {
		return _sDeviceIdCollectionComplete;
	}

	public static String getDeviceId() {
		return _sDeviceId;
	}

	/** The id that the campaign logs are kept under: the device id. */
	public static String getCampaignDeviceId() {
		return getDeviceId();
	}

	public static String getCampaignUserId() {
		return Settings.getInstance().getObjectForKey("campaign_userId");
	}

	public static String getCountryCode() {
		return Locale.getDefault().getCountry();
	}

	public static boolean getCanExecutePromotion() {
		return _sCanExecutePromotion;
	}

	public static void setCanExecutePromotion(boolean canExecutePromotion) {
		_sCanExecutePromotion = canExecutePromotion;
	}

	public static void setDeviceToken(String token) {
		_sDeviceToken = token;
	}
}
