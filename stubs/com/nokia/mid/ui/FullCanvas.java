// Stand-in for Nokia's UI API FullCanvas, which no registry serves: a plain MIDP Canvas that puts
// itself in full-screen mode, so the game draws over the whole 176 x 220 screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, addCommand here does not throw.
 */
public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		this.setFullScreenMode(true);
	}
}
