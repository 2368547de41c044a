/*
 * Checks the perf log, stall profiler, hotspot sampler and notification forwarding on one in-VM
 * launch whose native folder is missing. One more test uses a spawned run in which the native
 * bridge does load. The in-VM tests all poll the shared printed output.
 */
package com.obsavan.runelitemobile.shim;

import java.util.List;
import java.util.regex.Pattern;

import net.runelite.client.RuneLite;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.events.NotificationFired;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 18, 19, 20 and 26: one launch with the profilers on and no native notification bridge
 * (its folder is missing), so notifications go through the launcher's NotificationUtils.
 */
class ProfilersAndNotificationsTest
{
	@BeforeAll
	static void launch() throws Throwable
	{
		Launch.newHome();
		// Launch.newHome() runs first and so loads Launch, whose NATIVE_DIR keeps the real folder;
		// only lookups made after this line see /nonexistent.
		System.setProperty("runelite.android.nativeDir", "/nonexistent");
		System.setProperty("runelite.android.perflog", "true");
		System.setProperty("runelite.android.stallProfiler", "true");
		System.setProperty("runelite.android.hotspots", "true");
		Launch.start();
	}

	@Test
	void fpsLogPrintsTheClientsFps()
	{
		Launch.awaitPrinted("RuneLiteFPS: ");
		// The figure after the prefix must start with a digit from 1 to 9, so a logged 0 fps
		// fails.
		assertTrue(Launch.printed().matches("(?s).*RuneLiteFPS: [1-9].*"), Launch.printed());
	}

	@Test
	void aLongFrameIsReportedWithTheClientCodeThatRanInIt() throws Exception
	{
		Launch.awaitPrinted("StallProfiler: active");
		// the stall is the first report's code line: the game loop, not the shim's task in it
		Pattern report = Pattern.compile("StallProfiler: frame [4-9]\\d\\d ms.*\n(  top .*\n)*  code \\d+x net.runelite.client.game.GameClient.run\n");
		// Up to five tries: each queues a 400 ms sleep on the client thread and then waits 1.5 s
		// for the report.
		for (int i = 0; i < 5 && !report.matcher(Launch.printed()).find(); i++)
		{
			RuneLite.getInjector().getInstance(ClientThread.class).invoke(() ->
			{
				try
				{
					Thread.sleep(400);
				}
				catch (InterruptedException ignored)
				{
				}
			});
			Thread.sleep(1500);
		}
		assertTrue(report.matcher(Launch.printed()).find(), Launch.printed());
	}

	@Test
	void hotspotsAreReportedEvery15Seconds()
	{
		// The ternary gives null rather than false, though await keeps polling on either.
		Launch.await(() -> Launch.printed().contains("% in GL calls") && Launch.printed().contains("  top ") ? true : null);
		assertTrue(Launch.printed().matches("(?s).*Hotspots: \\d+ Client samples, 0% in GL calls.*"), Launch.printed());
	}

	@Test
	void notificationsReachTheLauncherWithoutMarkupAndEmptyOnesNot()
	{
		Launch.awaitPrinted("AndroidNotifications: bridge registered");
		EventBus bus = RuneLite.getInjector().getInstance(EventBus.class);
		// The empty notification is posted first, and the final check shows that it produced no
		// line.
		bus.post(new NotificationFired(""));
		bus.post(new NotificationFired("<col=ff0000>Your <b>logs</b></col> are ready"));
		Launch.awaitPrinted("NotificationUtils: RuneLite: Your logs are ready");
		assertFalse(Launch.printed().contains("NotificationUtils: RuneLite: \n"));
	}

	@Test
	void theNativeBridgeGetsTheNotificationWhenItLoads() throws Exception
	{
		// Uses the real native folder. The notify line is typed into the client's standard input
		// after 6 s, within a 10 s run.
		String[] run = Launch.spawn(Launch.newHome(), 10, "notify <col=00ff00>Level up</col>!\n", List.of());
		assertTrue(run[0].contains("pojavexec_awt: notification RuneLite: Level up!"), run[0]);
	}
}
