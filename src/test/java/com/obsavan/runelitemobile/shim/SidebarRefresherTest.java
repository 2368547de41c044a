/*
 * Drives SidebarRefresher.tick by hand on the EDT, with the repaint pump off and a refresh period
 * of 5 ticks. A RepaintManager subclass counts the sidebar repaints that each batch of ticks asks
 * for. A second test spawns runs that turn off the paint redirect, sidebar refresh, classic
 * sidebar and pump by properties or marker files, and checks their log lines.
 */
package com.obsavan.runelitemobile.shim;

import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;


import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 12, with the repaint pump off so that the test runs each tick itself; and the off switches of jobs 9, 11, 12 and 13. */
class SidebarRefresherTest
{
	private static JTabbedPane sidebar;
	private static boolean ticking;
	/**
	 * Counts addDirtyRegion calls on the sidebar made while a tick runs.
	 */
	private static final AtomicInteger repaints = new AtomicInteger();

	/** Repaints of the sidebar asked for by that many ticks. */
	private static int ticks(int n) throws Exception
	{
		int before = repaints.get();
		SwingUtilities.invokeAndWait(() ->
		{
			for (int i = 0; i < n; i++)
			{
				// repaint calls addDirtyRegion on the calling thread, so the flag set around each
				// tick counts only that tick's requests.
				ticking = true;
				SidebarRefresher.tick();
				ticking = false;
			}
		});
		return repaints.get() - before;
	}

	/** Ticks until the next tick is not a periodic one (every 5th). */
	private static void align() throws Exception
	{
		Field tick = SidebarRefresher.class.getDeclaredField("sTick");
		tick.setAccessible(true);
		while (tick.getInt(null) % 5 != 0)
		{
			ticks(1);
		}
	}

	@Test
	void theSidebarIsRepaintedWhenItChangesWhenTouchedAndPeriodically() throws Throwable
	{
		Launch.newHome();
		System.setProperty("runelite.android.repaintPumpMs", "0");
		System.setProperty("runelite.android.sidebarRefreshTicks", "5");
		java.awt.Frame frame = Launch.start();
		// the window fitter's work done: the sidebar's place settles
		Launch.await(() -> frame.getBounds().equals(frame.getGraphicsConfiguration().getBounds()));
		Thread.sleep(1000);
		sidebar = Launch.sidebar();
		RepaintManager.setCurrentManager(new RepaintManager()
		{
			@Override
			public void addDirtyRegion(JComponent c, int x, int y, int w, int h)
			{
				if (c == sidebar && ticking)
				{
					repaints.incrementAndGet();
				}
				super.addDirtyRegion(c, x, y, w, h);
			}
		});
		// The first 40 ticks absorb changes left over from startup; their count is not checked.
		ticks(40);
		// With nothing changing, 10 ticks at a period of 5 give exactly 2 periodic repaints.
		assertEquals(2, ticks(10));

		align();
		// Aligned and idle, one tick asks for nothing, so each later single tick counts only the
		// change made just before it.
		assertEquals(0, ticks(1));
		SwingUtilities.invokeAndWait(() -> sidebar.setSelectedIndex(1));
		assertEquals(1, ticks(1));

		// 15 ticks let the previous change be absorbed before realigning.
		ticks(15);
		align();
		SwingUtilities.invokeAndWait(() -> ((JScrollPane) sidebar.getSelectedComponent()).getViewport().setViewPosition(new java.awt.Point(0, 100)));
		assertEquals(1, ticks(1));

		ticks(15);
		align();
		// A mouse press inside the selected tab stands for a touch.
		SwingUtilities.invokeAndWait(() -> sidebar.getSelectedComponent().dispatchEvent(new MouseEvent(sidebar.getSelectedComponent(),
			MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
		assertEquals(1, ticks(1));
	}

	@Test
	void paintRedirectSidebarRefreshSidebarStyleAndThePumpTurnOff() throws Exception
	{
		File home = Launch.newHome();
		new File(home, ".runelite").mkdirs();
		new File(home, ".runelite/android-no-paint-redirect").createNewFile();
		new File(home, ".runelite/android-no-sidebar-refresh").createNewFile();
		// Properties in one fresh home and marker files under .runelite in another, so each run
		// shows one way of switching things off.
		String[] byProperties = Launch.spawn(Launch.newHome(), 8, List.of("-Drunelite.android.noPaintRedirect=true",
			"-Drunelite.android.noSidebarRefresh=true", "-Drunelite.android.classicSidebar=true"));
		String[] byFiles = Launch.spawn(home, 8, List.of());
		for (String[] run : new String[][]{byProperties, byFiles})
		{
			assertFalse(run[0].contains("PaintRedirect: installed"), run[0]);
			assertFalse(run[0].contains("SidebarRefresher: tracking"), run[0]);
			// the pump is on: it looks for a focus owner
			assertTrue(run[0].contains("InputFocus: no focus owner"), run[0]);
		}
		// the classic sidebar is left alone, even by the toolbar move
		assertFalse(byProperties[0].contains("SideBarStyle: applied"), byProperties[0]);
		// The marker-file home has no classic-sidebar switch, so the style is applied there.
		assertTrue(byFiles[0].contains("SideBarStyle: applied"), byFiles[0]);
		// A pump period of 0 turns only the pump off: the paint redirect still installs, and no
		// focus owner is looked for.
		String[] noPump = Launch.spawn(Launch.newHome(), 8, List.of("-Drunelite.android.repaintPumpMs=0"));
		assertTrue(noPump[0].contains("PaintRedirect: installed"), noPump[0]);
		assertFalse(noPump[0].contains("InputFocus: no focus owner"), noPump[0]);
	}
}
