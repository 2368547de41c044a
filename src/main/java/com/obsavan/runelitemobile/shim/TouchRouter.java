package com.obsavan.runelitemobile.shim;

import java.awt.AWTEvent;
import java.awt.Canvas;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import net.runelite.api.Client;
import net.runelite.api.widgets.Widget;
import net.runelite.client.RuneLite;
import net.runelite.client.callback.ClientThread;

/**
 * Event queue that turns middle-button (touch) mouse events into gestures the client understands:
 * camera drags, left-button interaction with game interfaces, wheel scrolling of scrollable
 * widgets, and drags of Swing scroll panes. Pushed over PaintRedirect, it takes over its dispatch,
 * so it extends it: every event it hands on still goes through the paint redirect when installed.
 */
final class TouchRouter extends PaintRedirect
{
	/**
	 * Vertical finger travel, in pixels, for one wheel notch in SCROLL mode; defaults to 14. With
	 * 14, a 30 px upward drag gives 2 notches and carries 2 px into the next event.
	 */
	private static final int SCROLL_STEP_PX = Integer.getInteger("runelite.android.swipeStep", 14);

	/**
	 * Cached once the injector returns a client. client() keeps retrying the lookup until then.
	 */
	private static Client sClient;

	private enum Mode
	{
		NONE, CAMERA, LEFT, SCROLL, SWING
	}

	/**
	 * A mode is picked only on a middle-button press and holds until its release. While it is not
	 * NONE, every mouse event is routed, even without the middle button.
	 */
	private Mode mode = Mode.NONE;
	private boolean tooltips;
	/**
	 * lastY holds the screen Y in SWING mode and the component Y in SCROLL mode. scrollAcc holds
	 * the leftover pixels, of either sign, that are smaller than one step.
	 */
	private int lastY, scrollAcc;

	// SWING: the Swing JScrollPane viewport the finger is currently scrolling.
	private JViewport viewport;

	// CAMERA: when the canvas is rendered at a reduced scale or stretched, movement between camera
	// events is scaled so the drag covers the same ground.
	private int camRawX, camRawY, camScaledX, camScaledY;
	private double camScale = 1;

	private TouchRouter()
	{
	}

	/**
	 * Does nothing unless runelite.android.touchMode is true. Once pushed, this queue dispatches
	 * every event posted to the system queue.
	 */
	static void install()
	{
		if (!Boolean.getBoolean("runelite.android.touchMode"))
		{
			return;
		}
		Toolkit.getDefaultToolkit().getSystemEventQueue().push(new TouchRouter());
		// Tooltips start off; they are re-enabled per event when runelite.android.mouseHover asks for them.
		SwingUtilities.invokeLater(() -> ToolTipManager.sharedInstance().setEnabled(false));
		System.out.println("TouchRouter: installed");
	}

	@Override
	protected void dispatchEvent(AWTEvent event)
	{
		// A wheel event over a Swing pane that can scroll is consumed here and never reaches the
		// component.
		if (event instanceof MouseWheelEvent && scrollViewportAt((MouseWheelEvent) event))
		{
			return;
		}
		if (event instanceof MouseEvent && !(event instanceof MouseWheelEvent))
		{
			MouseEvent e = (MouseEvent) event;
			// The property is read on every mouse event, so hover tooltips can be toggled while
			// running.
			boolean hover = Boolean.getBoolean("runelite.android.mouseHover");
			if (hover != tooltips)
			{
				tooltips = hover;
				ToolTipManager.sharedInstance().setEnabled(hover);
			}
			// Drags report no button but carry the button-2 mask, so both checks are needed to
			// follow a held middle button.
			boolean middle = e.getButton() == MouseEvent.BUTTON2
				|| (e.getModifiersEx() & MouseEvent.BUTTON2_DOWN_MASK) != 0;
			if (middle || mode != Mode.NONE)
			{
				AWTEvent routed = route(e, middle);
				// route returns null to swallow the event.
				if (routed == null)
				{
					return;
				}
				event = routed;
			}
		}
		super.dispatchEvent(event);
	}

	private AWTEvent route(MouseEvent e, boolean middle)
	{
		int id = e.getID();

		if (id == MouseEvent.MOUSE_PRESSED && e.getButton() == MouseEvent.BUTTON2)
		{
			if (Boolean.getBoolean("runelite.android.mousePress"))
			{
				// The client handles the middle-button gesture itself; only the camera scaling applies.
				beginCamera(e);
				return e;
			}
			// a press over a scrollable Swing pane drags that pane
			Client c = client();
			Canvas canvas = c == null ? null : c.getCanvas();
			JViewport pane = canvas == null ? null : swingViewportAt(e);
			if (pane != null)
			{
				mode = Mode.SWING;
				viewport = pane;
				lastY = e.getYOnScreen();
				return null;
			}
			if (canvas != null && isCanvasEvent(e, canvas))
			{
				// The panel map fills in asynchronously. While it is still empty, no rectangle
				// matches, so the press falls through to a camera drag.
				startSnapshots();
				// Canvas coords, not the event's component: the event may come from another component.
				Point p = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), canvas);
				int x = p.x, y = p.y;
				// Widget bounds are in the game's coordinates, so a stretched canvas point is
				// scaled back to the real, unstretched size.
				if (c.isStretchedEnabled())
				{
					Dimension st = c.getStretchedDimensions(), real = c.getRealDimensions();
					x = (int) (x * (double) real.width / st.width);
					y = (int) (y * (double) real.height / st.height);
				}
				// Scroll rectangles are tested first. A scrollable widget is never also in sUi, so
				// its area scrolls instead of clicking.
				if (contains(sScroll, x, y))
				{
					mode = Mode.SCROLL;
					lastY = e.getY();
					scrollAcc = 0;
					return null;
				}
				// Outside the measured interfaces the press moves the camera.
				if (!contains(sUi, x, y))
				{
					beginCamera(e);
					return e;
				}
				mode = Mode.LEFT;
				return left(e);
			}
			beginCamera(e);
			return e;
		}

		switch (mode)
		{
			case CAMERA:
				if (id == MouseEvent.MOUSE_RELEASED && e.getButton() == MouseEvent.BUTTON2)
				{
					// the release ends the camera drag
					MouseEvent m = compensateCamera(e);
					mode = Mode.NONE;
					return m;
				}
				if (id == MouseEvent.MOUSE_DRAGGED || id == MouseEvent.MOUSE_MOVED)
				{
					return compensateCamera(e);
				}
				return e;
			case LEFT:
				// The release is still forwarded, as a left-button release, after the mode is
				// cleared.
				if (id == MouseEvent.MOUSE_RELEASED)
				{
					mode = Mode.NONE;
				}
				return left(e);
			case SWING:
				if (id == MouseEvent.MOUSE_DRAGGED || id == MouseEvent.MOUSE_RELEASED)
				{
					// dy is positive when the finger moves up, which raises the view position so
					// the content follows the finger.
					int dy = lastY - e.getYOnScreen();
					lastY = e.getYOnScreen();
					Component view = viewport.getView();
					if (view != null && dy != 0)
					{
						Point at = viewport.getViewPosition();
						// The inner max keeps the upper bound at 0 when the view is shorter than
						// the viewport, so the position never goes negative.
						at.y = Math.max(0, Math.min(Math.max(0, view.getHeight() - viewport.getExtentSize().height), at.y + dy));
						viewport.setViewPosition(at);
						viewport.repaint();
					}
				}
				if (id == MouseEvent.MOUSE_RELEASED)
				{
					mode = Mode.NONE;
					viewport = null;
				}
				return null;
			case SCROLL:
				if (id == MouseEvent.MOUSE_DRAGGED || id == MouseEvent.MOUSE_RELEASED)
				{
					// Example: lastY 200 and a drag to 170 gives scrollAcc 30, which is 2 notches
					// with 2 px left over. Integer division truncates toward zero, so -30 gives -2
					// notches and -2 left over.
					scrollAcc += lastY - e.getY();
					lastY = e.getY();
					int notches = scrollAcc / SCROLL_STEP_PX;
					if (notches != 0)
					{
						scrollAcc -= notches * SCROLL_STEP_PX;
						// Sent through super, so the synthetic wheel event skips this queue's own
						// routing and the Swing viewport check.
						super.dispatchEvent(new MouseWheelEvent(e.getComponent(), MouseWheelEvent.MOUSE_WHEEL,
											e.getWhen(), 0, e.getX(), e.getY(), 0, false,
											MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, notches));
					}
				}
				if (id == MouseEvent.MOUSE_RELEASED)
				{
					mode = Mode.NONE;
				}
				// The drag itself is swallowed; the game sees only the wheel events.
				return null;
			case NONE:
			default:
				return e;
		}
	}

	// whether the event lies on the game canvas, either coming from it or over its area
	private static boolean isCanvasEvent(MouseEvent e, Component canvas)
	{
		Component src = e.getComponent();
		if (src == canvas)
		{
			return true;
		}
		// Events from other components are hit-tested against the canvas rectangle.
		return src != null && canvas.isShowing()
			&& canvas.contains(SwingUtilities.convertPoint(src, e.getPoint(), canvas));
	}

	// The innermost scrolling viewport under the finger, unless the canvas itself is on top of it.
	private static JViewport swingViewportAt(MouseEvent e)
	{
		Component src = e.getComponent();
		if (src == null)
		{
			return null;
		}
		// The source may itself be the window.
		Window w = src instanceof Window ? (Window) src : SwingUtilities.getWindowAncestor(src);
		if (w == null)
		{
			return null;
		}
		Point p = SwingUtilities.convertPoint(src, e.getPoint(), w);
		Component deep = SwingUtilities.getDeepestComponentAt(w, p.x, p.y);
		Client client = client();
		Canvas canvas = client == null ? null : client.getCanvas();
		// Walks outward from the deepest component. The first viewport that can scroll wins, but
		// meeting the canvas first means the canvas is on top and nothing is returned.
		for (Component c = deep; c != null; c = c.getParent())
		{
			if (c == canvas)
			{
				return null;
			}
			if (c instanceof JViewport)
			{
				JViewport vp = (JViewport) c;
				Component view = vp.getView();
				if (view != null && view.getHeight() > vp.getExtentSize().height)
				{
					return vp;
				}
			}
		}
		return null;
	}

	// Mouse wheels over a Swing scroll pane scroll its viewport directly.
	private static boolean scrollViewportAt(MouseWheelEvent e)
	{
		JViewport vp = swingViewportAt(e);
		if (vp == null)
		{
			return false;
		}
		Component view = vp.getView();
		if (view == null)
		{
			return false;
		}
		int scrollable = view.getHeight() - vp.getExtentSize().height;
		if (scrollable <= 0)
		{
			return false;
		}
		Point at = vp.getViewPosition();
		// Pixels per notch are the scroll amount times 18, clamped to 24..96. Amount 1 gives 24,
		// amount 3 gives 54, and amount 6 gives 96 (108 clamped).
		int px = Math.max(24, Math.min(96, e.getScrollAmount() * 18));
		at.y = Math.max(0, Math.min(scrollable, at.y + e.getWheelRotation() * px));
		vp.setViewPosition(at);
		vp.repaint();
		return true;
	}

	// Starts a camera drag and fixes the movement scale for its duration.
	private void beginCamera(MouseEvent e)
	{
		mode = Mode.CAMERA;
		// Raw and scaled positions both start at the press, so scaling applies only to movement
		// after it.
		camRawX = camScaledX = e.getX();
		camRawY = camScaledY = e.getY();
		camScale = stretchFactor();
		if (camScale > 1.01)
		{
			System.out.println("TouchRouter: camera scale " + camScale);
		}
	}

	private MouseEvent compensateCamera(MouseEvent e)
	{
		// Factors up to 1.01 mean no scaling, matching stretchFactor, and the event passes
		// unchanged.
		if (camScale <= 1.01)
		{
			return e;
		}
		// Each raw delta is scaled and rounded separately. At scale 2, a press at x 100 followed
		// by a move to 105 is sent as x 110.
		camScaledX += Math.round((e.getX() - camRawX) * (float) camScale);
		camScaledY += Math.round((e.getY() - camRawY) * (float) camScale);
		camRawX = e.getX();
		camRawY = e.getY();
		return new MouseEvent(e.getComponent(), e.getID(), e.getWhen(), e.getModifiersEx(),
			camScaledX, camScaledY, e.getClickCount(), e.isPopupTrigger(), e.getButton());
	}

	private static double stretchFactor()
	{
		// A renderScale below 100 magnifies by 100/renderScale; a uiScale above 100 lowers the
		// effective render scale further.
		int rs = Integer.getInteger("runelite.android.renderScale", 100);
		int uis = Integer.getInteger("runelite.android.uiScale", 0);
		if (uis > 100)
		{
			// A uiScale of 125 caps the render scale at 80, giving a factor of 1.25. A uiScale of
			// 200 caps it at 50, giving 2.0.
			rs = Math.min(rs, (int) Math.round(10_000.0 / uis));
		}
		// Render scales outside 1..99 contribute no magnification.
		double scale = rs > 0 && rs < 100 ? 100.0 / rs : 1.0;
		// Stretched mode magnifies by the ratio of stretched to real width.
		Client client = client();
		if (client != null && client.isStretchedEnabled())
		{
			Dimension st = client.getStretchedDimensions();
			Dimension real = client.getRealDimensions();
			if (st != null && real != null && st.width > 0 && real.width > 0)
			{
				// The larger factor wins; for example, 1920 stretched over 960 real gives 2.0.
				scale = Math.max(scale, (double) st.width / real.width);
			}
		}
		return scale > 1.01 ? scale : 1.0;
	}

	private static MouseEvent left(MouseEvent e)
	{
		// Button 2 is swapped for button 1. The release carries neither mask, so it reads as
		// button 1 being let go. The popup trigger is always cleared.
		int modifiers = (e.getModifiersEx() & ~MouseEvent.BUTTON2_DOWN_MASK);
		if (e.getID() != MouseEvent.MOUSE_RELEASED)
		{
			// button 1 is reported held until the release
			modifiers |= MouseEvent.BUTTON1_DOWN_MASK;
		}
		// Presses and releases of button 2 become button 1; drags that report no button keep it.
		int button = e.getButton() == MouseEvent.BUTTON2 ? MouseEvent.BUTTON1 : e.getButton();
		return new MouseEvent(e.getComponent(), e.getID(), e.getWhen(), modifiers,
			e.getX(), e.getY(), e.getClickCount(), false, button);
	}

	// ---- panel map ----
	//
	// Rectangles of visible interface widgets (sUi) and scrollable widgets (sScroll) in the game's
	// coordinates, refreshed on the client thread.

	private static volatile Rectangle[] sUi = new Rectangle[0];
	/**
	 * The map is written on the client thread and read on the event thread. Each array is replaced
	 * whole, never mutated, so a reader always sees a complete map.
	 */
	private static volatile Rectangle[] sScroll = new Rectangle[0];
	/**
	 * Set only after the ClientThread lookup succeeds, so a failed lookup is retried on the next
	 * canvas press. The task, once queued, stays for the rest of the run.
	 */
	private static boolean sSnapshotting;
	private static long sLastSnap;

	private static boolean contains(Rectangle[] rects, int x, int y)
	{
		for (Rectangle r : rects)
		{
			if (r.contains(x, y))
			{
				return true;
			}
		}
		return false;
	}

	private static void startSnapshots()
	{
		if (sSnapshotting)
		{
			return;
		}
		try
		{
			ClientThread clientThread = RuneLite.getInjector().getInstance(ClientThread.class);
			sSnapshotting = true;
			// Returning false keeps the task queued, so the map is refreshed at most every 100 ms.
			clientThread.invokeLater(() ->
			{
				long now = System.nanoTime();
				if (now - sLastSnap > 100_000_000)
				{
					sLastSnap = now;
					try
					{
						snapshot(client());
					}
					catch (Throwable e)
					{
						// the widget tree isn't always traversable; try again next time
					}
				}
				return false;
			});
		}
		catch (Throwable e)
		{
			// injector not up yet
		}
	}

	private static void snapshot(Client client)
	{
		if (client == null)
		{
			return;
		}
		Widget[] roots = client.getWidgetRoots();
		Component canvas = client.getCanvas();
		if (roots == null || canvas == null)
		{
			return;
		}
		List<Rectangle> ui = new ArrayList<>(), scroll = new ArrayList<>();
		// Widgets at least 90% of the game on both axes count as veils; an 800x600 canvas gives
		// 720x540. In stretched mode the widgets lie in the real, unstretched size.
		Dimension game = client.isStretchedEnabled() ? client.getRealDimensions() : canvas.getSize();
		int cw = game.width * 9 / 10, ch = game.height * 9 / 10;
		for (Widget root : roots)
		{
			walk(root, cw, ch, ui, scroll, 0);
		}
		sUi = ui.toArray(new Rectangle[0]);
		sScroll = scroll.toArray(new Rectangle[0]);
	}

	private static void walk(Widget w, int cw, int ch, List<Rectangle> ui,
		List<Rectangle> scroll, int depth)
	{
		// The depth cap bounds the recursion. A hidden widget's children are skipped along with
		// it.
		if (w == null || depth > 24 || w.isHidden())
		{
			return;
		}
		Rectangle b = w.getBounds();
		if (b == null || b.width <= 0 || b.height <= 0)
		{
			return;
		}
		// widgets covering nearly the whole canvas (dimming layers) would otherwise mask the whole map
		boolean veil = b.width >= cw && b.height >= ch;
		// widgets whose content is taller than themselves scroll
		if (w.getScrollHeight() > w.getHeight() && w.getHeight() > 0)
		{
			scroll.add(b);
		}
		else if (!veil && w.getType() != 0)
		{
			ui.add(b);
		}
		// Children of veils are still walked, so interfaces drawn on a dimming layer are mapped.
		for (Widget[] children : new Widget[][]{w.getDynamicChildren(), w.getNestedChildren(), w.getStaticChildren()})
		{
			if (children != null)
			{
				for (Widget child : children)
				{
					walk(child, cw, ch, ui, scroll, depth + 1);
				}
			}
		}
	}

	private static Client client()
	{
		// A failed lookup is not cached, so every later call tries again.
		if (sClient == null)
		{
			try
			{
				sClient = RuneLite.getInjector().getInstance(Client.class);
			}
			catch (Throwable notUpYet)
			{
				return null;
			}
		}
		return sClient;
	}
}
