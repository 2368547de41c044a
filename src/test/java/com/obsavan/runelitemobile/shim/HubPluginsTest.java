/*
 * Builds six hub plugin jars, lists five of them as installed, and sets the launcher's remove, off
 * and on properties with stray spaces, blank entries and a trailing comma. After launch the test
 * checks which plugins are active and the resulting config. It then installs the unlisted jar and
 * checks that the off list still applies to it.
 */
package com.obsavan.runelitemobile.shim;

import java.io.File;
import java.nio.file.Files;

import net.runelite.client.RuneLite;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.externalplugins.ExternalPluginManager;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginManager;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 22: Plugin Hub toggles from the launcher's properties. */
class HubPluginsTest
{
	@Test
	void namedHubPluginsAreRemovedDisabledAndEnabledIncludingLateOnes() throws Throwable
	{
		File home = Launch.newHome();
		File hub = new File(home, "hub");
		// Each entry is the hub name, the plugin class and whether the plugin is enabled by
		// default.
		String[][] plugins = {{"alpha", "AlphaPlugin", "true"}, {"beta", "BetaPlugin", "false"}, {"gamma", "GammaPlugin", "true"},
			{"both", "BothPlugin", "true"}, {"delta", "DeltaPlugin", "true"}, {"late", "LatePlugin", "true"}};
		for (String[] p : plugins)
		{
			PluginJars.build(new File(hub, p[0] + ".jar"), "hub." + p[1], PluginJars.plugin("hub." + p[1], Boolean.parseBoolean(p[2])));
		}
		new File(home, ".runelite").mkdirs();
		// late is not installed at launch; the test installs it at the end.
		Files.writeString(new File(home, ".runelite/settings.properties").toPath(), "runelite.externalPlugins=alpha,beta,gamma,both,delta\n");
		System.setProperty("runelite.pluginhub.dir", hub.getPath());
		System.setProperty("runelite.android.hubRemove", "gamma");
		// both appears in the off and on lists; the printed both disabled shows that off wins.
		System.setProperty("runelite.android.hubOff", " alpha, ,both,late");
		System.setProperty("runelite.android.hubOn", "beta,both,delta,");
		Launch.start();
		PluginManager pm = RuneLite.getInjector().getInstance(PluginManager.class);
		ConfigManager config = RuneLite.getInjector().getInstance(ConfigManager.class);

		Launch.awaitPrinted("HubPlugins: alpha disabled");
		Launch.awaitPrinted("HubPlugins: beta enabled");
		Launch.awaitPrinted("HubPlugins: both disabled");
		Launch.awaitPrinted("ExternalPluginManager: removed gamma");
		// gamma, on the remove list, has left the installed list.
		assertEquals("alpha,beta,both,delta", config.getConfiguration("runelite", "externalPlugins"));
		assertEquals("false", config.getConfiguration("runelite", "alphaplugin"));
		for (Plugin p : pm.getPlugins())
		{
			// Only Beta, Delta and ConfigPlugin run. alpha and both are switched off, and gamma is
			// gone.
			assertEquals(p.getName().matches("BetaPlugin|DeltaPlugin|ConfigPlugin"), pm.isPluginActive(p), p.getName());
		}

		RuneLite.getInjector().getInstance(ExternalPluginManager.class).install("late");
		Launch.awaitPrinted("HubPlugins: late disabled");
		// Delta is enabled by default, so turning it on changes nothing and nothing is printed.
		assertFalse(Launch.printed().contains("delta enabled"));
		// The late plugin's down line shows it was shut down after its late install.
		assertTrue(Launch.printed().contains("LatePlugin: down"));
	}
}
