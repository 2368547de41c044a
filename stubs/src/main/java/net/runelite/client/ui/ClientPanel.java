// Stand-in for the client's panel that holds the game canvas.
package net.runelite.client.ui;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Dimension;

import javax.swing.JPanel;

public class ClientPanel extends JPanel
{
	public ClientPanel(Canvas canvas)
	{
		super(new BorderLayout());
		setPreferredSize(new Dimension(765, 503));
		add(canvas, BorderLayout.CENTER);
	}
}
