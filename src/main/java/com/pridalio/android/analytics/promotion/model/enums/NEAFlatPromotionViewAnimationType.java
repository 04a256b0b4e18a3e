package com.pridalio.android.analytics.promotion.model.enums;

public enum NEAFlatPromotionViewAnimationType {
	ANIMATION_NONE(0),
	ANIMATION_SLIDE(1),
	ANIMATION_FADE(2);

	final int mType;

	NEAFlatPromotionViewAnimationType(int type) {
		mType = type;
	}

	public int getType() {
		return mType;
	}

	/** The animation of the given type; an unknown type has none. */
	public static NEAFlatPromotionViewAnimationType valueOf(int type) {
		for (NEAFlatPromotionViewAnimationType value : values()) {
			if (value.mType == type) {
				return value;
			}
		}
		return ANIMATION_NONE;
	}
}
