/*
 * Holds viewfinder geometry as fractions of the preview, plus two colours: one for the idle state
 * and one for after a code is recognized. getViewFinderCenter returns the stored PointF itself,
 * and so do the non-reversed size results.
 */
package com.zenberix.scanditsdk.internal.gui;

import android.graphics.Color;
import android.graphics.PointF;

public class ViewFinderUserSettings {
	private PointF mViewFinderSize;
	private PointF mViewFinderLandscapeSize;
	private PointF mViewFinderCenter;
	private int mViewFinderColor;
	private int mViewFinderRecognizedColor;
	
	public ViewFinderUserSettings() {
		mViewFinderSize = new PointF(0.7f, 0.3f);
		mViewFinderLandscapeSize = new PointF(0.5f, 0.4f);
		mViewFinderCenter = new PointF(0.5f, 0.5f);
		
		mViewFinderColor = Color.WHITE;
		mViewFinderRecognizedColor = Color.rgb(57, 192, 204);
	}
	
	public PointF getViewFinderCenter() {
		return mViewFinderCenter;
	}
	
	
	public int getViewFinderColor(boolean recognized) {
		if (recognized) {
			return mViewFinderRecognizedColor;
		} else {
			return mViewFinderColor;
		}

	}
	
	/**
	 * With reverseOrientation set, the portrait size is swapped and rotation is ignored, so (0.7,
	 * 0.3) becomes (0.3, 0.7). Otherwise, a rotation of 90 or 270 selects the portrait size, and
	 * any other value, 0 and 180 included, selects the landscape size.
	 */
	public PointF getViewFinderSize(int displayRotation, boolean reverseOrientation) {
		if (reverseOrientation) {
			return new PointF(mViewFinderSize.y, mViewFinderSize.x);
		} else {
			if (displayRotation == 90 || displayRotation == 270) {
				return mViewFinderSize;
			} else {
				return mViewFinderLandscapeSize;
			}
		}
	
	}
	
	
	
	public void setViewFinderCenter(PointF viewFinderCenter) {
		mViewFinderCenter = viewFinderCenter;
	}
	
	public void setViewFinderColor(float r, float g, float b) {
		// Each component is expected in 0..1, then scaled by 255 and truncated, so 0.5 gives 127.
		mViewFinderColor = Color.rgb((int) (r * 255), (int) (g * 255), (int) (b * 255));
	}
	
	
	public void setViewFinderDecodedColor(float r, float g, float b) {
		mViewFinderRecognizedColor = Color.rgb((int) (r * 255), (int) (g * 255), (int) (b * 255));
	}
		
	public void setViewFinderSize(PointF portrait, PointF landscape) {
		mViewFinderSize = portrait;
		mViewFinderLandscapeSize = landscape;
	}
}
