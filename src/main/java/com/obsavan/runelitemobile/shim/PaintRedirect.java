package com.obsavan.runelitemobile.shim;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.PaintEvent;
import java.io.File;

import javax.swing.JRootPane;
import javax.swing.RepaintManager;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * Event queue that turns native paint events on Swing windows into dirty regions
 * of the window's root pane, so the RepaintManager paints them, and drops native
 * paint events for heavyweight components inside RuneLite's ClientPanel (the game
 * surface). All other events are dispatched normally.
 *
 * Disable with -Drunelite.android.noPaintRedirect=true or by touching ~/.runelite/android-no-paint-redirect.
 */
class PaintRedirect extends EventQueue
{
	private static final String CLIENT_PANEL = "net.runelite.client.ui.ClientPanel";

	/** Set by install(). TouchRouter runs this dispatch too, and it redirects only when set. */
	private static boolean installed;

	PaintRedirect()
	{
	}

	static void install()
	{
		if (Boolean.getBoolean("runelite.android.noPaintRedirect")
			|| new File(System.getProperty("user.home"), ".runelite/android-no-paint-redirect").exists())
		{
			return;
		}
		// push() routes all later events, including those posted to the old system queue, through
		// this queue, or through a TouchRouter pushed over it, which hands them on to this code.
		installed = true;
		Toolkit.getDefaultToolkit().getSystemEventQueue().push(new PaintRedirect());
		System.out.println("PaintRedirect: installed");
	}

	@Override
	protected void dispatchEvent(AWTEvent event)
	{
		if (installed && event instanceof PaintEvent)
		{
			Object src = event.getSource();
			// For Swing top-level windows, the native paint is replaced by a dirty region on the
			// root pane, so the RepaintManager does the painting.
			if (src instanceof Window && src instanceof RootPaneContainer)
			{
				Window window = (Window) src;
				JRootPane rootPane = ((RootPaneContainer) window).getRootPane();
				// If the root pane is missing or not showing, the event falls through to normal
				// dispatch.
				if (rootPane != null && rootPane.isShowing())
				{
					// The update rect is in window coordinates; converting to the root pane
					// offsets it by the frame insets.
					Rectangle r = SwingUtilities.convertRectangle(window, ((PaintEvent) event).getUpdateRect(), rootPane);
					RepaintManager.currentManager(rootPane)
						.addDirtyRegion(rootPane, r.x, r.y, r.width, r.height);
					return;
				}
			}
			else if (isGameSurface(src))
			{
				// Dropped entirely: no paint is dispatched for the game surface.
				return;
			}
		}
		super.dispatchEvent(event);
	}

	private static boolean isGameSurface(Object src)
	{
		// Windows and lightweight components are never treated as the game surface; only
		// heavyweight descendants of ClientPanel are.
		if (!(src instanceof Component) || src instanceof Window)
		{
			return false;
		}
		Component c = (Component) src;
		if (c.isLightweight())
		{
			return false;
		}
		for (Component p = c.getParent(); p != null; p = p.getParent())
		{
			if (CLIENT_PANEL.equals(p.getClass().getName()))
			{
				return true;
			}
		}
		return false;
	}
}
