// Stand-in for the client's Plugin Hub manager. The hub's downloads are the jars <name>.jar in the
// folder named by -Drunelite.pluginhub.dir (default ~/.runelite/hub); installed names are kept in
// the setting runelite.externalPlugins.
package net.runelite.client.externalplugins;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.events.ExternalPluginsChanged;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginManager;

@Singleton
public class ExternalPluginManager
{
	// Hub class loader -> the hub name of the plugins it loaded.
	private static final Map<ClassLoader, String> hubNames = new ConcurrentHashMap<>();
	private final Map<String, List<Plugin>> loaded = new ConcurrentHashMap<>();

	@Inject
	private PluginManager pluginManager;
	@Inject
	private ConfigManager configManager;
	@Inject
	private EventBus eventBus;

	public static String getInternalName(Class<?> plugin)
	{
		return hubNames.get(plugin.getClassLoader());
	}

	public List<String> getInstalledExternalPlugins()
	{
		String ids = configManager.getConfiguration("runelite", "externalPlugins");
		List<String> names = new ArrayList<>();
		for (String id : (ids == null ? "" : ids).split(","))
		{
			if (!id.isBlank())
			{
				names.add(id.trim());
			}
		}
		return names;
	}

	public synchronized void install(String name)
	{
		List<String> names = getInstalledExternalPlugins();
		if (names.contains(name) || !load(name))
		{
			return;
		}
		names.add(name);
		configManager.setConfiguration("runelite", "externalPlugins", String.join(",", names));
		eventBus.post(new ExternalPluginsChanged());
	}

	public synchronized void remove(String name)
	{
		List<String> names = getInstalledExternalPlugins();
		names.remove(name);
		configManager.setConfiguration("runelite", "externalPlugins", String.join(",", names));
		for (Plugin p : loaded.getOrDefault(name, List.of()))
		{
			try
			{
				pluginManager.stopPlugin(p);
			}
			catch (Exception e)
			{
				System.err.println("ExternalPluginManager: " + e);
			}
			pluginManager.remove(p);
		}
		loaded.remove(name);
		System.out.println("ExternalPluginManager: removed " + name);
		eventBus.post(new ExternalPluginsChanged());
	}

	/**
	 * Loads and starts the installed hub plugins, at client start. Holds the lock as install and
	 * remove do, so a removal asked for meanwhile waits for the load and then stops what it loaded.
	 */
	public synchronized void loadExternalPlugins()
	{
		for (String name : getInstalledExternalPlugins())
		{
			load(name);
		}
	}

	private boolean load(String name)
	{
		File hub = new File(System.getProperty("runelite.pluginhub.dir",
			new File(System.getProperty("user.home"), ".runelite/hub").getPath()));
		File jar = new File(hub, name + ".jar");
		// RuneLite's hub manager downloads each jar and checks its hash against the signed hub
		// manifest, while this stub loads any <name>.jar it finds in the local folder without a
		// check.
		if (!jar.isFile())
		{
			System.err.println("ExternalPluginManager: " + name + " is not on the hub");
			return false;
		}
		try (JarFile zip = new JarFile(jar))
		{
			URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, getClass().getClassLoader());
			hubNames.put(loader, name);
			List<Class<?>> classes = new ArrayList<>();
			for (Enumeration<JarEntry> e = zip.entries(); e.hasMoreElements(); )
			{
				String entry = e.nextElement().getName();
				if (entry.endsWith(".class"))
				{
					classes.add(loader.loadClass(entry.substring(0, entry.length() - 6).replace('/', '.')));
				}
			}
			List<Plugin> plugins = pluginManager.loadPlugins(classes, null);
			pluginManager.loadDefaultPluginConfiguration(plugins);
			pluginManager.startPlugins(plugins);
			loaded.put(name, plugins);
			System.out.println("ExternalPluginManager: loaded " + name + " " + plugins.stream().map(Plugin::getName).toList());
			return true;
		}
		catch (Exception e)
		{
			System.err.println("ExternalPluginManager: unable to load " + name + ": " + e);
			return false;
		}
	}
}
