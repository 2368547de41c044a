// Stand-in for the client's grid layout.
package net.runelite.client.ui;

import java.awt.GridLayout;

public class DynamicGridLayout extends GridLayout
{
	public DynamicGridLayout(int rows, int cols, int hgap, int vgap)
	{
		super(rows, cols, hgap, vgap);
	}
}
