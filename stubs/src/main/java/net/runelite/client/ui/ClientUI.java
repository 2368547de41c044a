// Stand-in for the client's window layout: the toolbar strip in the frame's menu bar, the game
// canvas in ClientPanel in the centre and the sidebar of icon tabs at the east.
package net.runelite.client.ui;

import com.formdev.flatlaf.FlatDarkLaf;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import net.runelite.api.Client;

@Singleton
public class ClientUI
{
	/** The client's toolbar: its buttons, or a sidebar panel holding them. */
	static final class ToolbarPanel extends JPanel
	{
		ToolbarPanel()
		{
			add(button("Take a screenshot", new Color(90, 160, 220), "S", "ClientUI: screenshot taken"));
			add(button("Information", new Color(120, 200, 120), "i", "ClientUI: information"));
		}

		private static JButton button(String tip, Color color, String letter, String message)
		{
			JButton b = new JButton(icon(color, letter));
			b.setToolTipText(tip);
			b.addActionListener(e -> System.out.println(message));
			return b;
		}

		private JPanel createSidebarPanel()
		{
			JPanel panel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
			for (java.awt.Component c : getComponents())
			{
				panel.add(c);
			}
			return panel;
		}
	}

	private JTabbedPane sidebar;
	private boolean withTitleBar = true;
	private ToolbarPanel toolbarPanel;

	@Inject
	private Client client;

	/** Builds and shows the main frame; on the EDT. */
	public void open()
	{
		FlatDarkLaf.setup();
		// popups are windows of their own, so that they show over the heavyweight game canvas
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);
		ContainableFrame frame = new ContainableFrame();
		frame.setTitle("RuneLite");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		toolbarPanel = new ToolbarPanel();
		JMenuBar bar = new JMenuBar();
		bar.add(toolbarPanel);
		frame.setJMenuBar(bar);

		sidebar = new JTabbedPane(JTabbedPane.RIGHT);
		sidebar.addTab("Notes", icon(new Color(220, 180, 80), "N"), notesPanel(frame));
		JPanel list = new JPanel();
		list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
		for (int i = 1; i <= 60; i++)
		{
			list.add(new JLabel("Item " + i));
		}
		sidebar.addTab("Items", icon(new Color(200, 90, 90), "I"), new JScrollPane(list));
		sidebar.addTab("Settings", icon(new Color(150, 150, 150), "C"), new JLabel("Settings"));

		frame.add(new ClientPanel(client.getCanvas()), BorderLayout.CENTER);
		frame.add(sidebar, BorderLayout.EAST);
		frame.setSize(1024, 640);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}

	/** A panel with what a plugin panel opens: a dialog, and a menu over the game. */
	private static JPanel notesPanel(JFrame frame)
	{
		JPanel notes = new JPanel();
		JButton about = new JButton("About");
		about.addActionListener(e ->
		{
			JDialog dialog = new JDialog(frame, "About");
			dialog.add(new JLabel("RuneLite (stand-in client)", JLabel.CENTER));
			dialog.setSize(1400, 200);
			dialog.setVisible(true);
		});
		JPopupMenu menu = new JPopupMenu();
		for (String item : new String[]{"Walk here", "Examine", "Cancel"})
		{
			menu.add(item).addActionListener(e -> System.out.println("ClientUI: menu " + item));
		}
		JButton options = new JButton("Menu");
		options.addActionListener(e -> menu.show(options, -160, 0));
		notes.add(about);
		notes.add(options);
		return notes;
	}

	private static ImageIcon icon(Color color, String letter)
	{
		BufferedImage img = new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(color);
		g.fillOval(1, 1, 22, 22);
		g.setColor(Color.BLACK);
		g.setFont(new Font("SansSerif", Font.BOLD, 14));
		g.drawString(letter, 12 - g.getFontMetrics().stringWidth(letter) / 2, 17);
		g.dispose();
		return new ImageIcon(img);
	}
}
