/*
 * Exercises the shim's painting and window handling on one in-VM launch with the stall profiler
 * and window debugging on, once the main frame fills the screen. Probe components in the popup
 * layer count their paints and can be made slow. Counting Canvases, and a JWindow whose
 * getGraphics diverts the game thread's draws into an image, show where heavyweight paints go. The
 * tests cover the screen lock around Swing paints, the fallback without CTCScreen, native paint
 * events turned into dirty regions, frame and dialog bounds, the repaint pump's work and popups
 * drawn over the game canvas.
 */
package com.obsavan.runelitemobile.shim;

import com.github.caciocavallosilano.cacio.ctc.CTCScreen;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.PaintEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.JWindow;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import net.runelite.api.Client;
import net.runelite.client.RuneLite;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 8, 9, 10, 11 and 15: painting and windows, on one launch with the stall profiler and window debugging on. */
class PaintingTest
{
	private static JFrame frame;
	private static Rectangle screen;

	/** A lightweight component in the frame's popup layer that counts its paints. */
	private static final class Probe extends JComponent
	{
		/**
		 * Incremented on the EDT and read from the test thread, hence atomic.
		 */
		final AtomicInteger paints = new AtomicInteger();
		/**
		 * Milliseconds that each paint sleeps; volatile because the test thread sets it while the
		 * EDT paints.
		 */
		volatile int sleepMs;

		@Override
		protected void paintComponent(Graphics g)
		{
			paints.incrementAndGet();
			try
			{
				Thread.sleep(sleepMs);
			}
			catch (InterruptedException ignored)
			{
			}
		}
	}

	@BeforeAll
	static void launch() throws Throwable
	{
		Launch.newHome();
		System.setProperty("runelite.android.stallProfiler", "true");
		System.setProperty("runelite.android.debugWindows", "true");
		frame = (JFrame) Launch.start();
		screen = frame.getGraphicsConfiguration().getBounds();
		// Later tests compare bounds against screen, so they start only once the frame has been
		// fitted to it.
		Launch.await(() -> frame.getBounds().equals(screen));
	}

	private static Probe probe(int x, int y) throws Exception
	{
		Probe probe = new Probe();
		SwingUtilities.invokeAndWait(() ->
		{
			probe.setBounds(x, y, 40, 40);
			frame.getLayeredPane().add(probe, JLayeredPane.POPUP_LAYER);
			probe.repaint();
		});
		// Returns only after the first paint, so callers start from a probe that is already
		// showing.
		Launch.await(() -> probe.paints.get() > 0);
		return probe;
	}

	@Test
	void swingPaintsWaitForTheScreenLockAndSlowOnesAreLogged() throws Exception
	{
		Probe probe = probe(0, 0);
		// A 20 ms paint is slow enough for the stall profiler line that the test waits for.
		probe.sleepMs = 20;
		// The latch makes sure the background thread owns SCREEN_LOCK before the clock starts.
		CountDownLatch held = new CountDownLatch(1);
		new Thread(() ->
		{
			synchronized (CTCScreen.SCREEN_LOCK)
			{
				held.countDown();
				try
				{
					Thread.sleep(300);
				}
				catch (InterruptedException ignored)
				{
				}
			}
		}).start();
		held.await();
		long start = System.nanoTime();
		int before = probe.paints.get();
		SwingUtilities.invokeLater(probe::repaint);
		Launch.await(() -> probe.paints.get() > before);
		// The lock is held for 300 ms, so a paint that waited for it lands more than 250 ms after
		// start; the margin absorbs timer slack.
		assertTrue(System.nanoTime() - start > 250_000_000L);
		Launch.awaitPrinted("StallProfiler: Swing paint held SCREEN_LOCK");
	}

	@Test
	void withoutTheLaunchersAwtTheDefaultManagerStays() throws Exception
	{
		// the shim's classes again, in a loader that cannot see the launcher's CTCScreen
		ClassLoader noCacio = new URLClassLoader(new URL[]{LockingRepaintManager.class.getProtectionDomain().getCodeSource().getLocation()},
			PaintingTest.class.getClassLoader())
		{
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
			{
				// Refused before any delegation, so not even the parent loader can supply these
				// classes.
				if (name.startsWith("com.github.caciocavallosilano."))
				{
					throw new ClassNotFoundException(name);
				}
				// Everything except the shim's own classes comes from the parent, so the
				// RepaintManager seen here is the same one the frame uses.
				if (!name.startsWith("com.obsavan."))
				{
					return super.loadClass(name, resolve);
				}
				synchronized (getClassLoadingLock(name))
				{
					Class<?> c = findLoadedClass(name);
					// Shim classes are defined anew from the same code source. This gives a copy
					// of LockingRepaintManager that cannot reach CTCScreen.
					return c != null ? c : findClass(name);
				}
			}
		};
		Method install = noCacio.loadClass(LockingRepaintManager.class.getName()).getDeclaredMethod("install");
		install.setAccessible(true);
		RepaintManager before = RepaintManager.currentManager(frame.getRootPane());
		install.invoke(null);
		// install on that copy must leave the frame's current manager as it was.
		assertSame(before, RepaintManager.currentManager(frame.getRootPane()));
	}

	/** A native paint of the frame, dispatched by the top event queue, becomes a dirty region of its root pane. */
	static void assertNativePaintBecomesADirtyRegion(JFrame frame) throws Exception
	{
		SwingUtilities.invokeAndWait(() ->
		{
			JRootPane rootPane = frame.getRootPane();
			RepaintManager manager = RepaintManager.currentManager(rootPane);
			// Clearing first means the dirty region read back is exactly the painted rectangle,
			// not a union with earlier regions.
			manager.markCompletelyClean(rootPane);
			((PaintRedirect) Toolkit.getDefaultToolkit().getSystemEventQueue())
				.dispatchEvent(new PaintEvent(frame, PaintEvent.PAINT, new Rectangle(10, 20, 30, 40)));
			assertEquals(new Rectangle(10, 20, 30, 40), manager.getDirtyRegion(rootPane));
		});
	}

	@Test
	void nativePaintsOfSwingWindowsBecomeDirtyRegionsAndGameSurfacePaintsAreDropped() throws Exception
	{
		assertNativePaintBecomesADirtyRegion(frame);

		AtomicInteger inside = new AtomicInteger();
		AtomicInteger outside = new AtomicInteger();
		// The game panel is the canvas's parent; a heavyweight Canvas added to it stands for the
		// game surface.
		Component gamePanel = RuneLite.getInjector().getInstance(Client.class).getCanvas().getParent();
		JDialog dialog = new JDialog(frame);
		SwingUtilities.invokeAndWait(() ->
		{
			((JPanel) gamePanel).add(counting(inside), BorderLayout.NORTH);
			gamePanel.validate();
			dialog.add(counting(outside));
			dialog.setSize(100, 100);
			dialog.setVisible(true);
		});
		Launch.await(() -> outside.get() > 0);
		// The dialog's canvas proves that paints are flowing. The extra wait gives any
		// game-surface paint time to arrive before zero is asserted.
		Thread.sleep(500);
		assertEquals(0, inside.get());
		dialog.dispose();
	}

	private static Canvas counting(AtomicInteger paints)
	{
		Canvas canvas = new Canvas()
		{
			@Override
			public void paint(Graphics g)
			{
				paints.incrementAndGet();
			}
		};
		canvas.setSize(40, 40);
		return canvas;
	}

	@Test
	void theMainFrameCoversTheScreenAndDialogsAreCentredShrunkAndClamped() throws Exception
	{
		assertEquals(JRootPane.NONE, frame.getRootPane().getWindowDecorationStyle());
		assertEquals(Frame.MAXIMIZED_BOTH, frame.getExtendedState() & Frame.MAXIMIZED_BOTH);
		SwingUtilities.invokeAndWait(() -> frame.setBounds(50, 50, 300, 200));
		// Shrinking the frame has to be undone, with the frame returning to the full screen.
		Launch.await(() -> frame.getBounds().equals(screen));

		JDialog dialog = new JDialog(frame, "wide");
		SwingUtilities.invokeAndWait(() ->
		{
			dialog.setBounds(0, 0, screen.width + 200, 300);
			dialog.setVisible(true);
		});
		// A dialog 200 px wider than the screen and 300 px tall is cut to the screen's width at x
		// 0 and centred vertically. On a 1280 by 720 screen that gives (0, 210, 1280, 300).
		Launch.await(() -> dialog.getBounds().equals(new Rectangle(0, (screen.height - 300) / 2, screen.width, 300)));
		SwingUtilities.invokeAndWait(() -> dialog.setLocation(-500, screen.height + 100));
		// Moved past both edges, the dialog is clamped back to x 0 with its bottom on the screen's
		// bottom edge: y = height - 300.
		Launch.await(() -> dialog.getBounds().equals(new Rectangle(0, screen.height - 300, screen.width, 300)));
		dialog.dispose();
		Launch.awaitPrinted("WindowFitter: screen=" + screen);
		// The window output must list ClientPanel, indented, among the frame's components.
		assertTrue(Launch.printed().contains("  net.runelite.client.ui.ClientPanel"));
	}

	@Test
	void thePumpLaysOutInvalidWindowsAndPutsViewportsInSimpleScrollMode() throws Exception
	{
		JViewport viewport = findScrollPane(frame).getViewport();
		// Polled, because the pump sets the viewport's scroll mode on its own schedule.
		Launch.await(() -> viewport.getScrollMode() == JViewport.SIMPLE_SCROLL_MODE);

		JPanel panel = new JPanel();
		JLabel label = new JLabel("laid out by the pump");
		SwingUtilities.invokeAndWait(() ->
		{
			frame.getContentPane().add(panel, BorderLayout.SOUTH);
			frame.getRootPane().validate();
			// Container.add only invalidates: nothing but the pump lays this out
			panel.add(label);
		});
		// A non-zero width proves that the pump validated the frame after the label was added.
		Launch.await(() -> label.getWidth() > 0);
	}

	private static JScrollPane findScrollPane(Component c)
	{
		// Searches depth-first in component order and returns the first JScrollPane it finds, or
		// null when the tree has none.
		if (c instanceof JScrollPane)
		{
			return (JScrollPane) c;
		}
		if (c instanceof java.awt.Container)
		{
			for (Component child : ((java.awt.Container) c).getComponents())
			{
				JScrollPane found = findScrollPane(child);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}

	@Test
	void aPopupOverTheCanvasIsDrawnAfterGameFramesAndItsAreaRepaintedWhenItCloses() throws Exception
	{
		Canvas canvas = RuneLite.getInjector().getInstance(Client.class).getCanvas();
		// The right edge of the canvas in screen coordinates; the probe and the popup are placed
		// relative to it.
		int edge = canvas.getLocationOnScreen().x + canvas.getWidth();
		Probe under = probe(edge - 40, 100);
		BufferedImage drawn = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
		AtomicInteger draws = new AtomicInteger();
		JWindow popup = new JWindow(frame)
		{
			@Override
			public Graphics getGraphics()
			{
				// the game thread's draws are the overdraw; Swing's own paints go elsewhere
				if (!Thread.currentThread().getName().equals("Client"))
				{
					return super.getGraphics();
				}
				draws.incrementAndGet();
				return drawn.createGraphics();
			}
		};
		SwingUtilities.invokeAndWait(() ->
		{
			popup.getContentPane().setBackground(Color.RED);
			// The popup starts 50 px left of the canvas edge, so only the first 50 of its 200
			// columns lie over the canvas.
			popup.setBounds(edge - 50, 100, 200, 100);
			popup.setVisible(true);
		});
		// More than ten game-thread draws shows that the overdraw repeats with the game frames.
		Launch.await(() -> draws.get() > 10);
		// only the part over the canvas is drawn
		assertEquals(Color.RED.getRGB(), drawn.getRGB(25, 50));
		// Column 100 is past the canvas edge. An untouched TYPE_INT_RGB pixel reads as opaque
		// black, 0xff000000.
		assertEquals(0xff000000, drawn.getRGB(100, 50));

		int paints = under.paints.get();
		SwingUtilities.invokeAndWait(popup::dispose);
		// Disposing the popup must get the probe beneath it repainted.
		Launch.await(() -> under.paints.get() > paints);
		int after = draws.get();
		Thread.sleep(200);
		// Over 200 ms at most one more draw is allowed; after that the game thread no longer draws
		// the closed popup.
		assertFalse(draws.get() > after + 1);
	}
}
