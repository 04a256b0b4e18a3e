package com.pridalio.android.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.pridalio.android.analytics.common.Analytics;
import com.pridalio.android.analytics.common.config.Settings;
import com.pridalio.android.analytics.common.utils.InformationUtil;
import com.pridalio.android.analytics.common.utils.Tracer;
import com.pridalio.android.analytics.exception.CampaignException;
import com.pridalio.android.analytics.promotion.PromotionManager;
import com.pridalio.android.analytics.promotion.model.Promotion;
import com.pridalio.android.analytics.promotion.view.PromotionUICache;

import java.util.List;

/**
 * The SDK's facade: set-up, the user, analytics events and the promotion page.
 */
public class GameAnalytics {
	public interface CampaignListener {
		void onCampaignLoadSuccess(String campaignId);

		void onCampaignLoadFail(String campaignId, CampaignException e);

		void onCampaignVisibilityChanged(String campaignId, boolean visible);

		/** The promotion page that launchPromotionPage opened has shown or hidden. */
		void onPromotionVisibilityChanged(boolean visible);

		void onMissionComplete(List<String> missions);
	}

	static CampaignListener _sListener;
	/** The adspace that launchPromotionPage showed. */
	static String _sPageAdspace;
	/** The activity that a push notification opens instead of the app's launch intent. */
	static Intent _sPushIntent;

	/** Hands every event on to the app's listener, and tells it when the promotion page changes. */
	static final CampaignListener _sForwarder = new CampaignListener() {
		@Override
		public void onCampaignLoadSuccess(String campaignId) {
			if (_sListener != null) _sListener.onCampaignLoadSuccess(campaignId);
		}

		@Override
		public void onCampaignLoadFail(String campaignId, CampaignException e) {
			if (_sListener != null) _sListener.onCampaignLoadFail(campaignId, e);
		}

		@Override
		public void onCampaignVisibilityChanged(String campaignId, boolean visible) {
			if (_sListener == null) return;
			_sListener.onCampaignVisibilityChanged(campaignId, visible);
			if (campaignId.equals(_sPageAdspace)) {
				_sListener.onPromotionVisibilityChanged(visible);
			}
		}

		@Override
		public void onPromotionVisibilityChanged(boolean visible) {
			if (_sListener != null) _sListener.onPromotionVisibilityChanged(visible);
		}

		@Override
		public void onMissionComplete(List<String> missions) {
			if (_sListener != null) _sListener.onMissionComplete(missions);
		}
	};

	public static void setDebugMode(boolean debugMode) {
		Tracer.setDebugMode(debugMode);
	}

	public static void setCampaignListener(CampaignListener listener) {
		_sListener = listener;
		PromotionManager.getInstance().setOnCampaignListener(_sForwarder);
	}

	/**
	 * Keeps the ids, sets up the promotion store and starts the device id collection and the
	 * promotion polling, which runs once the user id is set too. flag is not read.
	 */
	public static void initializeSdk(Context context, String appId, String companyId, String appVersion, boolean flag) {
		Settings settings = Settings.getInstance();
		settings.setValueForKey("appId", appId);
		settings.setValueForKey("companyId", companyId);
		settings.setValueForKey("appVersion", appVersion);
		PromotionManager.initialize(context);
		InformationUtil.collectDeviceId(context);
		PromotionManager.getInstance().start();
	}

	/** canExecutePromotion false keeps every promotion from showing. */
	public static void setUserId(String userId, boolean canExecutePromotion) {
		InformationUtil.setCanExecutePromotion(canExecutePromotion);
		PromotionManager.getInstance().setUserId(userId);
	}

	public static void traceActivation(Activity activity) {
		Analytics.traceActivation();
	}

	public static Intent getPushIntent() {
		return _sPushIntent;
	}

	/** True once polling has built a promotion. */
	public static boolean isPromotionAvailable() {
		return !PromotionUICache.getInstance().getPromotionAdspaces().isEmpty();
	}

	/**
	 * The URL that the first promotion's image is kept under, portrait first as the popup takes
	 * it, or null without a promotion or image.
	 */
	public static String getPromotionButtonImagePath() {
		List<String> adspaces = PromotionUICache.getInstance().getPromotionAdspaces();
		if (adspaces.isEmpty()) {
			return null;
		}
		Promotion promotion = PromotionUICache.getInstance().getViewProperty(adspaces.get(0));
		return PromotionUICache.getInstance().getBackgroundImageUrl(promotion, 0);
	}

	/**
	 * Shows the first promotion that can show over the activity, passing over expired ones (28672)
	 * and ones the user blocked (28676); returns showPromotion's last result code, 28677 without a
	 * promotion.
	 */
	public static int launchPromotionPage(Activity activity) {
		int result = 28677;
		for (String adspace : PromotionUICache.getInstance().getPromotionAdspaces()) {
			_sPageAdspace = adspace;
			result = PromotionManager.getInstance().showPromotion(adspace, activity);
			if (result != 28672 && result != 28676) {
				break;
			}
		}
		return result;
	}
}
