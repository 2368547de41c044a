/*
 * One launch in touch mode at half render scale, with four pinned keys and a red accent, serves
 * every test. The tests check the sidebar's key column, the toolbar moved into the sidebar, focus
 * recovery, and how touch events posted to the system queue are turned into camera drags,
 * interface clicks, wheel scrolls and Swing scrolling. Helpers find buttons by text, click on the
 * event thread, count printed lines and post synthetic mouse events. The tests share the frame,
 * sidebar and canvas found at launch.
 */
package com.obsavan.runelitemobile.shim;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import net.runelite.api.Client;
import net.runelite.client.RuneLite;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginManager;
import net.runelite.client.plugins.stretchedmode.StretchedModePlugin;
import net.runelite.client.ui.ClientUI;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 13, 14, 16 and 17: sidebar keys, toolbar, focus and touch, on one launch in touch mode at half render scale. */
class InputTest
{
	private static JFrame frame;
	private static JTabbedPane sidebar;
	private static Canvas canvas;

	@BeforeAll
	static void launch() throws Throwable
	{
		Launch.newHome();
		// Launch properties: touch mode, a render scale of 50, pinned keys including one unknown
		// name, and a red accent colour.
		System.setProperty("runelite.android.touchMode", "true");
		System.setProperty("runelite.android.renderScale", "50");
		System.setProperty("runelite.android.pinnedKeys", "Shift,1,Bogus,Esc");
		System.setProperty("runelite.android.accent", "FF0000");
		frame = (JFrame) Launch.start();
		sidebar = Launch.sidebar();
		canvas = RuneLite.getInjector().getInstance(Client.class).getCanvas();
		// Waits for the toolbar move so every test starts from the final layout.
		Launch.awaitPrinted("ToolbarMover: navigation toolbar moved into the sidebar");
	}

	private static AbstractButton button(Container c, String text)
	{
		// Depth-first search through nested containers; returns the first button with exactly this
		// text, or null.
		for (Component child : c.getComponents())
		{
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))
			{
				return (AbstractButton) child;
			}
			AbstractButton found = child instanceof Container ? button((Container) child, text) : null;
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	private static void click(AbstractButton b) throws Exception
	{
		// doClick runs on the event thread, and invokeAndWait blocks until it has.
		SwingUtilities.invokeAndWait(() -> b.doClick(0));
	}

	private static int count(String line)
	{
		// A limit of -1 keeps trailing empty pieces, so pieces minus one is the count: "a X b X"
		// split on X gives three pieces, two hits. quote makes the brackets in lines literal.
		return Launch.printed().split(java.util.regex.Pattern.quote(line), -1).length - 1;
	}

	@Test
	void sidebarKeysHoldModifiersAndTapKeysOnTheCanvas() throws Exception
	{
		// The key column sits in the tabbed pane's leading component, shown or hidden by the
		// chevron.
		JComponent keys = (JComponent) sidebar.getClientProperty("JTabbedPane.leadingComponent");
		AbstractButton chevron = button(keys, "+");
		click(chevron);
		assertEquals("-", chevron.getText());
		Container column = (Container) keys.getComponent(1);
		assertTrue(column.isVisible());
		// the unknown name gets no key
		assertEquals(List.of("Shift", "1", "Esc"), Arrays.stream(column.getComponents())
			.filter(c -> c instanceof AbstractButton).map(c -> ((AbstractButton) c).getText()).toList());

		// a sidebar control holds the focus: the keys still reach the canvas
		SwingUtilities.invokeAndWait(() -> sidebar.requestFocusInWindow());
		Launch.await(sidebar::isFocusOwner);
		// Shift stays held, so the digit taps below carry the Shift modifier.
		click(button(keys, "Shift"));
		Launch.awaitPrinted("Client: key pressed Shift [Shift]");
		click(button(keys, "1"));
		click(button(keys, "1"));
		Launch.awaitPrinted("Client: key released 1 [Shift]");
		Thread.sleep(400);
		// Two clicks on 1 give just one press and one typed character, checked after a wait for
		// any late events.
		assertEquals(1, count("Client: key pressed 1 [Shift]"));
		assertEquals(1, count("Client: key typed '1'"));

		click(chevron);
		// Collapsing the column releases the held Shift.
		Launch.awaitPrinted("Client: key released Shift");
		assertFalse(column.isVisible());
	}

	@Test
	void underTheTouchRouterNativePaintsOfSwingWindowsStillBecomeDirtyRegions() throws Exception
	{
		assertTrue(Toolkit.getDefaultToolkit().getSystemEventQueue() instanceof TouchRouter);
		// Checks that installing TouchRouter as the event queue still lets native paints become
		// dirty regions.
		PaintingTest.assertNativePaintBecomesADirtyRegion(frame);
	}

	@Test
	void theToolbarMovesIntoTheSidebarOnceAndKeepsAStyledScreenshotButton() throws Exception
	{
		Field withTitleBar = ClientUI.class.getDeclaredField("withTitleBar");
		withTitleBar.setAccessible(true);
		assertFalse(withTitleBar.getBoolean(RuneLite.getInjector().getInstance(ClientUI.class)));
		assertNull(frame.getJMenuBar());
		// A second relocate must not move the toolbar again: still just one moved line.
		ToolbarMover.relocate(frame);
		assertEquals(1, count("ToolbarMover: navigation toolbar moved"));

		Component trailing = Launch.await(() ->
		{
			Object t = sidebar.getClientProperty("JTabbedPane.trailingComponent");
			// Awaited because the trailing component is installed later under the name
			// rlm-trailing.
			return t instanceof Component && "rlm-trailing".equals(((Component) t).getName()) ? (Component) t : null;
		});
		AbstractButton screenshot = (AbstractButton) ((Container) trailing).getComponent(0);
		assertTrue(screenshot.getToolTipText().toLowerCase().contains("screenshot"));
		Thread.sleep(300);
		click(screenshot);
		Launch.awaitPrinted("ClientUI: screenshot taken");

		// the frame is tinted with the accent: red, no green
		BufferedImage face = new BufferedImage(64, 42, BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> screenshot.paint(face.createGraphics()));
		// A pixel near the top edge. Red above 80 and green below 20 show the accent tint: bits 16
		// to 23 are red and bits 8 to 15 green.
		int edge = face.getRGB(32, 2);
		assertTrue((edge >> 16 & 0xff) > 80 && (edge >> 8 & 0xff) < 20, Integer.toHexString(edge));
	}

	@Test
	void aPressOnTheCanvasFocusesItAndSoDoesThePumpWhenNothingHasFocus() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> sidebar.requestFocusInWindow());
		Launch.await(sidebar::isFocusOwner);
		post(canvas, MouseEvent.MOUSE_PRESSED, 0, 300, 300, MouseEvent.BUTTON1);
		post(canvas, MouseEvent.MOUSE_RELEASED, 0, 300, 300, MouseEvent.BUTTON1);
		Launch.await(canvas::isFocusOwner);

		// With no focus owner left, the pump gives the canvas focus back and prints that it did.
		SwingUtilities.invokeAndWait(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner());
		Launch.await(canvas::isFocusOwner);
		Launch.awaitPrinted("InputFocus: no focus owner, focusing");
	}

	private static void post(Component c, int id, int modifiers, int x, int y, int button)
	{
		// One click and no popup trigger; clicks go through the system queue so TouchRouter sees
		// them.
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
			new MouseEvent(c, id, System.currentTimeMillis(), modifiers, x, y, 1, false, button));
	}

	/** A middle-button drag from (x, y) by dy. */
	private static void drag(Component c, int x, int y, int dx, int dy)
	{
		// A touch arrives as middle-button events: pressed and dragged with the button down,
		// released with no modifiers.
		post(c, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON2_DOWN_MASK, x, y, MouseEvent.BUTTON2);
		post(c, MouseEvent.MOUSE_DRAGGED, MouseEvent.BUTTON2_DOWN_MASK, x + dx, y + dy, MouseEvent.NOBUTTON);
		post(c, MouseEvent.MOUSE_RELEASED, 0, x + dx, y + dy, MouseEvent.BUTTON2);
	}

	@Test
	void touchDragsMoveTheCameraClickInterfacesScrollWidgetsAndSwingPanes() throws Exception
	{
		int w = canvas.getWidth(), h = canvas.getHeight();
		drag(canvas, 400, 300, 10, 5);
		// moved at the render scale: twice as far
		Launch.awaitPrinted("Client: mouse dragged to 420,310 [Button2]");
		Thread.sleep(300);

		post(canvas, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON2_DOWN_MASK, w - 110, h - 145, MouseEvent.BUTTON2);
		post(canvas, MouseEvent.MOUSE_RELEASED, 0, w - 110, h - 145, MouseEvent.BUTTON2);
		// A touch on an interface near the lower right becomes a left press at the same point.
		Launch.awaitPrinted("Client: mouse pressed button 1 at " + (w - 110) + "," + (h - 145) + " [Button1]");

		drag(canvas, 160, h - 60, 0, -30);
		// A 30-pixel upward drag over a scrollable widget becomes a wheel of 2 at the drag's end
		// point.
		Launch.awaitPrinted("Client: wheel 2 at 160," + (h - 90));

		// With mousePress on, the touch passes through as a middle press; the property is reset
		// afterwards.
		System.setProperty("runelite.android.mousePress", "true");
		post(canvas, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON2_DOWN_MASK, w - 100, h - 140, MouseEvent.BUTTON2);
		post(canvas, MouseEvent.MOUSE_RELEASED, 0, w - 100, h - 140, MouseEvent.BUTTON2);
		Launch.awaitPrinted("Client: mouse pressed button 2 at " + (w - 100) + "," + (h - 140));
		System.setProperty("runelite.android.mousePress", "false");

		SwingUtilities.invokeAndWait(() -> sidebar.setSelectedIndex(1));
		JViewport viewport = ((JScrollPane) sidebar.getSelectedComponent()).getViewport();
		Launch.await(() -> viewport.isShowing() && viewport.getView().getHeight() > viewport.getHeight());
		Component view = viewport.getView();
		// Dragging a Swing view up by 50 scrolls it down by 50.
		drag(view, 10, 200, 0, -50);
		Launch.await(() -> viewport.getViewPosition().y == 50);
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new MouseWheelEvent(view, MouseEvent.MOUSE_WHEEL,
			System.currentTimeMillis(), 0, 10, 100, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1));
		// One wheel unit then moves it from 50 to 74.
		Launch.await(() -> viewport.getViewPosition().y == 74);

		// With mouseHover on, a move re-enables tooltips.
		System.setProperty("runelite.android.mouseHover", "true");
		post(canvas, MouseEvent.MOUSE_MOVED, 0, 5, 5, MouseEvent.NOBUTTON);
		Launch.await(() -> ToolTipManager.sharedInstance().isEnabled());
	}

	@Test
	void inStretchedModeATouchOnAnInterfaceWhereItIsDrawnClicksIt() throws Exception
	{
		PluginManager pm = RuneLite.getInjector().getInstance(PluginManager.class);
		Plugin stretched = pm.getPlugins().stream().filter(p -> p instanceof StretchedModePlugin).findFirst().get();
		pm.startPlugin(stretched);
		try
		{
			// the panel's centre in the game's real size, and where the stretched canvas shows it
			Dimension real = RuneLite.getInjector().getInstance(Client.class).getRealDimensions();
			// Maps the real-size point onto the stretched canvas with truncating integer division:
			// real width 765 and canvas width 1530 give 655·1530/765 = 1310.
			int x = (real.width - 110) * canvas.getWidth() / real.width, y = (real.height - 145) * canvas.getHeight() / real.height;
			// the first touch may come before the widget map is filled
			Launch.await(() ->
			{
				post(canvas, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON2_DOWN_MASK, x, y, MouseEvent.BUTTON2);
				post(canvas, MouseEvent.MOUSE_RELEASED, 0, x, y, MouseEvent.BUTTON2);
				return Launch.printed().contains("Client: mouse pressed button 1 at " + x + "," + y + " [Button1]");
			});
		}
		finally
		{
			// Stopped in finally so the other tests do not run in stretched mode.
			pm.stopPlugin(stretched);
		}
	}
}
