/*
 * An image button turned once, at construction, by the given degrees, whose picture is switched by
 * state name. Images are registered per name as a raw resource id or a ready bitmap, and setState
 * looks the name up and shows it.
 */
package com.belritra.base.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageButton;

import com.belritra.base.geometry.SbRectangle;

import java.util.HashMap;
import java.util.Map;

/** An image button, turned by the given degrees, with an image per state name. */
public class SbRotatableImageButton extends ImageButton {
	protected SbRectangle mRect;
	final Map<String, SbImageButtonState> mStates = new HashMap<String, SbImageButtonState>();

	public SbRotatableImageButton(Context context, SbRectangle rect, int rotation) {
		super(context);
		mRect = rect;
		setRotation(rotation);
	}

	public void setRect(SbRectangle rect) {
		mRect = rect;
	}

	public void setResourceIdForState(String state, int resourceId) {
		// Registering a name again replaces its earlier image, dropping any cached decode.
		mStates.put(state, new SbImageButtonState(resourceId));
	}

	public void setBitmapForState(String state, Bitmap bitmap) {
		mStates.put(state, new SbImageButtonState(bitmap));
	}

	public void setState(String state) {
		SbImageButtonState image = mStates.get(state);
		// An unknown state, or a resource that decodes to null, clears the image; a resource is
		// decoded on first show and then reused.
		setImageBitmap(image == null ? null : image.getBitmap(getContext()));
	}
}
