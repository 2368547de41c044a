package com.obsavan.runelitemobile.shim;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JRootPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * Draws transient popup windows (dropdowns, tooltips, menus — any top-level
 * Window that is not an AWT Frame) above the rendered game canvas.
 *
 * <p>Each pump tick, every showing non-frame window that overlaps the game
 * canvas has its root pane painted into a bitmap. Those bitmaps are re-blitted,
 * clipped to the part of the window overlapping the canvas, from the
 * DrawManager's every-frame listener after each game frame.
 */
final class PopupOverdraw
{
	private PopupOverdraw()
	{
	}

	private static final class Entry
	{
		final Window window;
		final BufferedImage image;
		/** Top-left of {@code image} (the root pane origin) in window-local coordinates. */
		final int x, y;
		/** Part of the window overlapping the game canvas, in window-local coordinates. */
		final Rectangle clip;

		Entry(Window window, BufferedImage image, int x, int y, Rectangle clip)
		{
			this.window = window;
			this.image = image;
			this.x = x;
			this.y = y;
			this.clip = clip;
		}
	}

	/**
	 * Replaced with a new list on every snapshot and never changed after publishing, so whichever
	 * thread DrawManager calls the listener on always sees one complete list.
	 */
	private static volatile List<Entry> sEntries = new ArrayList<>();
	/**
	 * Screen bounds of every showing non-frame window as of the previous snapshot. Only
	 * repaintUncovered reads or writes it.
	 */
	private static final java.util.Map<Window, Rectangle> sShown = new java.util.HashMap<>();

	private static boolean sInstalled;

	static void install()
	{
		if (sInstalled)
		{
			return;
		}
		try
		{
			// no injector yet: try again on a later call
			Object injector = Class.forName("net.runelite.client.RuneLite")
				.getMethod("getInjector").invoke(null);
			// Returns without setting sInstalled, so a later call tries the whole lookup again.
			if (injector == null)
			{
				return;
			}
			Class<?> drawManager = Class.forName("net.runelite.client.ui.DrawManager");
			Object dm = Class.forName("com.google.inject.Injector")
				.getMethod("getInstance", Class.class).invoke(injector, drawManager);
			// Called by DrawManager after every game frame.
			Runnable afterFrame = PopupOverdraw::afterGameFrame;
			drawManager.getMethod("registerEveryFrameListener", Runnable.class)
				.invoke(dm, afterFrame);
			sInstalled = true;
			System.out.println("PopupOverdraw: installed");
		}
		catch (Throwable t)
		{
			System.err.println("PopupOverdraw: unable to install: " + t);
		}
	}

	/**
	 * Captures the content of all open popups overlapping the game canvas so
	 * they are drawn after the next game frame (call after
	 * {@code RepaintManager.paintDirtyRegions()}).  Also triggers a repaint of
	 * the client window's root pane over the regions a popup used to cover.
	 */
	static void snapshot()
	{
		// Before install nothing is captured, and sShown is not updated either.
		if (!sInstalled)
		{
			return;
		}

		Rectangle gameCanvas = null;
		Window client = null;
		// The first showing Frame that holds the game canvas is taken as the client window.
		for (Window w : Window.getWindows())
		{
			if (w instanceof Frame && w.isShowing())
			{
				Component c = InputFocus.findCanvas(w);
				if (c != null)
				{
					gameCanvas = new Rectangle(c.getLocationOnScreen(), c.getSize());
					client = w;
					break;
				}
			}
		}

		// Runs even when no canvas was found. With a null client nothing is repainted, but sShown
		// is still refreshed.
		repaintUncovered(client);

		List<Entry> entries = new ArrayList<>();
		if (gameCanvas != null)
		{
			for (Window w : Window.getWindows())
			{
				if (!w.isShowing() || w instanceof Frame || !(w instanceof RootPaneContainer))
				{
					continue;
				}
				// screen-space bounds
				Rectangle scr = new Rectangle(w.getLocationOnScreen(), w.getSize());
				// Zero-sized windows and windows entirely off the canvas are not captured.
				if (scr.width <= 0 || scr.height <= 0 || !scr.intersects(gameCanvas))
				{
					continue;
				}

				JRootPane rp = ((RootPaneContainer) w).getRootPane();
				if (rp.getWidth() <= 0 || rp.getHeight() <= 0)
				{
					continue;
				}

				// root-pane origin inside the Window's local coordinate space
				Point rpOrigin = SwingUtilities.convertPoint(rp, 0, 0, w);

				// The bitmap has no alpha channel, so every pixel of the root pane is drawn opaque
				// over the canvas.
				BufferedImage img = new BufferedImage(rp.getWidth(), rp.getHeight(),
					BufferedImage.TYPE_INT_RGB);
				Graphics2D g = img.createGraphics();
				try
				{
					rp.paint(g);
				}
				finally
				{
					g.dispose();
				}

				// For example, a canvas at (0,0) 800x600 and a popup at (700,500) 200x150 give
				// (700,500) 100x100, which becomes (0,0) 100x100 in window-local coordinates.
				Rectangle clip = gameCanvas.intersection(scr);
				// window-local coordinates
				clip.translate(-scr.x, -scr.y);

				entries.add(new Entry(w, img, rpOrigin.x, rpOrigin.y, clip));
			}
		}

		// When no canvas is found an empty list is published, which stops all overdraw.
		sEntries = entries; // atomic publish; consumed by afterGameFrame()
	}

	/** Called by DrawManager after each game frame. */
	private static void afterGameFrame()
	{
		List<Entry> entries = sEntries;
		if (entries.isEmpty())
		{
			return;
		}
		for (Entry e : entries)
		{
			// the popup may have closed since the snapshot; only re-blit
			// windows that are still on screen
			if (!e.window.isShowing())
			{
				continue;
			}
			Graphics g = e.window.getGraphics();
			if (g == null)
			{
				continue;
			}
			// serialise with LockingRepaintManager's painting when it provides a lock
			Object lock = LockingRepaintManager.LOCK != null ? LockingRepaintManager.LOCK : g;
			synchronized (lock)
			{
				try
				{
					// The clip is in window coordinates. The image is drawn at the root pane
					// origin so that window insets line up.
					g.clipRect(e.clip.x, e.clip.y, e.clip.width, e.clip.height);
					g.drawImage(e.image, e.x, e.y, null);
				}
				finally
				{
					g.dispose();
				}
			}
		}
	}

	/**
	 * Schedules a repaint on the client window's root pane of the areas that
	 * popups covered on the previous call but no longer cover the same way
	 * (closed, moved or resized).
	 */
	private static void repaintUncovered(Window client)
	{
		java.util.Map<Window, Rectangle> now = new java.util.HashMap<>();
		for (Window w : Window.getWindows())
		{
			if (!(w instanceof Frame) && w.isShowing() && w.getWidth() > 0 && w.getHeight() > 0)
			{
				now.put(w, new Rectangle(w.getLocationOnScreen(), w.getSize()));
			}
		}

		if (client instanceof RootPaneContainer)
		{
			JRootPane rp = ((RootPaneContainer) client).getRootPane();
			Point origin = rp.isShowing() ? rp.getLocationOnScreen() : null;
			for (java.util.Map.Entry<Window, Rectangle> e : sShown.entrySet())
			{
				// Windows that have since closed have no entry in now, so their old area is
				// repainted. Unchanged bounds are skipped.
				if (origin == null || e.getValue().equals(now.get(e.getKey())))
				{
					continue;
				}
				Rectangle r = new Rectangle(e.getValue());
				// Screen coordinates become root-pane coordinates, e.g. old bounds (300,200) with
				// the root pane at (100,50) give (200,150).
				r.translate(-origin.x, -origin.y);
				// small margin around the old bounds
				rp.repaint(r.x - 2, r.y - 2, r.width + 4, r.height + 4);
			}
		}

		sShown.clear();
		sShown.putAll(now);
	}
}
