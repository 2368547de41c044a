/*
 * Checks performance mode. In this VM with render scale 50 it turns on Stretched Mode for the
 * session at half the canvas resolution, without saving the plugin's config. In a fresh VM with
 * render scale 100 it still starts Stretched Mode but logs no render resolution.
 */
package com.obsavan.runelitemobile.shim;

import java.awt.Dimension;
import java.util.List;

import net.runelite.api.Client;
import net.runelite.client.RuneLite;
import net.runelite.client.config.ConfigManager;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 23: performance mode. */
class PerformanceModeTest
{
	@Test
	void stretchedModeStartsForTheSessionAtHalfResolution() throws Throwable
	{
		Launch.newHome();
		System.setProperty("runelite.android.performanceMode", "true");
		System.setProperty("runelite.android.renderScale", "50");
		Launch.start();
		Launch.awaitPrinted("PerformanceMode: render resolution 50%");
		assertTrue(Launch.printed().contains("PerformanceMode: started Stretched Mode for this session"));
		Client client = RuneLite.getInjector().getInstance(Client.class);
		assertTrue(client.isStretchedEnabled());
		Dimension canvas = client.getStretchedDimensions();
		// Real dimensions are half the stretched ones by integer division: a 1281 by 720 canvas
		// renders at 640 by 360.
		assertEquals(new Dimension(canvas.width / 2, canvas.height / 2), client.getRealDimensions());
		// No stored stretchedmodeplugin setting means the mode lives only for this session.
		assertNull(RuneLite.getInjector().getInstance(ConfigManager.class).getConfiguration("runelite", "stretchedmodeplugin"));
	}

	@Test
	void aRenderScaleOf100LeavesScalingAlone() throws Exception
	{
		// An 8 s run in a new VM and home; its output is passed as the assertion message so that a
		// failure shows it.
		String[] run = Launch.spawn(Launch.newHome(), 8, List.of("-Drunelite.android.performanceMode=true", "-Drunelite.android.renderScale=100"));
		assertTrue(run[0].contains("PerformanceMode: started Stretched Mode for this session"), run[0]);
		assertFalse(run[0].contains("render resolution"), run[0]);
	}
}
