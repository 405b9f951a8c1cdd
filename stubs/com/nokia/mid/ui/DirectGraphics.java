/*
 * Nokia's DirectGraphics also declares drawing methods and constants; this one has only
 * setARGBColor.
 */
package com.nokia.mid.ui;

/** Stand-in for Nokia's UI API, which no registry serves: the drawing calls the game uses. */
public interface DirectGraphics {
	public void setARGBColor(int argbColor);
}
