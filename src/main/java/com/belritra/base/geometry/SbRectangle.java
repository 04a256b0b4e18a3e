/*
 * A mutable rectangle in floats: position x, y, then width and height.
 */
package com.belritra.base.geometry;

public class SbRectangle {
	public float x;
	public float y;
	public float width;
	public float height;

	public SbRectangle(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
