/*
 * A rotatable torch button with four images, on and off each in a normal and a pressed form,
 * created hidden and switched off. adjustPlacement pins it to the parent's top-left corner. In
 * legacy mode it is pinned bottom-left, with the margins swapped to match the rotation. switchOn
 * and switchOff set the flag and the image directly. updateEnabled makes the enabled state and
 * image follow the camera's torch state.
 */
package com.zenberix.scanditsdk.internal.gui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belritra.base.camera.SbCamera;
import com.belritra.base.geometry.SbRectangle;
import com.belritra.base.system.SbResourceUtils;
import com.belritra.base.system.SbSystemUtils;
import com.belritra.base.view.SbRotatableImageButton;

@SuppressLint("ViewConstructor")
public class BelritraSDKTorchButton extends SbRotatableImageButton {
	private static final SbRectangle DEFAULT_RECT = new SbRectangle(0.05f, 0.01f, 67, 33);
	public static final String STATE_OFF = "off";
	public static final String STATE_OFF_PRESSED = "off_pressed";
	public static final String STATE_ON = "on";
	public static final String STATE_ON_PRESSED = "on_pressed";
	/**
	 * Only stored and returned here; the view's visibility does not read it.
	 */
	private boolean mVisibleIfTorchAvailable = true;
	private boolean mSwitchedOn = false;
	private boolean mIsLegacy = false;
	
	public BelritraSDKTorchButton(Context context, boolean isLegacy) {
		super(context, DEFAULT_RECT, isLegacy ? 270 : 0);
		mIsLegacy = isLegacy;
		setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		setBackgroundColor(Color.TRANSPARENT);
		setResourceIdForState(STATE_OFF, SbResourceUtils.getResIdentifier(context, "flashlight_turn_on_icon", "raw"));
		setResourceIdForState(STATE_OFF_PRESSED, SbResourceUtils.getResIdentifier(context, "flashlight_turn_on_icon_pressed", "raw"));
		setResourceIdForState(STATE_ON, SbResourceUtils.getResIdentifier(context, "flashlight_turn_off_icon", "raw"));
		setResourceIdForState(STATE_ON_PRESSED, SbResourceUtils.getResIdentifier(context, "flashlight_turn_off_icon_pressed", "raw"));
		setVisibility(View.GONE);
		// Sets both the initial image and the flag.
		switchOff();
	}
	
	public void adjustPlacement(int width, int height, int topOffset) {
        // Same margin and size arithmetic as the camera button: 0.05 of the width and 0.01 of the
        // height, with a 67:33 dp box.
        int margin = (int) (width * mRect.x);
        int top = (int) (height * mRect.y) + topOffset;

        int heightPx = SbSystemUtils.pxFromDp(this.getContext(), mRect.height);
        int widthPx = (int)(mRect.width / mRect.height * heightPx);

        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(widthPx, heightPx);

        if (this.mIsLegacy) {
            layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // Legacy mode uses the vertical offset as the left margin and the horizontal margin as
            // the bottom margin.
            layout.leftMargin = top;
            layout.bottomMargin = margin;

        } else {
            layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layout.topMargin = top;
            layout.leftMargin = margin;
        }

        this.setPadding(0, 0, 0, 0);
        this.setLayoutParams(layout);
    }
	
	public boolean isVisibleIfTorchAvailable() {
		return mVisibleIfTorchAvailable;
	}
	
	public void setVisibleIfTorchAvailable(boolean visible) {
		mVisibleIfTorchAvailable = visible;
	}
	
	public void switchOff() {
		mSwitchedOn = false;
		setState(STATE_OFF);
	}
	
	public void switchOn() {
		mSwitchedOn = true;
		setState(STATE_ON);
	}
	
	public void updateEnabled(SbCamera.TorchState torchState) {
		// the button is only usable while the torch is not switching
		boolean enable = torchState == SbCamera.TorchState.OFF || torchState == SbCamera.TorchState.ON;
		
		// The image changes only when the enabled state flips. Going from ON to OFF keeps the
		// button enabled, so the image stays as it is unless switchOn or switchOff is called.
		if (this.isEnabled() != enable) {
			
			this.setEnabled(enable);
			// When enabling, the state is ON or OFF. When disabling, SWITCHING_OFF shows the
			// pressed "on" image, and any other state falls to the pressed "off" image.
			if (torchState == SbCamera.TorchState.ON) {
				this.setState(STATE_ON);
			} else if (torchState == SbCamera.TorchState.OFF){
				this.setState(STATE_OFF);
			} else if (torchState == SbCamera.TorchState.SWITCHING_OFF) { 
				this.setState(STATE_ON_PRESSED);
			} else {
				this.setState(STATE_OFF_PRESSED);
			}

		}
	}
}
