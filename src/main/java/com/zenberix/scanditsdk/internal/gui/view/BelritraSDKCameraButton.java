/*
 * A rotatable image button for swapping cameras, created hidden and in its normal state.
 * adjustPlacement sizes it from DEFAULT_RECT and pins it to the parent's top-right corner. In
 * legacy mode the button is rotated 270 degrees and pinned top-left, with the two margins swapped.
 * Disabling the button shows the pressed image.
 */
package com.zenberix.scanditsdk.internal.gui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belritra.base.geometry.SbRectangle;
import com.belritra.base.system.SbResourceUtils;
import com.belritra.base.system.SbSystemUtils;
import com.belritra.base.view.SbRotatableImageButton;

@SuppressLint("ViewConstructor")
public class BelritraSDKCameraButton extends SbRotatableImageButton {
	/**
	 * adjustPlacement uses x and y as fractions of the parent's width and height for the margins.
	 * It treats width and height as a dp size whose 67:33 ratio fixes the aspect.
	 */
	private static final SbRectangle DEFAULT_RECT = new SbRectangle(0.05f, 0.01f, 67, 33);
	public static final String STATE_NORMAL = "normal";
	public static final String STATE_PRESSED = "pressed";
	private boolean mIsLegacy = false;
	/**
	 * Only stored and returned here; the value is never applied to the view's visibility.
	 */
	private int mVisibleIfAvailable = View.VISIBLE;

	public BelritraSDKCameraButton(Context context, boolean isLegacy) {
		super(context, DEFAULT_RECT, isLegacy ? 270 : 0);
		mIsLegacy = isLegacy;
		setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		setBackgroundColor(Color.TRANSPARENT);
		setResourceIdForState(STATE_NORMAL,
				SbResourceUtils.getResIdentifier(context, "camera_swap_icon", "raw"));
		setResourceIdForState(STATE_PRESSED,
				SbResourceUtils.getResIdentifier(context, "camera_swap_icon_pressed", "raw"));
		// The button starts GONE, so something else has to make it visible.
		setVisibility(View.GONE);
		setState(STATE_NORMAL);
	}
	
	public void adjustPlacement(int width, int height, int topOffset) {
        // For example, a 1080 px wide parent gives a margin of (int)(1080 × 0.05) = 54 px, and a
        // 1920 px tall one gives a top of 19 px plus topOffset.
        int margin = (int) (width * mRect.x);
        int top = (int) (height * mRect.y) + topOffset;

        int heightPx = SbSystemUtils.pxFromDp(this.getContext(), mRect.height);
        // Width follows the aspect ratio: a 66 px height gives 67 / 33 × 66 = 134 px.
        int widthPx = (int)(mRect.width / mRect.height * heightPx);

        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(widthPx, heightPx);

        if (this.mIsLegacy) {
            layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // Because of the 270-degree rotation, the vertical offset becomes the left margin and
            // the horizontal margin becomes the top.
            layout.leftMargin = top;
            layout.topMargin = margin;

        } else {
            layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layout.topMargin = top;
            layout.rightMargin = margin;
        }

        this.setPadding(0, 0, 0, 0);
        this.setLayoutParams(layout);
    }
	
	public int getVisibilityIfAvailable() {
		return mVisibleIfAvailable;
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// A disabled button shows the pressed image instead of the normal one.
		setState(enabled ? STATE_NORMAL : STATE_PRESSED);
	}
	
	public void setVisibilityIfAvailable(int visible) {
		mVisibleIfAvailable = visible;
	}
	
}
