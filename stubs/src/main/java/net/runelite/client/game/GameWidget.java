// Stand-in for a game interface widget: fixed bounds in the game's (unstretched) coordinates.
package net.runelite.client.game;

import java.awt.Rectangle;

import net.runelite.api.widgets.Widget;

final class GameWidget implements Widget
{
	static final int LAYER = 0;
	static final int RECTANGLE = 3;

	private final Rectangle bounds;
	private final int type;
	private final int scrollHeight;
	private final Widget[] children;

	GameWidget(Rectangle bounds, int type, int scrollHeight, Widget... children)
	{
		this.bounds = bounds;
		this.type = type;
		this.scrollHeight = scrollHeight;
		this.children = children;
	}

	@Override
	public boolean isHidden()
	{
		// Never hidden in this stub; in RuneLite a widget reads as hidden when it or a parent is.
		return false;
	}

	@Override
	public Rectangle getBounds()
	{
		return new Rectangle(bounds);
	}

	@Override
	public int getHeight()
	{
		return bounds.height;
	}

	@Override
	public int getScrollHeight()
	{
		return scrollHeight;
	}

	@Override
	public int getType()
	{
		return type;
	}

	@Override
	public Widget[] getDynamicChildren()
	{
		// Always empty in this stub, unlike RuneLite.
		return new Widget[0];
	}

	@Override
	public Widget[] getNestedChildren()
	{
		return children;
	}

	@Override
	public Widget[] getStaticChildren()
	{
		return new Widget[0];
	}
}
