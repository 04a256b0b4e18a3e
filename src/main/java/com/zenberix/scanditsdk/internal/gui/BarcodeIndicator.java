/*
 * Draws a rounded-rectangle outline centred on a point, optionally rotated about that point, onto
 * a canvas the caller supplies. The location and size setters recompute a cached rectangle right
 * away. Colour, corner radius, rotation and visibility are only stored, and draw reads them each
 * time it runs.
 */
package com.zenberix.scanditsdk.internal.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;

import com.belritra.base.system.SbSystemUtils;

class BarcodeIndicator
{
	private Paint mBorderPaint;
	/**
	 * Centre of the outline in canvas pixels. It starts at 0,0 until setLocation is called.
	 */
	private int mX;
	private int mY;
	private float mWidth;
	private float mHeight;
	private float mRotation;
	private boolean mVisible;
	private int mBorderColor;
	private RectF mBorderRect;
	/**
	 * Used as both the x and y radius of the rounded corners.
	 */
	private int mCornerRadius;

	public BarcodeIndicator(final Context context)
	{
		init(context);		
	}

	private void init(final Context context)
	{
		mWidth = 0;
		mHeight = 0;
		mRotation = 0;
		mVisible = true;
		mBorderColor = Color.WHITE;
		mCornerRadius = 10;
		
		mBorderPaint = new Paint();
		mBorderPaint.setColor(mBorderColor);
		// The 2dp default is converted to pixels here. setStrokeWidth later takes its value as raw
		// pixels with no conversion.
		mBorderPaint.setStrokeWidth(SbSystemUtils.pxFromDp(context, 2));
		mBorderPaint.setStyle(Style.STROKE);
		mBorderPaint.setAntiAlias(true);
		mBorderPaint.setFilterBitmap(true);
		mBorderPaint.setAntiAlias(true);
		mBorderPaint.setFilterBitmap(true);

		mBorderRect = new RectF();
		updateRect();

	}
	
	/**
	 * Builds the rectangle as the centre plus or minus half the size. For example, centre (100,50)
	 * and size 40x20 give left 80, top 40, right 120, bottom 60.
	 */
	private void updateRect()
	{
		mBorderRect.set(
				mX - (mWidth / 2),
				mY - (mHeight / 2),
				mX + (mWidth / 2),
				mY + (mHeight / 2));
	}

	public final void draw(final Canvas canvas)
	{
		if (mVisible)
		{
			// The rotation goes onto the canvas itself and is not undone here, so it stays in
			// effect for anything the caller draws next on that canvas.
			canvas.rotate(mRotation, mX, mY);
			// The colour is applied at draw time because setBorderColor only stores the field.
			mBorderPaint.setColor(mBorderColor);
			canvas.drawRoundRect(mBorderRect, mCornerRadius, mCornerRadius, mBorderPaint);
		}
	}

	public void setBorderColor(final int borderColor)
	{
		mBorderColor = borderColor;
	}

	public void setCornerRadius(final int cornerRadius)
	{
		this.mCornerRadius = cornerRadius;
	}

	public void setLocation(final int x, final int y)
	{
		mX = x;
		mY = y;
		
		updateRect();
	}

	public void setRotation(final float rotation)
	{
		mRotation = rotation;
	}

	public void setSize(final int width, final int height)
	{
		mWidth = width;
		mHeight = height; 
		updateRect();		
	}

	public void setStrokeWidth(final int strokeWidth)
	{
		mBorderPaint.setStrokeWidth(strokeWidth);
	}

	public void setVisible(final boolean visible)
	{
		mVisible = visible;
	}
}
