package com.obsavan.runelitemobile.shim;

import java.awt.AWTEvent;
import java.awt.Canvas;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * Keeps keyboard focus on a component so key events are not dropped.
 *
 * Two layers:
 * <ol>
 *     <li>A global AWTEvent listener requests focus for the nearest focusable
 *         ancestor of a pressed component when the press lands on a Canvas or
 *         nothing owns focus.</li>
 *     <li>{@link #ensureFocusOwner()}, at most every 500 ms, focuses the first
 *         showing Canvas of the first showing Frame (or the Frame itself) when
 *         no component owns focus.</li>
 * </ol>
 *
 * Raw key events are logged (first 40) unless -Drunelite.android.debugInput=false.
 */
final class InputFocus
{
	/**
	 * Logging is on by default; only the exact value "false" turns it off.
	 */
	private static final boolean DEBUG = !"false".equals(System.getProperty("runelite.android.debugInput"));
	private static int logged;
	private static long lastCheck;

	private InputFocus() {}

	static void install()
	{
		Toolkit.getDefaultToolkit().addAWTEventListener(InputFocus::onEvent,
			AWTEvent.MOUSE_EVENT_MASK | AWTEvent.KEY_EVENT_MASK);
	}

	/**
	 * Requests focus on the first showing Frame's Canvas if no component in
	 * this app currently owns focus. Throttled to once per 500 ms.
	 */
	static void ensureFocusOwner()
	{
		long now = System.currentTimeMillis();
		// Calls within 500 ms of the last check return without looking at focus.
		if (now - lastCheck < 500) return;
		lastCheck = now;

		if (KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() == null)
		{
			for (Window w : Window.getWindows())
			{
				// Only the first showing Frame in Window.getWindows() order is tried; dialogs and
				// other window types are skipped.
				if (w.isShowing() && w instanceof Frame)
				{
					Component target = findCanvas(w);
					if (target == null) target = w;
					if (DEBUG) System.out.println("InputFocus: no focus owner, focusing " + target.getClass().getName());
					w.toFront();
					target.requestFocus();
					break;
				}
			}
		}
	}

	/**
	 * Depth-first in child order; returns the first showing Canvas, or null when there is none.
	 */
	static Component findCanvas(Component root)
	{
		if (root instanceof Canvas && root.isShowing())
		{
			return root;
		}
		if (root instanceof Container)
		{
			for (Component child : ((Container) root).getComponents())
			{
				Component found = findCanvas(child);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}

	private static void onEvent(AWTEvent event)
	{
		if (event instanceof MouseEvent && event.getID() == MouseEvent.MOUSE_PRESSED)
		{
			Component source = ((MouseEvent) event).getComponent();
			if (source == null)
			{
				return;
			}
			// Walk to the nearest enabled, focusable, showing ancestor, stopping at the window.
			Component target = source;
			// Stops at a Window even if it is not focusable. The result is null only when the walk
			// runs out of parents without reaching a focusable component or a Window.
			while (target != null && !(target.isFocusable() && target.isShowing() && target.isEnabled()) && !(target instanceof Window))
			{
				target = target.getParent();
			}
			if (target == null)
			{
				return;
			}
			// A press on a Canvas always takes focus; other presses only when
			// nothing owns focus.
			boolean onCanvas = source instanceof Canvas;
			// Skips the request if the target already owns focus, so repeated presses do not queue
			// redundant requests.
			if (!target.isFocusOwner() && (onCanvas
				|| KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() == null))
			{
				// Deferred so focus moves after the current press has finished dispatching.
				SwingUtilities.invokeLater(target::requestFocus);
			}
		}
		else if (event instanceof KeyEvent && DEBUG && logged < 40)
		{
			logged++;
			KeyEvent ke = (KeyEvent) event;
			// The character is printed as its int value, so control and undefined characters stay
			// readable.
			System.out.println("InputFocus: key id=" + ke.getID() +
				" code=" + ke.getKeyCode() +
				" char=" + (int) ke.getKeyChar() +
				" src=" + ke.getComponent().getClass().getName() +
				" owner=" + KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner());
		}
	}
}
