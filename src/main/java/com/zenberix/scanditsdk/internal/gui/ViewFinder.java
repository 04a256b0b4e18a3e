/*
 * Draws a rounded-rectangle outline around a centre point onto a canvas supplied by the caller.
 * Location and size are stored as a centre and a full extent. setLocation and setSize both rebuild
 * the cached border rectangle. Colour, corner radius, stroke width and visibility are applied only
 * when draw runs.
 */
package com.zenberix.scanditsdk.internal.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

import com.belritra.base.system.SbSystemUtils;

public class ViewFinder {
	private int mBorderColor;
	private Paint mBorderPaint;
	private RectF mBorderRect;
	private int mCornerRadius;
	private int mHeight;
	private boolean mVisible;
	private int mWidth;
	private int mX;
	private int mY;
	
	public ViewFinder(Context context) {
		init(context);
	}
	
	private void init(Context context) {
		mWidth = 0;
		mHeight = 0;
		
		mVisible = true;
		mBorderColor = Color.WHITE;
		// Corner radius is in pixels, because draw passes it straight to drawRoundRect.
		mCornerRadius = 10;
		
		// create the stroke paint for the border in the border colour
		mBorderPaint = new Paint();
		mBorderPaint.setColor(mBorderColor);
		// Converts 2 dp to pixels for the current density, whereas setStrokeWidth hands its
		// argument to the paint unchanged.
		mBorderPaint.setStrokeWidth(SbSystemUtils.pxFromDp(context, 2));
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setAntiAlias(true);
		mBorderPaint.setFilterBitmap(true);
		mBorderPaint.setAntiAlias(true);
		mBorderPaint.setFilterBitmap(true);
		
		mBorderRect = new RectF();
		
		// Width and height are still 0 here, so the rectangle collapses to a point at (0,0) until
		// setSize and setLocation are called.
		updateRect();
	}
	
	private void updateRect() {
		// Integer halving truncates. With mX 100 and mWidth 51 the rectangle spans 75 to 125, so
		// an odd size draws one pixel narrower.
		mBorderRect.set(mX - mWidth / 2, mY - mHeight / 2, mX + mWidth / 2, mY + mHeight / 2);
	}
	
	public final void draw(Canvas canvas) {
		if (mVisible) {
			// The colour is applied on every draw because setBorderColor only stores the int and
			// never touches the paint.
			mBorderPaint.setColor(mBorderColor);
			canvas.drawRoundRect(mBorderRect, mCornerRadius, mCornerRadius, mBorderPaint);
		}
	}
	
	public Point getLocation() {
		return new Point(mX, mY);
	}
	
	public Point getSize() {
		return new Point(mWidth, mHeight);
	}

	public void setBorderColor(int borderColor) {
		mBorderColor = borderColor;
	}
	
	
	public void setCornerRadius(int cornerRadius) {
		mCornerRadius = cornerRadius;
	}
	
	
	public void setLocation(int x, int y) {
		mX = x;
		mY = y;
		updateRect();
	}
	
	
	public void setSize(int width, int height) {
		mWidth = width;
		mHeight = height;
		updateRect();
	}
	
	
	
	
	public void setStrokeWidth(int strokeWidth) {
		mBorderPaint.setStrokeWidth(strokeWidth);
	}
	
	public void setVisible(boolean visible) {
		mVisible = visible;
	}
}
