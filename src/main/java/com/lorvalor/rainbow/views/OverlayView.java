package com.lorvalor.rainbow.views;

import android.view.View;

/**
 * Implemented by views that supply a separate view drawn as an overlay.
 */
public interface OverlayView
{
	/**
	 * Get the overlay view provided by the view.
	 */
	public View getOverlayView();

	/**
	 * Hint the view whether the overlay is being drawn.
	 */
	public void enableOverlay(boolean enable);
}
