package com.obsavan.runelitemobile.shim;

import java.awt.Window;

/**
 * A background thread that watches for RuneLite's own startup failure dialog.
 * If that dialog appears before the real RuneLite frame, the startup failure is
 * reported directly instead of waiting forever.
 **/
final class StartupWatch
{
	private static final String MAIN_FRAME = "net.runelite.client.ui.ContainableFrame";
	private static final String FATAL_DIALOG = "net.runelite.client.ui.FatalErrorDialog";

	private StartupWatch()
	{
	}

	static void start()
	{
		final Thread watcher = new Thread(() ->
		{
			// Gives up after three minutes without either window appearing.
			final long deadline = System.currentTimeMillis() + 3 * 60 * 1000L;
			try
			{
				while (System.currentTimeMillis() < deadline)
				{
					// RuneLite's real main frame is showing -- startup completed normally and
					// nothing past this point is this watcher's concern.
					for (final Window w : Window.getWindows())
					{
						// The main frame must be showing to count. The error dialog counts as soon
						// as it exists.
						if (isA(w.getClass(), MAIN_FRAME) && w.isShowing())
						{
							return;
						}
					}
					// The main-frame check runs first on each pass, so once the main frame is
					// showing, an error dialog is never reported.
					for (final Window w : Window.getWindows())
					{
						if (isA(w.getClass(), FATAL_DIALOG))
						{
							System.err.println("StartupWatch: RuneLite showed its startup error "
								+ "dialog before the main window");
							AndroidRuneLite.startupFailed();
							return;
						}
					}
					//noinspection BusyWait
					Thread.sleep(250);
				}
				// Startup still pending after 3 minutes -- stop watching.
			}
			catch (final Throwable t)
			{
				System.err.println("StartupWatch: " + t);
			}
		}, "RuneLite-StartupWatch");
		watcher.setDaemon(true);
		watcher.start();
	}

	private static boolean isA(Class<?> c, final String name)
	{
		// Matching walks the superclass chain by name, so subclasses match without loading
		// RuneLite classes here.
		for (; c != null; c = c.getSuperclass())
		{
			if (name.equals(c.getName()))
			{
				return true;
			}
		}
		return false;
	}
}
