package com.obsavan.runelitemobile.shim;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Keeps the RuneLite main frame covering the screen and keeps other dialogs and frames within it,
 * re-fitting when windows open, change state, are shown, resized or closed.
 */
final class WindowFitter
{
	// The RuneLite top-level frame class, matched by name rather than by type.
	private static final String MAIN_FRAME_CLASS = "net.runelite.client.ui.ContainableFrame";
	/** Quiet period before a coalesced re-fit. */
	private static final int REFIT_DELAY_MS = 120;

	/**
	 * Weak keys let disposed windows be collected. sDecorated records the frames already stripped.
	 */
	private static final Map<Window, Boolean> sDecorated = new WeakHashMap<>();
	/**
	 * One non-repeating timer per window. Each restart pushes the deadline back, so a burst of
	 * events within 120 ms gives a single re-fit.
	 */
	private static final Map<Window, Timer> sRefitTimers = new WeakHashMap<>();

	private WindowFitter()
	{
	}

	static void install()
	{
		Toolkit.getDefaultToolkit()
			.addAWTEventListener(WindowFitter::onEvent,
				AWTEvent.WINDOW_EVENT_MASK | AWTEvent.COMPONENT_EVENT_MASK | AWTEvent.WINDOW_STATE_EVENT_MASK);
	}

	// Bounds of the default screen device's configuration.
	private static Rectangle screenBounds()
	{
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
			.getDefaultConfiguration().getBounds();
	}

	private static boolean isMainFrame(Window w)
	{
		// The exact class name is compared, so subclasses of the main frame class do not match.
		return w instanceof Frame && MAIN_FRAME_CLASS.equals(w.getClass().getName());
	}

	// Opened and state-changed windows are fitted once their layout has settled (invokeLater);
	// shown, resized and closed windows that are still showing get a delayed, coalesced re-fit.
	private static void onEvent(AWTEvent e)
	{
		Object src = e.getSource();
		if (!(src instanceof Window))
		{
			return;
		}
		Window w = (Window) src;
		int id = e.getID();
		// Only these two events count as first fits: the main frame is stripped once and other
		// windows are centred.
		if (id == WindowEvent.WINDOW_OPENED || id == WindowEvent.WINDOW_STATE_CHANGED)
		{
			SwingUtilities.invokeLater(() -> fit(w, true));
		}
		else if ((id == ComponentEvent.COMPONENT_SHOWN || id == ComponentEvent.COMPONENT_RESIZED || id == WindowEvent.WINDOW_CLOSED)
			&& w.isShowing())
		{
			scheduleRefit(w);
		}
	}

	private static void scheduleRefit(Window w)
	{
		Timer t = sRefitTimers.get(w);
		if (t == null)
		{
			// The timer holds its window weakly: as the map's value it would otherwise keep its
			// own key, and so the disposed window, from being collected.
			WeakReference<Window> ref = new WeakReference<>(w);
			t = new Timer(REFIT_DELAY_MS, ev ->
			{
				Window win = ref.get();
				if (win != null)
				{
					fit(win, false);
				}
			});
			t.setRepeats(false);
			sRefitTimers.put(w, t);
		}
		t.restart();
	}

	private static void fit(Window w, boolean first)
	{
		// Windows that are no longer displayable are skipped.
		if (!w.isDisplayable())
		{
			return;
		}
		Rectangle screen = screenBounds();
		if (isMainFrame(w))
		{
			if (first)
			{
				// strip the window decorations once, before the frame is re-marked maximised below
				stripChrome((Frame) w);
			}
			// re-mark the frame maximised before measuring, and relayout the content when that was needed
			if (markMaximized((Frame) w) && w instanceof JFrame)
			{
				((JFrame) w).getContentPane().invalidate();
				((JFrame) w).getRootPane().revalidate();
			}
			// pin the frame to the screen grown by its insets
			Rectangle full = mainFrameBounds(w, screen);
			// Setting the bounds raises a resize event and schedules another re-fit. That re-fit
			// finds the bounds equal and stops, which ends the cycle.
			if (!w.getBounds().equals(full))
			{
				if (DEBUG) System.out.println("WindowFitter: main frame " + w.getBounds() + " -> " + full);
				setBounds(w, full);
				RepaintPump.repaintAll();
			}
		}
		else if (w instanceof Dialog || w instanceof Frame)
		{
			Rectangle b = w.getBounds();
			Rectangle fit = new Rectangle(b);
			// Other windows are shrunk to the screen, never grown.
			fit.width = Math.min(b.width, screen.width);
			fit.height = Math.min(b.height, screen.height);
			if (first)
			{
				// centre a newly-opened window on the screen
				fit.x = screen.x + (screen.width - fit.width) / 2;
				fit.y = screen.y + (screen.height - fit.height) / 2;
			}
			else
			{
				// keep a re-fitted window where it sits, clamped fully on-screen
				fit.x = Math.max(screen.x, Math.min(b.x, screen.x + screen.width - fit.width));
				fit.y = Math.max(screen.y, Math.min(b.y, screen.y + screen.height - fit.height));
			}
			if (!fit.equals(b))
			{
				setBounds(w, fit);
			}
		}
		if (DEBUG && isMainFrame(w))
		{
			dump(w, screen);
		}
	}

	/** Re-fits every showing main frame that is no longer maximised or no longer covers the screen. */
	static void enforce()
	{
		// The screen is measured lazily, only when a main frame is showing.
		Rectangle screen = null;
		for (Window w : Window.getWindows())
		{
			if (!w.isShowing() || !isMainFrame(w))
			{
				continue;
			}
			if (screen == null)
			{
				screen = screenBounds();
			}
			// The frame counts as shrunk when either maximised bit is missing.
			boolean shrunk = (((Frame) w).getExtendedState() & Frame.MAXIMIZED_BOTH) != Frame.MAXIMIZED_BOTH;
			if (shrunk || !w.getBounds().equals(mainFrameBounds(w, screen)))
			{
				// Logs at most 50 enforcements.
				if (DEBUG && sEnforcements++ < 50)
				{
					System.out.println("WindowFitter: enforce #" + sEnforcements + " " + w.getBounds() + " state=" + ((Frame) w).getExtendedState());
				}
				fit(w, false);
			}
		}
	}

	/** Dumps the component tree of every showing main frame. Gated on runelite.android.debugWindows. */
	static void debugDump()
	{
		if (!DEBUG)
		{
			return;
		}
		for (Window w : Window.getWindows())
		{
			if (w.isShowing() && isMainFrame(w))
			{
				dump(w, screenBounds());
			}
		}
	}

	// Geometry diagnostics (runelite.android.debugWindows): the screen, the frame state and the
	// component tree with bounds, visibility and preferred/minimum sizes.
	private static int sDumps;
	private static final boolean DEBUG = Boolean.getBoolean("runelite.android.debugWindows");
	private static int sEnforcements;
	private static Insets sLoggedInsets;

	private static void dump(Window frame, Rectangle screen)
	{
		// Output stops after about 200 dumps.
		if (sDumps++ > 200)
		{
			return;
		}
		StringBuilder sb = new StringBuilder("WindowFitter: screen=").append(screen)
			.append(" state=").append(((Frame) frame).getExtendedState()).append('\n');
		dump(sb, frame, 0);
		System.out.print(sb);
	}

	private static void dump(StringBuilder sb, Component c, int depth)
	{
		for (int i = 0; i < depth; i++)
		{
			sb.append("  ");
		}
		sb.append(c.getClass().getName()).append(' ').append(c.getBounds())
			.append(c.isVisible() ? "" : " hidden")
			.append(" pref=").append(c.getPreferredSize())
			.append(" min=").append(c.getMinimumSize())
			.append('\n');
		if (depth < 6 && c instanceof Container)
		{
			for (Component child : ((Container) c).getComponents())
			{
				dump(sb, child, depth + 1);
			}
		}
	}

	/** The bounds the main frame must occupy: the screen grown by the frame's insets, so the
	 *  content area covers the whole screen. Without insets, the screen itself. */
	private static Rectangle mainFrameBounds(Window w, Rectangle screen)
	{
		Insets in = w.getInsets();
		if (in == null)
		{
			return screen;
		}
		// Insets are logged only when they change.
		if (!in.equals(sLoggedInsets))
		{
			sLoggedInsets = in;
			System.out.println("WindowFitter: main frame insets " + in);
		}
		// For a screen of 1080x2340 at 0,0 with a top inset of 30 and no others, the result is
		// 0,-30,1080x2370.
		return new Rectangle(screen.x - in.left, screen.y - in.top,
			screen.width + in.left + in.right, screen.height + in.top + in.bottom);
	}

	private static void setBounds(Window w, Rectangle b)
	{
		w.setBounds(b);
		// Validating lays the content out at the new size straight away.
		w.validate();
	}

	/** Marks the frame maximised (and not iconified) by writing Frame's private state field,
	 *  unless it already reports MAXIMIZED_BOTH.
	 *  @return whether the state had to be changed */
	private static boolean markMaximized(Frame frame)
	{
		if ((frame.getExtendedState() & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH)
		{
			return false;
		}
		try
		{
			// The private field is written directly instead of calling setExtendedState, so only
			// the state the frame reports changes.
			Field f = Frame.class.getDeclaredField("state");
			f.setAccessible(true);
			int s = f.getInt(frame);
			// ICONIFIED is cleared and both maximised bits are set; all other state bits are kept.
			f.setInt(frame, (s & ~Frame.ICONIFIED) | Frame.MAXIMIZED_BOTH);
			System.out.println("WindowFitter: main frame state was " + frame.getExtendedState() + ", re-marked maximised");
			return true;
		}
		catch (ReflectiveOperationException | RuntimeException e)
		{
			System.err.println("WindowFitter: unable to mark the RuneLite frame maximised: " + e);
			return false;
		}
	}

	/** Removes the main frame's window decorations, once per frame: turns off the look-and-feel
	 *  decorations, keeps the decoration style at NONE, re-marks the frame maximised, relocates the
	 *  toolbar, installs the popup overdraw and clears the content pane's border. */
	private static void stripChrome(Frame frame)
	{
		// Frames that are not JFrames are left alone. sDecorated limits stripping to once per
		// frame.
		if (!(frame instanceof JFrame) || sDecorated.containsKey(frame))
		{
			return;
		}
		sDecorated.put(frame, Boolean.TRUE);
		JFrame jframe = (JFrame) frame;
		JRootPane rp = jframe.getRootPane();

		rp.putClientProperty("JRootPane.useWindowDecorations", Boolean.FALSE);
		if (rp.getWindowDecorationStyle() != JRootPane.NONE)
		{
			rp.setWindowDecorationStyle(JRootPane.NONE);
		}
		// hold the decoration style at NONE whenever anything changes it
		rp.addPropertyChangeListener("windowDecorationStyle", ev ->
		{
			if (rp.getWindowDecorationStyle() != JRootPane.NONE)
			{
				// The style is reset after the property-change notification finishes rather than
				// inside it.
				SwingUtilities.invokeLater(() ->
				{
					rp.setWindowDecorationStyle(JRootPane.NONE);
					rp.revalidate();
					rp.repaint();
				});
			}
		});
		// The later call in fit then finds the state already set and returns false.
		markMaximized(frame);

		// deferred until the current event has been handled
		SwingUtilities.invokeLater(() ->
		{
			ToolbarMover.relocate(jframe);
			PopupOverdraw.install();
		});

		// The border is cleared only when the content pane is a JComponent.
		if (jframe.getContentPane() instanceof JComponent)
		{
			((JComponent) jframe.getContentPane()).setBorder(null);
		}

		rp.revalidate();
		rp.repaint();
	}
}
