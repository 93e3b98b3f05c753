/*
 * Receives a surface's new pixel format, width and height.
 */
package com.velvito.Shiritori;

public interface OnSurfaceChangedListener {
	void onSurfaceChanged(int format, int width, int height);
}
