/*
 * Drives DevPluginReloader's watched directory with jars built at test time. It checks that a jar
 * added after launch is loaded, that rebuilding it reloads it, and that deleting it unloads it,
 * each step confirmed by a printed line. A jar already in the directory at launch is not loaded. A
 * jar whose plugin throws in startUp is logged without stopping the others. A subscriber counts
 * the ExternalPluginsChanged events posted along the way.
 */
package com.obsavan.runelitemobile.shim;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import net.runelite.client.RuneLite;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.events.ExternalPluginsChanged;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginManager;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 21: jars dropped into $EXTERNAL_STORAGE/RuneLite/plugins (the build points it into target/). */
class DevPluginReloaderTest
{
	/**
	 * Static because the EventBus calls a fresh instance registered after launch, while the test
	 * method reads the count.
	 */
	private static final AtomicInteger changes = new AtomicInteger();

	@Subscribe
	public void onExternalPluginsChanged(ExternalPluginsChanged event)
	{
		changes.incrementAndGet();
	}

	private static Plugin plugin(PluginManager pm, String name)
	{
		return pm.getPlugins().stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
	}

	@Test
	void droppedChangedAndRemovedJarsAreLoadedReloadedAndUnloaded() throws Throwable
	{
		File dir = DevPluginReloader.dir();
		// listFiles returns null for a missing directory, hence the exists check.
		for (File old : dir.exists() ? dir.listFiles() : new File[0])
		{
			old.delete();
		}
		// Built before Launch.start. The later null check on PresentPlugin shows that jars present
		// at launch are not loaded.
		PluginJars.build(new File(dir, "present.jar"), "dev.PresentPlugin", PluginJars.plugin("dev.PresentPlugin", true));
		Launch.newHome();
		Launch.start();
		PluginManager pm = RuneLite.getInjector().getInstance(PluginManager.class);
		RuneLite.getInjector().getInstance(EventBus.class).register(new DevPluginReloaderTest());

		// a jar whose plugin fails to start is logged and the loop goes on to the next one
		PluginJars.build(new File(dir, "bad.jar"), "dev.BadPlugin", "package dev; public class BadPlugin extends net.runelite.client.plugins.Plugin {"
			+ " protected void startUp() { throw new IllegalStateException(\"broken\"); } }");
		// One jar with two plugins, one enabled by default and one disabled, so the reload count
		// reads 0 -> 2.
		PluginJars.build(new File(dir, "dev.jar"), "dev.OnPlugin", PluginJars.plugin("dev.OnPlugin", true),
			"dev.OffPlugin", PluginJars.plugin("dev.OffPlugin", false));
		Launch.awaitPrinted("DevPlugins: reloaded dev.jar (0 -> 2 plugins)");
		Launch.awaitPrinted("DevPlugins: loading bad.jar: java.lang.IllegalStateException: broken");
		Plugin on = plugin(pm, "OnPlugin");
		assertTrue(pm.isPluginActive(on));
		assertFalse(pm.isPluginActive(plugin(pm, "OffPlugin")));
		// The plugin that is off by default gets its enable key written as false.
		assertEquals("false", RuneLite.getInjector().getInstance(ConfigManager.class).getConfiguration("runelite", "offplugin"));
		assertEquals(null, plugin(pm, "PresentPlugin"));
		// At least two change events, without fixing the exact number.
		assertTrue(changes.get() >= 2);

		// Rebuilding with one plugin swaps the jar. The old OnPlugin instance is dropped and a new
		// one starts, counted as 2 -> 1.
		PluginJars.build(new File(dir, "dev.jar"), "dev.OnPlugin", PluginJars.plugin("dev.OnPlugin", true));
		Launch.awaitPrinted("DevPlugins: reloaded dev.jar (2 -> 1 plugins)");
		assertFalse(pm.getPlugins().contains(on));
		assertTrue(pm.isPluginActive(plugin(pm, "OnPlugin")));

		Files.delete(new File(dir, "dev.jar").toPath());
		Launch.awaitPrinted("DevPlugins: removed dev.jar (1 -> 0 plugins)");
		assertEquals(null, plugin(pm, "OnPlugin"));
		// Clears the shared directory so later runs start empty.
		for (File jar : dir.listFiles())
		{
			jar.delete();
		}
	}
}
