/*
 * Launches once in GPU mode with a hub directory that holds a built HD plugin jar. The ordered
 * tests then check the shaders written to gpuDir, the capping of draw distances, and the handover
 * from the HD plugin to the stock GPU plugin. They also check that frames reach the screen and
 * that the install flag stops a reinstall. The tests share the launch and run in a fixed order
 * because earlier steps change its state: test 3 removes the HD plugin, which the later tests rely
 * on.
 */
package com.obsavan.runelitemobile.shim;

import java.awt.Canvas;
import java.awt.Point;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import net.runelite.api.Client;
import net.runelite.client.RuneLite;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.externalplugins.ExternalPluginManager;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 24 and 25: GPU mode, and the GL context as the GPU plugin drives it. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GpuModeTest
{
	/**
	 * Resource path of the stock GPU plugin's shaders, reproduced under gpuDir.
	 */
	private static final String SHADERS = "net/runelite/client/plugins/gpu";
	private static File gpuDir;
	private static File hub;

	@BeforeAll
	static void launch() throws Throwable
	{
		File home = Launch.newHome();
		gpuDir = new File(home, "gpu");
		new File(gpuDir, SHADERS).mkdirs();
		// A leftover file that the launch has to clear, as the exact listing in test 1 shows.
		Files.writeString(new File(gpuDir, SHADERS + "/old.glsl").toPath(), "left by an earlier run");
		new File(home, ".runelite").mkdirs();
		// Both distances start above the cap of 90 that test 2 expects.
		Files.writeString(new File(home, ".runelite/settings.properties").toPath(), "gpu.drawDistance=120\nhd.drawDistance=95\n");
		hub = new File(home, "hub");
		PluginJars.build(new File(hub, "117hd.jar"), "rs117.hd.HdPlugin", PluginJars.plugin("rs117.hd.HdPlugin", true));
		// Every property is set before Launch.start, which reads them.
		System.setProperty("runelite.pluginhub.dir", hub.getPath());
		System.setProperty("runelite.android.gpu", "true");
		System.setProperty("runelite.android.mgLib", "libm.so.6");
		System.setProperty("runelite.android.gpuDir", gpuDir.getPath());
		System.setProperty("runelite.android.perflog", "true");
		Launch.start();
	}

	private static PluginManager plugins()
	{
		return RuneLite.getInjector().getInstance(PluginManager.class);
	}

	private static Plugin plugin(String simpleName)
	{
		return plugins().getPlugins().stream().filter(p -> p.getName().equals(simpleName)).findFirst().orElse(null);
	}

	@Test
	@Order(1)
	void theNoperspectiveShadersArePatchedIntoGpuDir() throws Exception
	{
		File dir = new File(gpuDir, SHADERS);
		// Exactly the two patched shaders: old.glsl is gone.
		assertEquals(List.of("frag.glsl", "vert.glsl"), List.of(dir.list()).stream().sorted().toList());
		String vert = Files.readString(new File(dir, "vert.glsl").toPath());
		assertFalse(vert.contains("noperspective"));
		assertTrue(vert.contains("out vec2 uv;"));
	}

	@Test
	@Order(2)
	void drawDistancesAreCappedAtStartAndWhenChanged()
	{
		ConfigManager config = RuneLite.getInjector().getInstance(ConfigManager.class);
		// Awaited because the cap is applied after startup: 95 becomes 90, and gpu's 120 likewise
		// becomes 90.
		Launch.await(() -> "90".equals(config.getConfiguration("hd", "drawDistance")));
		assertEquals("90", config.getConfiguration("gpu", "drawDistance"));
		// A new value above the cap is pulled back to 90, while 50, being below it, is kept.
		config.setConfiguration("gpu", "drawDistance", 200);
		assertEquals("90", config.getConfiguration("gpu", "drawDistance"));
		config.setConfiguration("gpu", "drawDistance", 50);
		assertEquals("50", config.getConfiguration("gpu", "drawDistance"));
	}

	@Test
	@Order(3)
	void hdIsInstalledOnceAndOwnsTheGpuThenTheStockPluginTakesOverForTheSession()
	{
		Plugin hd = Launch.await(() -> plugin("HdPlugin"));
		Launch.awaitPrinted("GpuMode: 117 HD is active, stock GPU plugin stays off");
		assertTrue(plugins().isPluginActive(hd));
		ConfigManager config = RuneLite.getInjector().getInstance(ConfigManager.class);
		// The auto-install flag is saved in config; test 5 relies on it.
		assertEquals("true", config.getConfiguration("runelitemobile", "hdAutoInstalled"));
		assertFalse(plugins().isPluginActive(plugin("GpuPlugin")));

		// Removing the HD plugin starts the stock plugin, but its enable key stays null, so the
		// switch lasts only for this session.
		RuneLite.getInjector().getInstance(ExternalPluginManager.class).remove("117hd");
		Launch.await(() -> plugins().isPluginActive(plugin("GpuPlugin")));
		Launch.awaitPrinted("GpuMode: 117 HD stopped, falling back to the stock GPU plugin");
		assertNull(config.getConfiguration("runelite", "gpuplugin"));
		assertNull(plugin("HdPlugin"));
	}

	@Test
	@Order(4)
	void eachSwapsFrameIsDrawnOnTheCanvasWithThePerfLog() throws Exception
	{
		Canvas canvas = RuneLite.getInjector().getInstance(Client.class).getCanvas();
		Point at = canvas.getLocationOnScreen();
		Robot robot = new Robot();
		java.awt.Rectangle corner = new java.awt.Rectangle(at.x, at.y, 40, 40);
		// the stand-in renderer's frames: blue 0x40 everywhere, red moving with every swap
		BufferedImage first = Launch.await(() ->
		{
			// Screen capture of the canvas corner, retried until the blue byte shows the renderer
			// has drawn.
			BufferedImage shot = robot.createScreenCapture(corner);
			return (shot.getRGB(10, 10) & 0xff) == 0x40 ? shot : null;
		});
		// Waits for later swaps so the red value has had time to change.
		Thread.sleep(200);
		BufferedImage later = robot.createScreenCapture(corner);
		assertNotEquals(first.getRGB(10, 10), later.getRGB(10, 10));
		// The performance log names the canvas size in pixels.
		Launch.awaitPrinted("frames/s presented (" + canvas.getWidth() + "x" + canvas.getHeight() + ")");
	}

	@Test
	@Order(5)
	void theAutoInstallFlagKeepsARemovedHdFromComingBack() throws Exception
	{
		// A fresh home whose settings already hold the flag, run in a separate process.
		File home = Launch.newHome();
		new File(home, ".runelite").mkdirs();
		Files.writeString(new File(home, ".runelite/settings.properties").toPath(), "runelitemobile.hdAutoInstalled=true\n");
		String[] run = Launch.spawn(home, 8, List.of("-Drunelite.android.gpu=true", "-Drunelite.android.mgLib=libm.so.6",
			"-Drunelite.pluginhub.dir=" + hub));
		// With the flag set the stock plugin starts and the HD install step never runs.
		assertTrue(run[0].contains("GpuMode: started GPU plugin for this session"), run[0]);
		assertFalse(run[0].contains("installing 117 HD"), run[0]);
	}
}
