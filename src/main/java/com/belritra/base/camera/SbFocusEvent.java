package com.belritra.base.camera;

import android.graphics.Rect;

/** A focus request: where, in which focus mode, how near, and how it is triggered. */
public class SbFocusEvent {
	public enum RangeRestriction { NONE, NEAR, FAR }

	public enum Trigger { NONE, ON_AREA, CONTINUOUS }

	public Rect area;
	public String mode;
	public RangeRestriction rangeRestriction = RangeRestriction.NONE;
	public Trigger trigger = Trigger.NONE;
}
