// Stand-in for the game's interface widgets, as the shim reads them.
package net.runelite.api.widgets;

import java.awt.Rectangle;

public interface Widget
{
	boolean isHidden();

	Rectangle getBounds();

	int getHeight();

	int getScrollHeight();

	int getType();

	Widget[] getDynamicChildren();

	Widget[] getNestedChildren();

	Widget[] getStaticChildren();
}
