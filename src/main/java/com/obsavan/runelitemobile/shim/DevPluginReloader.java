package com.obsavan.runelitemobile.shim;

import com.google.common.reflect.ClassPath;

import java.net.URL;
import java.net.URLClassLoader;

import javax.swing.SwingUtilities;

import net.runelite.client.RuneLite;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.events.ExternalPluginsChanged;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginManager;

/**
 * On-device plugin dev loop.
 *
 * <p>Plugin jars dropped into {@code RuneLite/plugins/} under external storage
 * ({@code /sdcard} by default) are watched from a background thread. Every two
 * seconds the folder is scanned (jar mtime + size tell which jars changed, were
 * added, or were deleted); changed and new jars are loaded and removed ones
 * unloaded. Jars already present at startup are not loaded.
 *
 * <p>Each reload is guarded so one bad jar can't stop the loop, and load/start
 * failures are logged.
 */
final class DevPluginReloader
{
	private static final long INTERVAL_MS = 2000L;

	// Jar path -> mtime:size stamp. A changed stamp schedules a reload.
	private static final java.util.Map<String, String> stamps = new java.util.HashMap<>();
	// Jar file name -> plugin instances loaded from that jar
	private static final java.util.Map<String, java.util.List<Plugin>> loaded = new java.util.HashMap<>();
	// Jar file name -> class loader over the copy its plugins came from, closed at the next reload
	private static final java.util.Map<String, URLClassLoader> loaders = new java.util.HashMap<>();

	private DevPluginReloader()
	{
	}

	/** The jar folder this device scans: RuneLite/plugins under $EXTERNAL_STORAGE or /sdcard. */
	static java.io.File dir()
	{
		String ext = System.getenv("EXTERNAL_STORAGE");
		return new java.io.File((ext != null && !ext.isEmpty()) ? ext : "/sdcard", "RuneLite/plugins");
	}

	/** Starts the background watcher. */
	static void install()
	{
		final java.io.File dir = dir();
		Thread watcher = new Thread(() ->
		{
			java.util.List<java.io.File> dirs = new java.util.ArrayList<>();
			dirs.add(dir);
			// First scan only seeds the stamps from whatever jars already exist;
			// plugins are only loaded on a detected change.
			try
			{
				scan(dirs, true);
			}
			catch (Exception e)
			{
				System.err.println("DevPlugins: " + e);
			}
			while (true)
			{
				try
				{
					Thread.sleep(INTERVAL_MS);
					scan(dirs, false);
				}
				catch (InterruptedException e)
				{
					return;
				}
				catch (Throwable t)
				{
					System.err.println("DevPlugins: " + t);
				}
			}
		}, "RuneLite-DevPlugins");
		watcher.setDaemon(true);
		watcher.start();
	}

	private static void scan(java.util.List<java.io.File> dirs, boolean initial) throws Exception
	{
		java.util.Map<String, String> now = new java.util.HashMap<>();
		for (java.io.File dir : dirs)
		{
			java.io.File[] files = dir.listFiles((d, name) -> name.endsWith(".jar"));
			if (files == null)
			{
				continue;
			}
			for (java.io.File file : files)
			{
				now.put(file.getPath(), file.lastModified() + ":" + file.length());
			}
		}
		if (initial)
		{
			stamps.putAll(now); // pick up what's there, don't reload it
			return;
		}

		// Only reload once a jar's size is stable across half a second, so a jar
		// that is still being copied isn't loaded half-written.
		for (java.util.Map.Entry<String, String> e : now.entrySet())
		{
			if (e.getValue().equals(stamps.get(e.getKey())))
			{
				continue;
			}
			java.io.File file = new java.io.File(e.getKey());
			long size = file.length();
			Thread.sleep(500);
			if (file.length() != size)
			{
				continue; // still being written - pick it up next scan
			}
			stamps.put(e.getKey(), e.getValue());
			reload(file.getName(), file);
		}
		for (String gone : new java.util.ArrayList<>(stamps.keySet()))
		{
			if (now.containsKey(gone))
			{
				continue;
			}
			stamps.remove(gone);
			reload(new java.io.File(gone).getName(), null);
		}
	}

	/**
	 * Plugins that came from {@code jarName}: the ones recorded at its last reload,
	 * otherwise the loaded plugins whose class was defined in a jar of that name.
	 */
	private static java.util.List<Plugin> pluginsFrom(PluginManager pm, String jarName)
	{
		java.util.List<Plugin> cached = loaded.get(jarName);
		if (cached != null)
		{
			return cached;
		}
		java.util.List<Plugin> found = new java.util.ArrayList<>();
		for (Plugin p : pm.getPlugins())
		{
			try
			{
				URL loc = p.getClass().getProtectionDomain().getCodeSource().getLocation();
				if (loc != null && new java.io.File(loc.toURI()).getName().equals(jarName))
				{
					found.add(p);
				}
			}
			catch (Exception ignored)
			{
				// class loader that exposes no code source (e.g. bootstrap)
			}
		}
		return found;
	}

	/** Unload {@code jarName}'s plugins and, if {@code jar} is given, load them again. */
	private static void reload(String jarName, java.io.File jar) throws Exception
	{
		if (RuneLite.getInjector() == null)
		{
			return;
		}
		PluginManager pm = RuneLite.getInjector().getInstance(PluginManager.class);

		java.util.List<Plugin> old = pluginsFrom(pm, jarName);
		// The jar's classes are loaded here, off the EDT, from a timestamped copy
		// so the source jar stays free to be replaced.
		java.util.List<Class<?>> classes = new java.util.ArrayList<>();
		URLClassLoader loader = null;
		if (jar != null)
		{
			java.io.File cacheDir = new java.io.File(System.getProperty("user.home"), ".runelite/dev-plugin-cache");
			cacheDir.mkdirs();
			java.io.File copy = new java.io.File(cacheDir, System.currentTimeMillis() + "-" + jarName);
			java.nio.file.Files.copy(jar.toPath(), copy.toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			loader = new URLClassLoader(new URL[]{copy.toURI().toURL()}, PluginManager.class.getClassLoader());
			ClassPath cp = ClassPath.from(loader);
			for (ClassPath.ClassInfo ci : cp.getAllClasses())
			{
				if (ci.url().toString().startsWith("jar:" + copy.toURI()))
				{
					try
					{
						classes.add(ci.load());
					}
					catch (Throwable ignored)
					{
						// class whose dependencies aren't present
					}
				}
			}
		}

		java.util.List<Plugin> loadedNow = new java.util.ArrayList<>();
		// Change the plugin list on the EDT.
		SwingUtilities.invokeAndWait(() ->
		{
			for (Plugin p : old)
			{
				try
				{
					pm.stopPlugin(p);
				}
				catch (Throwable t)
				{
					System.err.println("DevPlugins: stopping " + p.getName() + ": " + t);
				}
				pm.remove(p); // only this plugin, not every external plugin
			}
			if (!classes.isEmpty())
			{
				// Instantiate via the manager, load their default config, then start
				// the enabled ones.
				try
				{
					loadedNow.addAll(pm.loadPlugins(classes, null));
					pm.loadDefaultPluginConfiguration(loadedNow);
					for (Plugin p : loadedNow)
					{
						// Only start a plugin the user has enabled, so a disable
						// survives a jar edit.
						if (!pm.isPluginEnabled(p))
						{
							continue;
						}
						pm.startPlugin(p);
					}
				}
				catch (Throwable t)
				{
					System.err.println("DevPlugins: loading " + jarName + ": " + t);
				}
			}
		});
		loaded.put(jarName, loadedNow);
		// The old plugins are gone: their loader is closed and its copy deleted.
		URLClassLoader previous = jar == null ? loaders.remove(jarName) : loaders.put(jarName, loader);
		if (previous != null)
		{
			previous.close();
			new java.io.File(previous.getURLs()[0].toURI()).delete();
		}
		RuneLite.getInjector().getInstance(EventBus.class).post(new ExternalPluginsChanged());
		System.out.println("DevPlugins: " + (jar == null ? "removed " : "reloaded ") + jarName
			+ " (" + old.size() + " -> " + loadedNow.size() + " plugins)");
	}

}
