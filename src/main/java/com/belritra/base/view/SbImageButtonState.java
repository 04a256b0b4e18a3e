package com.belritra.base.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** One image of a button: a raw resource, decoded when first asked for, or a bitmap. */
public class SbImageButtonState {
	final int mResourceId;
	Bitmap mBitmap;

	public SbImageButtonState(int resourceId) {
		mResourceId = resourceId;
	}

	public SbImageButtonState(Bitmap bitmap) {
		mResourceId = 0;
		mBitmap = bitmap;
	}

	/** null when there is no such resource. */
	public Bitmap getBitmap(Context context) {
		if (mBitmap == null && mResourceId != 0) {
			mBitmap = BitmapFactory.decodeStream(context.getResources().openRawResource(mResourceId));
		}
		return mBitmap;
	}
}
