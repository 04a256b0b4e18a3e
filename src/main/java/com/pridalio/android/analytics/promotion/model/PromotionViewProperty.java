package com.pridalio.android.analytics.promotion.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where a promotion's image goes on the screen, from its "impressionPosition" object: the image
 * width as a fraction of the screen width in each orientation, and a margin as a fraction of the
 * screen height from the top or the bottom.
 */
public class PromotionViewProperty {
	float mPortImgHorizontalRatio;
	float mLandImgHorizontalRatio;
	float mMargin;
	String mMarginType;

	public static PromotionViewProperty createWithMap(JSONObject jsonObj) throws JSONException {
		PromotionViewProperty property = new PromotionViewProperty();
		property.mPortImgHorizontalRatio = (float) jsonObj.getDouble("portImgHorizontalRatio");
		property.mLandImgHorizontalRatio = (float) jsonObj.getDouble("landImgHorizontalRatio");
		property.mMargin = (float) jsonObj.getDouble("margin");
		property.mMarginType = jsonObj.getString("marginType");
		return property;
	}

	public float getPortImgHorizontalRatio() {
		return mPortImgHorizontalRatio;
	}

	public float getLandImgHorizontalRatio() {
		return mLandImgHorizontalRatio;
	}

	public float getMargin() {
		return mMargin;
	}

	public String getMarginType() {
		return mMarginType;
	}
}
