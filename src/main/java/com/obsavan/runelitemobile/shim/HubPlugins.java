package com.obsavan.runelitemobile.shim;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

import net.runelite.client.RuneLite;
import net.runelite.client.externalplugins.ExternalPluginManager;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginManager;

/**
 * Toggles Plugin Hub plugins after launch.
 * Pass comma-separated lists of internal names on the command line:
 * <pre>
 *   -Drunelite.android.hubOff=name1,name2
 *   -Drunelite.android.hubOn=name3
 *   -Drunelite.android.hubRemove=name4
 * </pre>
 * hubOff and hubOn set the named plugins' enabled flag and stop or start them.
 * hubRemove removes installed plugins through the external plugin manager.
 * Plugins that arrive after launch are handled too: the plugin list is re-read
 * for about three minutes.
 */
final class HubPlugins
{
	private HubPlugins()
	{
	}

	private static Set<String> list(String property)
	{
		Set<String> result = new HashSet<>();
		// An unset or empty property gives an empty set. Blank entries and surrounding spaces are
		// dropped, and duplicates collapse.
		for (String name : System.getProperty(property, "").split(","))
		{
			if (!name.trim().isEmpty())
			{
				result.add(name.trim());
			}
		}
		return result;
	}

	static void install()
	{
		Set<String> off = list("runelite.android.hubOff");
		Set<String> on = list("runelite.android.hubOn");
		Set<String> remove = list("runelite.android.hubRemove");
		// With nothing requested, no thread is started.
		if (off.isEmpty() && on.isEmpty() && remove.isEmpty())
		{
			return;
		}
		Thread t = new Thread(() ->
		{
			try
			{
				run(off, on, remove);
			}
			catch (Throwable e)
			{
				System.err.println("HubPlugins: " + e);
			}
		}, "RuneLite-HubPlugins");
		t.setDaemon(true);
		t.start();
	}

	private static void run(Set<String> off, Set<String> on, Set<String> remove) throws Exception
	{
		// Waits up to 600 × 0.5 s = 5 minutes for the injector, then gives up without a message.
		for (int i = 0; i < 600 && RuneLite.getInjector() == null; i++)
		{
			Thread.sleep(500);
		}
		if (RuneLite.getInjector() == null)
		{
			return;
		}
		ExternalPluginManager externalPluginManager =
			RuneLite.getInjector().getInstance(ExternalPluginManager.class);
		PluginManager manager = RuneLite.getInjector().getInstance(PluginManager.class);

		// The installed list is read once, so a plugin installed after this point is not removed.
		List<String> installed = externalPluginManager.getInstalledExternalPlugins();
		for (String name : remove)
		{
			if (installed.contains(name))
			{
				externalPluginManager.remove(name);
			}
		}
		// Plugins can show up after launch, so the list is checked repeatedly for
		// about three minutes; each plugin is handled once.
		Set<String> done = new HashSet<>();
		// 90 passes with a 2 s sleep each is about three minutes.
		for (int i = 0; i < 90; i++)
		{
			for (Plugin plugin : manager.getPlugins())
			{
				String name = ExternalPluginManager.getInternalName(plugin.getClass());
				if (name == null || done.contains(name))
				{
					continue;
				}
				boolean enable;
				// A name in both hubOff and hubOn is disabled.
				if (off.contains(name))
				{
					enable = false;
				}
				else if (on.contains(name))
				{
					enable = true;
				}
				else
				{
					continue;
				}
				// Marked done before the state check, so a plugin already in the wanted state is
				// also never revisited, and a later change by the user is not undone.
				done.add(name);
				if (manager.isPluginEnabled(plugin) == enable)
				{
					continue;
				}
				manager.setPluginEnabled(plugin, enable);
				// Start or stop the running instance on the EDT as well.
				SwingUtilities.invokeAndWait(() ->
				{
					try
					{
						if (enable)
						{
							manager.startPlugin(plugin);
						}
						else
						{
							manager.stopPlugin(plugin);
						}
					}
					catch (Exception e)
					{
						System.err.println("HubPlugins: " + name + ": " + e);
					}
				});
				System.out.println("HubPlugins: " + name + (enable ? " enabled" : " disabled"));
			}
			Thread.sleep(2000);
		}
	}
}
