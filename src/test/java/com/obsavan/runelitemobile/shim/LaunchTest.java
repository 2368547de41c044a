/*
 * Launches the client once in this VM, with the launch confirmation files pointed into the fresh
 * home, and checks the state that launch leaves. That state is the Android property, the locking
 * repaint manager, the paint-redirecting event queue, no hub thread, the pinned plugin hub version
 * and the ready and ok files. Every test reads the shared home and frame, and none starts another
 * launch.
 */
package com.obsavan.runelitemobile.shim;

import java.awt.Frame;
import java.awt.Toolkit;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.swing.RepaintManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 1, 2 and 4: one launch, as the launcher starts it. */
class LaunchTest
{
	private static File home;
	private static Frame frame;

	@BeforeAll
	static void launch() throws Throwable
	{
		home = Launch.newHome();
		// Both files go under home/state, which is new for this run, so finding them there can
		// only come from this launch.
		System.setProperty(LaunchConfirm.READY_FILE_PROPERTY, new File(home, "state/ready").getPath());
		System.setProperty(LaunchConfirm.OK_FILE_PROPERTY, new File(home, "state/ok").getPath());
		frame = Launch.start();
	}

	@Test
	void launchInstallsTheHelpersAndShowsTheMainFrame()
	{
		assertTrue(frame.isShowing());
		assertEquals("true", System.getProperty(AndroidRuneLite.ANDROID_PROPERTY));
		assertTrue(AndroidRuneLite.isAndroid());
		assertTrue(RepaintManager.currentManager(frame) instanceof LockingRepaintManager);
		// The event queue may be swapped after the frame shows, so it is polled rather than
		// checked once.
		Launch.await(() -> Toolkit.getDefaultToolkit().getSystemEventQueue() instanceof PaintRedirect);
		Launch.awaitPrinted("ToolbarMover: navigation toolbar moved into the sidebar");
	}

	@Test
	void nothingAskedOfTheHubStartsNoThread()
	{
		assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("RuneLite-HubPlugins")));
	}

	@Test
	void snapshotClientPinsThePluginHubOnePatchBack() throws Exception
	{
		assertEquals("1.12.4", System.getProperty("runelite.pluginhub.version"));

		// an already set version is kept
		System.setProperty("runelite.pluginhub.version", "1.10.0");
		// fixPluginHubVersion is private and static. Calling it again with a version already set
		// shows that it only fills in a missing version.
		Method fix = AndroidRuneLite.class.getDeclaredMethod("fixPluginHubVersion");
		fix.setAccessible(true);
		fix.invoke(null);
		assertEquals("1.10.0", System.getProperty("runelite.pluginhub.version"));
	}

	@Test
	void launchConfirmationWritesTheReadyAndOkFiles() throws Exception
	{
		File ok = new File(home, "state/ok");
		Launch.await(ok::isFile);
		// The ok file holds a millisecond timestamp; being within 60 s of now shows that this run
		// wrote it.
		long written = Long.parseLong(Files.readString(ok.toPath()));
		assertTrue(Math.abs(System.currentTimeMillis() - written) < 60_000);
		assertTrue(new File(home, "state/ready").isFile());
	}
}
