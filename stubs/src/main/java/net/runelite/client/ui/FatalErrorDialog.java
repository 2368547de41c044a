// Stand-in for the client's dialog shown when it cannot start.
package net.runelite.client.ui;

import javax.swing.JDialog;
import javax.swing.JLabel;

public class FatalErrorDialog extends JDialog
{
	public FatalErrorDialog(String reason)
	{
		setTitle("RuneLite has encountered a fatal error");
		add(new JLabel(reason));
		pack();
	}
}
