/*
 * Draws a logo bitmap next to the viewfinder. Its anchor is the viewfinder centre plus half its
 * size, which is the bottom-right corner, shifted by an offset for the orientation. In normal mode
 * the image sits below that bottom edge with its right edge aligned 5 dp past the corner. In
 * legacy mode y is measured up from the preview bottom and the bitmap is drawn rotated 270
 * degrees. The image is 38 dp tall (1.5 times that on tablets) with a 3:1 width.
 */
package com.zenberix.scanditsdk.internal.gui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.zenberix.scanditsdk.internal.gui.ViewFinder;
import com.belritra.base.system.SbResourceUtils;
import com.belritra.base.system.SbSystemUtils;
import com.belritra.base.view.SbImageButtonState;

public class BelritraSDKLogo {
	private boolean mIsLegacy = false;
	private boolean mIsTablet = false;
	private Point mOffsetLandscape = new Point();
	private Point mOffsetPortrait = new Point();

	private final SbImageButtonState mLogoState;

	public BelritraSDKLogo(Context context, boolean isLegacy, boolean isTablet) {
		mIsLegacy = isLegacy;
		mIsTablet = isTablet;
		mLogoState = new SbImageButtonState(SbResourceUtils.getResIdentifier(
				context, "poweredby2x", "raw"));
	}

	private void drawBitmap(Context context, Bitmap bitmap, int x, int y,
			int width, int height, boolean antiAlias, Canvas canvas) {
		Paint paint = new Paint();
		paint.setAntiAlias(antiAlias);
		if (mIsLegacy) {
			canvas.save();
			// Rotating about (x, y) swings the rectangle around its own top-left corner. The save
			// and restore pair keeps the rotation from affecting later drawing on the canvas.
			canvas.rotate(270.0f, x, y);
		}
		canvas.drawBitmap(bitmap, null,
				new Rect(x, y, x + width, y + height), paint);
		if (mIsLegacy) {
			canvas.restore();
		}
	}

	public void draw(Context context, Canvas canvas, ViewFinder viewFinder, int previewHeight) {
		Point viewFinderLocation = viewFinder.getLocation();
		Point viewFinderSize = viewFinder.getSize();

		int x;
		int y;

		if (mIsLegacy) {
			x = viewFinderLocation.x + (viewFinderSize.x / 2)
					+ mOffsetPortrait.x;
			// Legacy mode flips y, so the anchor is measured from the bottom of the preview, and
			// it always uses the portrait offset.
			y = (previewHeight - (viewFinderLocation.y + (viewFinderSize.y / 2)))
					- mOffsetPortrait.y;
		} else {
			x = viewFinderLocation.x + (viewFinderSize.x / 2);
			y = viewFinderLocation.y + (viewFinderSize.y / 2);
			if (SbSystemUtils.getDisplayRotation(context) == 90
					|| SbSystemUtils.getDisplayRotation(context) == 270) {
				x += mOffsetPortrait.x;
				y += mOffsetPortrait.y;

			} else {
				x += mOffsetLandscape.x;
				y += mOffsetLandscape.y;
			}
		}

		int height = SbSystemUtils.pxFromDp(context, 38);

		if (mIsTablet) {
			// The compound assignment truncates, so 114 px becomes 171.
			height *= 1.5;
		}

		if (mIsLegacy) {
			y = y - SbSystemUtils.pxFromDp(context, 5);
		} else {
			x = x + SbSystemUtils.pxFromDp(context, 5);
		}
		// The width is three times the height, for example 114 px gives 342.
		int width = (int) (height * 3.f);

		// If no bitmap is available, nothing is drawn.
		Bitmap bitmap = mLogoState.getBitmap(context);

		if (bitmap != null) {
			if (mIsLegacy) {

				// After the 270-degree rotation the image extends upward by its width, so
				// anchoring at y + width makes it cover y to y + width.
				drawBitmap(context, bitmap, x, y + width, width, height, false,
						canvas);
			} else {
				// Shifting left by the width puts the image's right edge at x.
				drawBitmap(context, bitmap, x - width, y, width, height, false,
						canvas);
			}
		}

	}

	public void setOffsetLandscape(Point offsetLandscape) {
		mOffsetLandscape = offsetLandscape;
	}

	public void setOffsetPortrait(Point offsetPortrait) {
		mOffsetPortrait = offsetPortrait;
	}

}
