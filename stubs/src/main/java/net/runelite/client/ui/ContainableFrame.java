// Stand-in for the client's main window.
package net.runelite.client.ui;

import javax.swing.JFrame;

public class ContainableFrame extends JFrame
{
}
