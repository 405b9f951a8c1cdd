/*
 * Nokia's DirectUtils also creates images; this one only wraps a Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/** Stand-in for Nokia's UI API, which no registry serves: wraps a Graphics as a DirectGraphics. */
public final class DirectUtils {
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void setARGBColor(int argbColor) {
				// Plain Graphics keeps the low 24 bits and ignores alpha.
				g.setColor(argbColor);
			}
		};
	}
}
