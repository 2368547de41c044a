package com.obsavan.runelitemobile.shim;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;

import javax.swing.Timer;

import net.runelite.api.Client;
import net.runelite.client.RuneLite;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginManager;

/**
 * Performance mode starts the Stretched Mode plugin for the session once the
 * client's plugins are up. If -Drunelite.android.renderScale is between 25 and 99,
 * the client's scaling factor is then set so the game renders at that percentage
 * of the output resolution.
 *
 * Failures are logged and the launch continues with stock settings.
 *
 * Enabled by -Drunelite.android.performanceMode=true.
 */
final class PerformanceMode
{
	static final boolean ENABLED = Boolean.getBoolean("runelite.android.performanceMode");

	private static final String STRETCHED = "net.runelite.client.plugins.stretchedmode.StretchedModePlugin";

	// Percentage of the output resolution the game renders at.
	private static final int SCALE = Integer.getInteger("runelite.android.renderScale", 0);

	private PerformanceMode()
	{
	}

	static void install()
	{
		if (!ENABLED)
		{
			return;
		}
		// An array so the listener lambda can increment it. A Swing Timer fires on the EDT.
		final int[] attempts = {0};
		Timer timer = new Timer(1000, null);
		timer.addActionListener(e ->
		{
			// Stops once started or after 61 ticks (about a minute). The scale is applied either
			// way, even if Stretched Mode never started.
			if (tryStart() || ++attempts[0] > 60)
			{
				timer.stop();
				applyScale();
			}
		});
		timer.start();
	}

	/**
	 * Starts a plugin that is disabled in the config for this session only: adds it
	 * to the active plugins, runs startUp() and registers it on the event bus,
	 * without touching the persisted enabled flag.
	 */
	private static void startForSession(PluginManager manager, Plugin plugin) throws Exception
	{
		// Reads PluginManager's private field reflectively. If the field is missing, the exception
		// reaches tryStart(), which ends the retries.
		Field active = PluginManager.class.getDeclaredField("activePlugins");
		active.setAccessible(true);
		@SuppressWarnings("unchecked")
		Collection<Plugin> activePlugins = (Collection<Plugin>) active.get(manager);
		// Added before startUp(); if startUp() throws, it is removed again so the plugin is not
		// left listed as active.
		activePlugins.add(plugin);
		Method startUp = Plugin.class.getDeclaredMethod("startUp");
		startUp.setAccessible(true);
		try
		{
			startUp.invoke(plugin);
		}
		catch (Exception e)
		{
			activePlugins.remove(plugin);
			throw e;
		}
		// Registered on the event bus only after startUp() succeeds.
		RuneLite.getInjector().getInstance(EventBus.class)
			.register(plugin);
	}

	private static void applyScale()
	{
		// Accepts 25 to 99. The default 0 and any other value leave scaling untouched.
		if (SCALE < 25 || SCALE >= 100)
		{
			return;
		}
		try
		{
			Client client = RuneLite.getInjector().getInstance(Client.class);
			// Stretch factor in percent: a 50% render scale gives 100.
			client.setScalingFactor((int) Math.round((100.0 / SCALE - 1) * 100));
			client.invalidateStretching(true);
			System.out.println("PerformanceMode: render resolution " + SCALE + "%");
		}
		catch (Throwable e)
		{
			System.err.println("PerformanceMode: " + e);
		}
	}

	private static boolean tryStart()
	{
		try
		{
			if (RuneLite.getInjector() == null)
			{
				return false;
			}
			PluginManager manager = RuneLite.getInjector().getInstance(PluginManager.class);
			// No active plugin yet means the client is still starting up.
			boolean loaded = false;
			for (Plugin plugin : manager.getPlugins())
			{
				loaded |= manager.isPluginActive(plugin);
			}
			if (!loaded)
			{
				return false;
			}
			// Returning false here keeps the timer retrying until its limit.
			for (Plugin plugin : manager.getPlugins())
			{
				if (STRETCHED.equals(plugin.getClass().getName()))
				{
					if (manager.isPluginActive(plugin))
					{
						System.out.println("PerformanceMode: Stretched Mode already active");
						return true;
					}
					if (manager.isPluginEnabled(plugin))
					{
						// Enabled in the config: start it the normal way.
						return manager.startPlugin(plugin) || manager.isPluginActive(plugin);
					}
					// Disabled in the config: start it for this session only.
					startForSession(manager, plugin);
					System.out.println("PerformanceMode: started Stretched Mode for this session");
					return true;
				}
			}
			return false; // Stretched Mode plugin not found
		}
		catch (Throwable e)
		{
			System.err.println("PerformanceMode: " + e);
			// Returning true on error stops the timer instead of retrying and logging every
			// second.
			return true;
		}
	}
}
