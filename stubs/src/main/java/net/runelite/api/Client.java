// Stand-in for the game client's API, as the shim calls it.
package net.runelite.api;

import java.awt.Canvas;
import java.awt.Dimension;

import net.runelite.api.widgets.Widget;

public interface Client
{
	Canvas getCanvas();

	int getFPS();

	Widget[] getWidgetRoots();

	boolean isStretchedEnabled();

	Dimension getStretchedDimensions();

	Dimension getRealDimensions();

	void setScalingFactor(int factor);

	void invalidateStretching(boolean resize);

	void switchJagexAccount(String accountId, String displayName, String sessionId);
}
