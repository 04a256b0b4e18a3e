/*
 * Parses one promotion record from a JSON object into a mutable bean of strings and numbers, which
 * callers read and change through plain getters and setters. The static factory first reads the
 * keys that every record needs. It then branches on dataType: "promo" reads timing, target,
 * mission and repeat keys, and any other value reads reward keys. Fields that the chosen branch
 * does not read stay null, 0 or false. isPromotion and isStartMission repeat the factory's two
 * string tests, so callers can tell which fields hold parsed data.
 */
package com.pridalio.android.analytics.promotion.model;

import org.json.JSONObject;

public class Promotion {
	/**
	 * Selects the parsing branch: exactly "promo" fills the promo fields, and any other string
	 * fills mRewardCode and mRewardValue instead.
	 */
	String mDataType;
	int mPromoId;
	int mCampaignId;
	String mType;
	String mPromotionName;
	/**
	 * Read only for promo records; stays 0 for every other dataType.
	 */
	long mModifiedTime;
	String mTargetPackageName;
	String mMissionType;
	String mImpressionType;
	/**
	 * False unless a promo record carries the optional allowAlreadyInstalledUser key set to true.
	 */
	boolean mAllowAlreadyInstalledUser;
	
	String mFrameType;
	String mFrameImageUrl;

	String mCloseType;
	String mCloseImgUrl;
	String mExpire;
	String mStartupImgUrl;
	String mPortraitImgUrl;
	String mLandscapeImgUrl;
	String mLandingUrl;

	/**
	 * The skip options, mReserved and mUserType are never read from JSON by the factory; they keep
	 * their defaults unless a setter is called.
	 */
	String mEnableSkipOption;
	int mSkipOptionText;
	String mSkipOptionColor;
	
	String mRepeatOptionText;
	String mRepeatOptionColor;

	/**
	 * Filled only for records whose dataType is not "promo"; promo records leave these null and 0.
	 */
	String mRewardCode;
	int mRewardValue;
	String mReserved;

	/**
	 * Filled only for promo records whose missionType is "start"; otherwise null and 0.
	 */
	String mCustomKey;
	long mCustomValue;
	
	String mIsRepeatImpression;

	int mUserType;
	
	/**
	 * Built from the nested impressionPosition object after all other fields are set.
	 */
	PromotionViewProperty mProperty;

	private void setIsRepeatImpression(String isRepeatImpression) {
		this.mIsRepeatImpression = isRepeatImpression;
	}

	/**
	 * Returns null if any exception is thrown before the object is created, because promotion is
	 * assigned only after every key has been read. The catch covers all exceptions, so a null
	 * jsonObj also ends in null. A failure in the last step, reading impressionPosition or
	 * building its property, still returns the filled object, just without a view property.
	 */
	public static Promotion createWithMapData(JSONObject jsonObj) {
		Promotion promotion = null;
		try {

			// getString and getInt throw JSONException on a missing key, so every key read before
			// the branch is required for all records.
			String dataType = jsonObj.getString("dataType");
			int promoId = jsonObj.getInt("promoId");
			int campaignId = jsonObj.getInt("campaignId");
			String type = jsonObj.getString("type");
			String promotionName = jsonObj.getString("name");
			String targetPackagePath = null;
			String missionName = null;
			String impressionType = jsonObj.getString("impressionType");
			boolean allowAlreadyInstalledUser = false;

			String frameType = jsonObj.getString("frameType");
			String frameImageUrl = jsonObj.getString("frameImgUrl");

			String closeType = jsonObj.getString("closeType");
			String closeImageUrl = jsonObj.getString("closeImgUrl");

			String portraitImageUrl = jsonObj.getString("portraitImgUrl");
			// The lookup is case-sensitive, so records must use exactly landscapeImgurl with a
			// lowercase u or parsing fails here.
			String landscapeImageUrl = jsonObj.getString("landscapeImgurl");

			String endDate = null;
			String startupImgUrl = null;
			String landingUrl = null;

			String rewardCode = null;
			int rewardValue = 0;

			String customKey = null;
			long customValue = 0;
			long modifiedTime = 0;

			String isRepeatImpression = null;
			String repeatOptionColor = null;
			String repeatOptionText = null;
			// Example: dataType "reward" skips this block, so expiry, target package, mission
			// type, startup and landing URLs and the repeat fields stay null, modifiedTime stays
			// 0, and rewardCode and rewardValue are read instead.
			if (dataType.equals("promo")) {
				modifiedTime = jsonObj.getLong("modifiedTime");
				missionName = jsonObj.getString("missionType");
				endDate = jsonObj.getString("promoDateEnd");
				targetPackagePath = jsonObj.getString("targetPackageName");
				startupImgUrl = jsonObj.getString("startupImgUrl");
				landingUrl = jsonObj.getString("landingUrl");
				
				isRepeatImpression = jsonObj.getString("isRepeatImpression");
				repeatOptionColor  = jsonObj.getString("repeatOptionColor");
				repeatOptionText = jsonObj.getString("repeatOptionText");
				
				

				// has() guards the only optional key in this branch, so its absence leaves the
				// default false instead of throwing.
				if (jsonObj.has("allowAlreadyInstalledUser")) {
					allowAlreadyInstalledUser = jsonObj.getBoolean("allowAlreadyInstalledUser");
				}

				// Only the "start" mission requires customKey and customValue; other mission names
				// leave them null and 0.
				if (missionName != null && missionName.equals("start")) {
					customKey = jsonObj.getString("customKey");
					customValue = jsonObj.getLong("customValue");

				}

			} else {
				rewardCode = jsonObj.getString("rewardCode");
				rewardValue = jsonObj.getInt("rewardValue");
			}

			// From here on promotion is non-null, so a later failure no longer makes the method
			// return null.
			promotion = new Promotion();
			promotion.setDataType(dataType);
			promotion.setPromoId(promoId);
			promotion.setExpire(endDate);
			promotion.setCampaignId(campaignId);
			promotion.setType(type);
			promotion.setPromotionName(promotionName);
			promotion.setModifiedTime(modifiedTime);
			promotion.setTargetPackageName(targetPackagePath);
			promotion.setMissionType(missionName);
			promotion.setImpressionType(impressionType);
			promotion.setAllowAlreadyInstalledUser(allowAlreadyInstalledUser);

			promotion.setFrameType(frameType);
			promotion.setFrameImageUrl(frameImageUrl);

			promotion.setCloseType(closeType);
			promotion.setCloseImgUrl(closeImageUrl);

			promotion.setStartupImgUrl(startupImgUrl);
			promotion.setPortraitImgUrl(portraitImageUrl);
			promotion.setLandscapeImgUrl(landscapeImageUrl);
			promotion.setLandingUrl(landingUrl);

			promotion.setRewardCode(rewardCode);
			promotion.setRewardValue(rewardValue);

			promotion.setCustomKey(customKey);
			promotion.setCustomValue(customValue);
			promotion.setIsRepeatImpression(isRepeatImpression);
			promotion.setRepeatOptionColor(repeatOptionColor);
			promotion.setRepeatOptionText(repeatOptionText);
			// getJSONObject throws when impressionPosition is absent, and the catch below swallows
			// that after all fields above are already set.
			JSONObject propertyObj = jsonObj.getJSONObject("impressionPosition");
			if (propertyObj != null) {
				PromotionViewProperty property = PromotionViewProperty.createWithMap(propertyObj);
				promotion.setPromotionViewProperty(property);
			}

		} catch (Exception e) {
			// The exception is only printed, so callers learn of a failure from a null result or a
			// missing view property.
			e.printStackTrace();
		}
		return promotion;
	}

	public int getCampaignId() {
		return mCampaignId;
	}

	public String getCloseImgUrl() {
		return mCloseImgUrl;
	}

	public String getCloseType() {
		return mCloseType;
	}

	public String getCustomKey() {
		return mCustomKey;
	}

	public long getCustomValue() {
		return mCustomValue;
	}

	public String getDataType() {
		return mDataType;
	}

	public String getEnableSkipOption() {
		return mEnableSkipOption;
	}

	public String getExpire() {
		return mExpire;
	}

	public String getFrameImageUrl() {
		return mFrameImageUrl;
	}

	public String getFrameType() {
		return mFrameType;
	}

	public String getImpressionType() {
		return mImpressionType;
	}

	public String getIsRepeatImpression() {
		return mIsRepeatImpression;
	}

	public String getLandscapeImgUrl() {
		return mLandscapeImgUrl;
	}

	public String getMissionType() {
		return mMissionType;
	}

	public long getModifiedTime() {
		return mModifiedTime;
	}

	public String getPortraitImgUrl() {
		return mPortraitImgUrl;
	}

	public int getPromoId() {
		return mPromoId;
	}

	public String getPromotionName() {
		return mPromotionName;
	}

	public PromotionViewProperty getPromotionViewProperty() {
		return mProperty;
	}

	public String getRepeatOptionColor() {
		return mRepeatOptionColor;
	}

	public String getRepeatOptionText() {
		return mRepeatOptionText;
	}

	public String getReserved() {
		return mReserved;
	}

	public String getRewardCode() {
		return mRewardCode;
	}

	public int getRewardValue() {
		return mRewardValue;
	}

	public String getSkipOptionColor() {
		return mSkipOptionColor;
	}

	public int getSkipOptionText() {
		return mSkipOptionText;
	}

	public String getTargetPackageName() {
		return mTargetPackageName;
	}

	public String getType() {
		return mType;
	}

	public int getUserType() {
		return mUserType;
	}

	public String getStartupImgUrl() {
		return mStartupImgUrl;
	}

	public boolean isAllowAlreadyInstalledUser() {
		return mAllowAlreadyInstalledUser;
	}

	/**
	 * Same test as the factory's branch, with a null guard for objects filled through setters.
	 */
	public boolean isPromotion() {
		return mDataType != null && mDataType.equals("promo");
	}

	/**
	 * Matches the condition under which the factory reads customKey and customValue.
	 */
	public boolean isStartMission() {
		return mMissionType != null && mMissionType.equals("start");
	}

	public void setAllowAlreadyInstalledUser(boolean mAllowAlreadyInstalledUser) {
		this.mAllowAlreadyInstalledUser = mAllowAlreadyInstalledUser;
	}

	public void setCampaignId(int campaignId) {
		this.mCampaignId = campaignId;
	}

	public void setCloseImgUrl(String closeImgUrl) {
		this.mCloseImgUrl = closeImgUrl;
	}

	public void setCloseType(String closeType) {
		this.mCloseType = closeType;
	}

	public void setCustomKey(String customKey) {
		this.mCustomKey = customKey;
	}

	public void setCustomValue(long customValue) {
		this.mCustomValue = customValue;
	}

	public void setDataType(String dataType) {
		this.mDataType = dataType;
	}

	public void setEnableSkipOption(String enableSkipOption) {
		this.mEnableSkipOption = enableSkipOption;
	}

	public void setExpire(String expire) {
		this.mExpire = expire;
	}

	public void setFrameImageUrl(String frameImageUrl) {
		this.mFrameImageUrl = frameImageUrl;
	}

	public void setFrameType(String frameType) {
		this.mFrameType = frameType;
	}

	public void setImpressionType(String impressionType) {
		this.mImpressionType = impressionType;
	}

	public void setLandingUrl(String landingUrl) {
		this.mLandingUrl = landingUrl;
	}

	public void setLandscapeImgUrl(String landscapeImgUrl) {
		this.mLandscapeImgUrl = landscapeImgUrl;
	}

	public void setMissionType(String missionType) {
		this.mMissionType = missionType;
	}

	public void setModifiedTime(long time) {
		this.mModifiedTime = time;
	}

	public void setPortraitImgUrl(String portraitImgUrl) {
		this.mPortraitImgUrl = portraitImgUrl;
	}

	public void setPromoId(int promoId) {
		this.mPromoId = promoId;
	}

	public void setPromotionName(String promotionName) {
		this.mPromotionName = promotionName;
	}

	public void setPromotionViewProperty(PromotionViewProperty property) {
		// The field ends equal to the argument whichever branch runs; the temporary null does not
		// change the result.
		if (mProperty != property) {
			mProperty = null;
		}
		mProperty = property;
	}

	public void setRepeatOptionColor(String repeatOptionColor) {
		this.mRepeatOptionColor = repeatOptionColor;
	}

	public void setRepeatOptionText(String repeatOptionText) {
		this.mRepeatOptionText = repeatOptionText;
	}
	
	public void setReserved(String reserved) {
		this.mReserved = reserved;
	}

	public void setRewardCode(String rewardCode) {
		this.mRewardCode = rewardCode;
	}

	public void setRewardValue(int rewardValue) {
		this.mRewardValue = rewardValue;
	}

	public void setSkipOptionColor(String skipOptionColor) {
		this.mSkipOptionColor = skipOptionColor;
	}

	public void setSkipOptionText(int skipOptionText) {
		this.mSkipOptionText = skipOptionText;
	}

	public void setStartupImgUrl(String startupImgUrl) {
		this.mStartupImgUrl = startupImgUrl;
	}

	public void setTargetPackageName(String targetPackageName) {
		this.mTargetPackageName = targetPackageName;
	}

	public void setType(String type) {
		this.mType = type;
	}

	public void setUserType(int userType) {
		this.mUserType = userType;
	}

	
	
	@Override
	public String toString() {
		// Prints only part of the state: expiry, landing URL, custom key and value, repeat fields,
		// user type and the view property are left out.
		return "Promotion [mDataType=" + mDataType + ", mPromoId=" + mPromoId + ", mCampainId=" + mCampaignId + ", mType=" + mType + ", mPromotionName="
				+ mPromotionName + ", mModifiedTime=" + mModifiedTime + ", mTargetPackageName=" + mTargetPackageName + ", mMissionType=" + mMissionType
				+ ", mImpressionType=" + mImpressionType + ", mAllowAlreadyInstalledUser=" + mAllowAlreadyInstalledUser + ", mFrameType=" + mFrameType
				+ ", mFrameImageUrl=" + mFrameImageUrl + ", mCloseType=" + mCloseType + ", mCloseImgUrl=" + mCloseImgUrl + ", mStartupImgUrl=" + mStartupImgUrl
				+ ", mPortraitImgUrl=" + mPortraitImgUrl + ", mLandscapeImgUrl=" + mLandscapeImgUrl + ", mEnableSkipOption=" + mEnableSkipOption
				+ ", mSkipOptionText=" + mSkipOptionText + ", mSkipOptionColor=" + mSkipOptionColor + ", mRewardCode=" + mRewardCode
				+ ", mRewardValue=" + mRewardValue + ", mReserved=" + mReserved + "]";
	}



}
