package com.obsavan.runelitemobile.shim;

import java.awt.Container;
import java.awt.LayoutManager;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Moves RuneLite's title-bar toolbar into the sidebar, freeing the strip at the top of
 * the client, by reaching ClientUI's fields through reflection.
 **/
final class ToolbarMover
{
	private ToolbarMover()
	{
	}

	static void relocate(final JFrame frame)
	{
		try
		{
			final Class<?> runeLite = Class.forName("net.runelite.client.RuneLite");
			final Object injector = runeLite.getMethod("getInjector").invoke(null);
			// RuneLite has not started yet, so nothing is changed.
			if (injector == null)
			{
				return;
			}
			final Class<?> clientUiClass = Class.forName("net.runelite.client.ui.ClientUI");
			final Class<?> injectorClass = Class.forName("com.google.inject.Injector");
			final Object clientUi = injectorClass.getMethod("getInstance", Class.class)
				.invoke(injector, clientUiClass);

			// A missing field throws NoSuchFieldException, which ends in the catch below and
			// leaves the UI untouched.
			final Field withTitleBar = field(clientUiClass, "withTitleBar");
			final Field toolbarPanelField = field(clientUiClass, "toolbarPanel");
			final Field sidebarField = field(clientUiClass, "sidebar");

			final JPanel toolbarPanel = (JPanel) toolbarPanelField.get(clientUi);
			final JComponent sidebar = (JComponent) sidebarField.get(clientUi);
			// Style the sidebar if it hasn't been styled yet.
			if (sidebar != null
				&& sidebar.getClientProperty("JTabbedPane.leadingComponent") == null)
			{
				SideBarStyle.apply(sidebar);
			}

			// Already moved.
			if (!withTitleBar.getBoolean(clientUi))
			{
				return;
			}
			if (toolbarPanel == null || sidebar == null)
			{
				// The panels don't exist yet.
				return;
			}

			final Container oldParent = toolbarPanel.getParent();
			if (oldParent != null)
			{
				// Detached first, since a component can have only one parent.
				oldParent.remove(toolbarPanel);
			}
			// Removing the menu bar frees the strip at the top of the client.
			frame.setJMenuBar(null);

			// Single-column grid, capped at its preferred size.
			toolbarPanel.setLayout(
				(LayoutManager) Class.forName("net.runelite.client.ui.DynamicGridLayout")
					.getConstructor(int.class, int.class, int.class, int.class)
					.newInstance(0, 1, 0, 4));
			toolbarPanel.setMaximumSize(null);
			toolbarPanel.setMaximumSize(toolbarPanel.getPreferredSize());

			// The toolbar's own sidebar panel becomes the tabbed pane's trailing component.
			final Method createSidebarPanel = toolbarPanel.getClass()
				.getDeclaredMethod("createSidebarPanel");
			createSidebarPanel.setAccessible(true);
			sidebar.putClientProperty("JTabbedPane.trailingComponent",
				createSidebarPanel.invoke(toolbarPanel));

			// Set last, so if anything above throws, the flag stays true and a later call tries
			// again.
			withTitleBar.setBoolean(clientUi, false);

			// Layout has to be redone after removing the menu bar and moving the toolbar.
			frame.getRootPane().revalidate();
			frame.repaint();
			System.out.println("ToolbarMover: navigation toolbar moved into the sidebar");
		}
		catch (final Throwable t)
		{
			System.err.println("ToolbarMover: unable to move the RuneLite toolbar: " + t);
		}
	}

	private static Field field(final Class<?> type, final String name) throws NoSuchFieldException
	{
		final Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
