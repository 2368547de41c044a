// Stand-in for the client's plugin manager: keeps the loaded plugins, made through the injector;
// starting runs startUp, registers the plugin on the event bus and marks it active. A plugin's
// enabled flag is the setting runelite.<class simple name in lower case>.
package net.runelite.client.plugins;

import com.google.inject.Injector;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.EventBus;

@Singleton
public class PluginManager
{
	private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
	private final Collection<Plugin> activePlugins = new CopyOnWriteArrayList<>();

	@Inject
	private Injector injector;
	@Inject
	private ConfigManager configManager;
	@Inject
	private EventBus eventBus;

	public List<Plugin> getPlugins()
	{
		return Collections.unmodifiableList(plugins);
	}

	public boolean isPluginActive(Plugin plugin)
	{
		return activePlugins.contains(plugin);
	}

	public boolean isPluginEnabled(Plugin plugin)
	{
		String value = configManager.getConfiguration("runelite", key(plugin));
		return value == null ? plugin.isEnabledByDefault() : Boolean.parseBoolean(value);
	}

	public void setPluginEnabled(Plugin plugin, boolean enabled)
	{
		configManager.setConfiguration("runelite", key(plugin), enabled);
	}

	public synchronized boolean startPlugin(Plugin plugin) throws Exception
	{
		if (activePlugins.contains(plugin))
		{
			return false;
		}
		plugin.startUp();
		activePlugins.add(plugin);
		eventBus.register(plugin);
		System.out.println("PluginManager: started " + plugin.getName());
		return true;
	}

	public synchronized boolean stopPlugin(Plugin plugin) throws Exception
	{
		if (!activePlugins.remove(plugin))
		{
			return false;
		}
		eventBus.unregister(plugin);
		plugin.shutDown();
		System.out.println("PluginManager: stopped " + plugin.getName());
		return true;
	}

	public void remove(Plugin plugin)
	{
		plugins.remove(plugin);
	}

	public List<Plugin> loadPlugins(List<Class<?>> classes, BiConsumer<Integer, Integer> onProgress)
	{
		List<Plugin> loaded = new ArrayList<>();
		for (Class<?> c : classes)
		{
			if (Plugin.class.isAssignableFrom(c) && !Modifier.isAbstract(c.getModifiers()))
			{
				loaded.add((Plugin) injector.getInstance(c));
				if (onProgress != null)
				{
					onProgress.accept(loaded.size(), classes.size());
				}
			}
		}
		plugins.addAll(loaded);
		return loaded;
	}

	/** Writes each plugin's default enabled flag where the settings have none. */
	public void loadDefaultPluginConfiguration(Collection<Plugin> plugins)
	{
		for (Plugin p : plugins)
		{
			if (configManager.getConfiguration("runelite", key(p)) == null)
			{
				setPluginEnabled(p, p.isEnabledByDefault());
			}
		}
	}

	/**
	 * Starts the given plugins that are enabled. The check and the start hold the lock together, so
	 * a plugin disabled and stopped meanwhile is not started after its stop.
	 */
	public synchronized void startPlugins(Collection<Plugin> plugins)
	{
		for (Plugin p : plugins)
		{
			try
			{
				if (isPluginEnabled(p))
				{
					startPlugin(p);
				}
			}
			catch (Exception e)
			{
				System.err.println("PluginManager: unable to start " + p.getName() + ": " + e);
			}
		}
	}

	private static String key(Plugin plugin)
	{
		return plugin.getClass().getSimpleName().toLowerCase();
	}
}
