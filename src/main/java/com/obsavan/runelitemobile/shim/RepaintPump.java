package com.obsavan.runelitemobile.shim;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JViewport;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

/**
 * Drives the Swing repaint pipeline from a timer on the EDT.
 *
 * Every tick it validates and paints the dirty regions of every showing
 * window through its RepaintManager, along with a few housekeeping tasks
 * (focus, window fitting, viewport scroll mode, sidebar refresh) and a popup
 * snapshot for {@link PopupOverdraw}.
 *
 * When nothing is dirty, paintDirtyRegions() has no work to do, so the pump
 * can be left running.
 */
final class RepaintPump
{
	/** Pump period in milliseconds; 0 or less disables the pump. */
	private static final int PERIOD_MS =
		Integer.getInteger("runelite.android.repaintPumpMs", 33);

	private static javax.swing.Timer sTimer;
	private static int sTicks;

	private RepaintPump()
	{
	}

	/** Starts the pump. Idempotent. */
	static void install()
	{
		if (PERIOD_MS <= 0)
		{
			return;
		}
		// Everything inside runs on the EDT, so the null check and the assignment of sTimer can't
		// race, and repeated install calls start only one timer.
		SwingUtilities.invokeLater(() ->
		{
			if (sTimer != null)
			{
				return; // already installed
			}
			// A javax.swing.Timer always fires on the EDT, so the tick body is
			// the EDT work we need. coalesce(true) makes sure at most one tick is
			// ever queued, so a slow frame can never stack up events.
			sTimer = new javax.swing.Timer(PERIOD_MS, e -> pump());
			sTimer.setCoalesce(true);
			sTimer.setRepeats(true);
			sTimer.start();
		});
	}

	/**
	 * One pump tick: keep focus pinned to the game canvas, drive the Swing
	 * repaint pipeline, then snapshot popups for drawing over the game canvas.
	 * Runs on the EDT only.
	 */
	private static void pump()
	{
		// Re-assert keyboard focus to the game canvas every tick.
		InputFocus.ensureFocusOwner();

		// Keep the client frame fitted to the screen.
		WindowFitter.enforce();

		// Every 30 ticks, switch all viewports to simple scroll mode.
		if (sTicks++ % 30 == 0)
		{
			simpleScrollViewports();
		}

		SidebarRefresher.tick();

		// Diagnostic dump every 150 ticks, up to tick 1800.
		if (sTicks % 150 == 0 && sTicks <= 1800)
		{
			WindowFitter.debugDump();
		}

		for (Window w : Window.getWindows())
		{
			if (!w.isShowing())
			{
				continue;
			}
			// Lay out the window if its hierarchy has been invalidated.
			if (!w.isValid())
			{
				w.validate();
			}
			// The RepaintManager actually holding the dirty regions.
			RepaintManager rm = RepaintManager.currentManager(w);
			// Layout runs before painting so that dirty regions paint with current bounds.
			rm.validateInvalidComponents(); // lay out anything that was invalidated
			rm.paintDirtyRegions();         // repaint the dirtied components from the Swing model
		}

		// Capture popups for drawing after the next game frame.
		PopupOverdraw.snapshot();

	}

	/**
	 * Switches every JViewport in the showing windows to SIMPLE_SCROLL_MODE,
	 * so it repaints its view on scroll instead of blitting.
	 */
	private static void simpleScrollViewports()
	{
		for (Window w : Window.getWindows())
		{
			if (w.isShowing())
			{
				simpleScroll(w);
			}
		}
	}

	private static void simpleScroll(Component c)
	{
		if (c instanceof JViewport)
		{
			JViewport vp = (JViewport) c;
			// Only viewports whose mode actually changes get repainted, so later sweeps just walk
			// the tree.
			if (vp.getScrollMode() != JViewport.SIMPLE_SCROLL_MODE)
			{
				vp.setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
				vp.repaint();
			}
		}
		if (c instanceof Container)
		{
			for (Component sub : ((Container) c).getComponents())
			{
				simpleScroll(sub);
			}
		}
	}

	/**
	 * Schedules a full repaint of every showing window on the EDT.
	 */
	static void repaintAll()
	{
		SwingUtilities.invokeLater(() ->
		{
			for (Window w : Window.getWindows())
			{
				if (w.isShowing())
				{
					w.repaint();
				}
			}
		});
	}

	/** True if the given window is an AWT Frame. */
	static boolean isFrame(Window w)
	{
		return w instanceof Frame;
	}
}
