package com.obsavan.runelitemobile.shim;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;

import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.JTabbedPane;
import javax.swing.JViewport;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * Watchdog for the RuneLite sidebar: it takes a cheap signature of the live sidebar
 * and repaints it promptly whenever that signature changes or the user interacts with it,
 * plus a slow periodic repaint as a safety net for purely internal changes.
 * Reflection reaches ClientUI.sidebar through the running RuneLite injector.
 * The watchdog can be disabled with -Drunelite.android.noSidebarRefresh=true or a
 * ~/.runelite/android-no-sidebar-refresh file.
 **/
final class SidebarRefresher {
	/**
	 * Repaints every N calls of tick() regardless of signature changes, a safety net for
	 * plugins that update the sidebar without touching anything the signature sees.
	 **/
	private static final int SAFETY_TICKS =
		Integer.getInteger("runelite.android.sidebarRefreshTicks", 8);

	/**
	 * Set only by install(), so tick() does nothing at all, including styling and toolbar
	 * trimming, when the watchdog is disabled or install() was never called.
	 */
	private static boolean sEnabled;

	/**
	 * Cached once found and never cleared. The AWT listener also reads it on the dispatch thread
	 * and ignores input while it is still null.
	 */
	private static JComponent sSidebar;

	/**
	 * Time of the last lookup attempt in ms. It starts at 0, so the first tick tries a lookup at
	 * once.
	 */
	private static long sLookupAt;

	/**
	 * Last content fingerprint. signature() always includes the bounds, so the first real
	 * signature never matches this and counts as a change.
	 */
	private static String sSignature = "";

	/**
	 * Number of SidebarRefresher.tick() calls so far.
	 **/
	private static int sTick;

	/**
	 * First follow-up repaint after a signature change.
	 **/
	private static int sPendingA = -1;

	/**
	 * Second follow-up repaint after a signature change.
	 **/
	private static int sPendingB = -1;

	/**
	 * Coarser frame-level fingerprint: visibility, x, width, height and selected tab. y is left
	 * out, so vertical moves alone cause no window repaint.
	 */
	private static String sFrameSig = "";

	/**
	 * Tick numbers of the scheduled whole-window follow-ups. -1 never matches, because sTick only
	 * counts up from 1.
	 */
	private static int sFrameA = -1;

	private static int sFrameB = -1;

	private static int sFrameC = -1;

	/**
	 * Mouse input inside the sidebar arms an immediate repaint, even if the sidebar's
	 * signature is unchanged. Written by the AWT dispatch thread.
	 **/
	private static volatile boolean sInputHit;

	private SidebarRefresher() {
		// util class
	}

	static void install() {
		if (Boolean.getBoolean("runelite.android.noSidebarRefresh")
			|| new File(System.getProperty("user.home"), ".runelite/android-no-sidebar-refresh").exists()) {
			return;
		}
		sEnabled = true;
		// Runs on the AWT dispatch thread and only raises a flag. The repaint itself happens on
		// the next tick().
		Toolkit.getDefaultToolkit().addAWTEventListener(ev -> {
			final int id = ev.getID();
			if (id != MouseEvent.MOUSE_PRESSED
				&& id != MouseEvent.MOUSE_RELEASED
				&& id != MouseEvent.MOUSE_WHEEL
				&& id != MouseEvent.MOUSE_DRAGGED) {
				return;
			}
			final JComponent sidebar = sSidebar;
			final Object src = ev.getSource();
			if (sidebar != null && src instanceof Component
				&& SwingUtilities.isDescendingFrom((Component) src, sidebar)) {
				sInputHit = true;
			}
		}, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK);
	}

	static void tick() {
		if (!sEnabled)
			return;
		sTick++;

		// Apply the sidebar style once the panel is available and not yet styled.
		final JComponent sidebar = sidebar();
		// The leading-component client property is taken as the mark that styling was already
		// applied, so apply() runs once per sidebar.
		if (sidebar != null && sidebar.getClientProperty("JTabbedPane.leadingComponent") == null)
			SideBarStyle.apply(sidebar);

		// Trim the inner toolbar
		if (sidebar != null && sTick % 15 == 0
			&& !Boolean.getBoolean("runelite.android.classicSidebar"))
			SideBarStyle.trimToolbar(sidebar);

		// Repaint the whole window whenever the sidebar's on-screen presence
		// changes, and again a few ticks later.
		if (sidebar != null) {
			final Rectangle r = sidebar.getBounds();
			final int sel = sidebar instanceof JTabbedPane
				? ((JTabbedPane) sidebar).getSelectedIndex() : 0;
			// Example: "true:1600,242,900:3" for a visible pane at x 1600, 242x900, tab 3
			// selected.
			final String fs = sidebar.isVisible() + ":" + r.x + "," + r.width + ","
				+ r.height + ":" + sel;
			if (!fs.equals(sFrameSig)) {
				sFrameSig = fs;
				// A change at tick 40 repaints the window at 40, 42, 48 and 60. Another change
				// before then restarts the schedule from the new tick.
				sFrameA = sTick + 2;
				sFrameB = sTick + 8;
				sFrameC = sTick + 20;
				repaintWindow(sidebar);
			} else if (sTick == sFrameA || sTick == sFrameB || sTick == sFrameC) {
				repaintWindow(sidebar);
			}
		}

		// The frame check above still runs for a hidden sidebar, so hiding it repaints the window.
		// The content checks below need it on screen.
		if (sidebar == null || !sidebar.isShowing())
			return;
		final String sig = signature(sidebar);
		final boolean changed = !sig.equals(sSignature);
		sSignature = sig;
		// After any change, follow-up repaints are scheduled a few ticks later,
		// since panels may be rebuilt after the event that changed them.
		if (changed || sInputHit) {
			sInputHit = false;
			sidebar.repaint();
			// A change at tick 100 repaints at 100, 103 and 112.
			sPendingA = sTick + 3;
			sPendingB = sTick + 12;
		} else if ((sTick == sPendingA || sTick == sPendingB)
			|| (SAFETY_TICKS > 0 && sTick % SAFETY_TICKS == 0)) {
			sidebar.repaint();
		}
	}

	/**
	 * Revalidates the sidebar's window and repaints its root pane immediately.
	 * Silent when the sidebar isn't in a window yet.
	 **/
	private static void repaintWindow(JComponent sidebar) {
		final Window w = SwingUtilities.getWindowAncestor(sidebar);
		if (w == null)
			return;
		// Invalidating first forces a fresh layout even when the window already counts as valid.
		w.invalidate();
		w.validate();
		if (w instanceof RootPaneContainer) {
			final JRootPane rp = ((RootPaneContainer) w).getRootPane();
			// Paints synchronously instead of queuing a repaint request.
			rp.paintImmediately(0, 0, rp.getWidth(), rp.getHeight());
		} else {
			w.repaint();
		}
	}

	/**
	 * Cheap fingerprint of the sidebar content (bounds, tab selection + selected panel's scroll offsets).
	 **/
	private static String signature(JComponent sidebar) {
		final StringBuilder sb = new StringBuilder();
		final Rectangle r = sidebar.getBounds();
		sb.append(r.x).append(',').append(r.y).append(',')
			.append(r.width).append(',').append(r.height);
		if (sidebar instanceof JTabbedPane) {
			final JTabbedPane tp = (JTabbedPane) sidebar;
			sb.append('|').append(tp.getSelectedIndex()).append('|').append(tp.getTabCount());
			final Component sel = tp.getSelectedComponent();
			if (sel != null) {
				// The identity hash tells apart a replaced panel that has the same size as the old
				// one.
				sb.append('|').append(System.identityHashCode(sel))
					.append(':').append(sel.getWidth()).append('x').append(sel.getHeight());
				appendScroll(sb, sel, 0);
			}
		}
		return sb.toString();
	}

	private static void appendScroll(StringBuilder sb, Component c, int depth) {
		// Recursion stops 12 levels below the selected panel. Hidden subtrees add nothing, so
		// their viewports do not affect the signature.
		if (depth > 12 || !c.isVisible())
			return;
		if (c instanceof JViewport) {
			final JViewport vp = (JViewport) c;
			final Point v = vp.getViewPosition();
			final Component view = vp.getView();
			sb.append('|').append(v.x).append(',').append(v.y);
			if (view != null)
				sb.append(',').append(view.getHeight());
		}
		if (c instanceof Container) {
			for (final Component child : ((Container) c).getComponents())
				appendScroll(sb, child, depth + 1);
		}
	}

	/**
	 * ClientUI.sidebar, found through reflection and cached. Lookups are retried at most
	 * every 2 seconds; until the injector is ready it returns null.
	 **/
	private static JComponent sidebar() {
		if (sSidebar != null)
			return sSidebar;
		final long now = System.currentTimeMillis();
		// Retries at most every 2000 ms, so ticks stay cheap until RuneLite is up.
		if (now - sLookupAt < 2000)
			return null;
		sLookupAt = now;
		try {
			final Class<?> runeLite = Class.forName("net.runelite.client.RuneLite");
			final Object injector = runeLite.getMethod("getInjector").invoke(null);
			if (injector == null)
				return null;
			final Class<?> clientUiClass = Class.forName("net.runelite.client.ui.ClientUI");
			final Class<?> injectorClass = Class.forName("com.google.inject.Injector");
			final Object clientUi = injectorClass.getMethod("getInstance", Class.class)
				.invoke(injector, clientUiClass);
			final Field sidebar = clientUiClass.getDeclaredField("sidebar");
			sidebar.setAccessible(true);
			// Only a non-null result is kept. A null result, or any exception below, leads to
			// another attempt 2 s later.
			sSidebar = (JComponent) sidebar.get(clientUi);
			if (sSidebar != null)
				System.out.println("SidebarRefresher: tracking " + sSidebar.getClass().getName());
		} catch (Throwable ignored) {
			// not ready yet, or its field names changed.
		}
		return sSidebar;
	}
}
