package com.obsavan.runelitemobile.shim;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.Timer;

import net.runelite.client.RuneLite;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.events.ConfigChanged;
import net.runelite.client.externalplugins.ExternalPluginManager;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginManager;

/**
 * GPU rendering support, enabled with {@code -Drunelite.android.gpu=true}.
 *
 * <p>Strips {@code noperspective} from the stock GPU plugin's shaders into the
 * directory named by {@code -Drunelite.android.gpuDir}, caps the gpu and hd draw
 * distances at {@link #MAX_DRAW_DISTANCE}, installs 117 HD once from the Plugin
 * Hub, and keeps the stock GPU plugin stopped while 117 HD is active, starting it
 * when 117 HD is not.
 */
final class GpuMode
{
	static final boolean ENABLED = Boolean.getBoolean("runelite.android.gpu");

	private static final String GPU_PLUGIN =
		"net.runelite.client.plugins.gpu.GpuPlugin";
	private static final String HD =
		"rs117.hd.HdPlugin";
	private static final long HD_LOAD_WAIT_MS = 120_000L;

	private static long startMillis;
	private static boolean stockStarted;
	// Whether 117 HD was active at the previous tick; its stopping triggers the
	// fallback to the stock GPU plugin.
	private static boolean hdWasActive;
	private static boolean autoChecked;
	private static boolean capRegistered;


	private GpuMode()
	{
	}

	static void install()
	{
		if (!ENABLED)
		{
			return;
		}
		patchShaders();
		startMillis = System.currentTimeMillis();
		new Timer(2000, e -> tick()).start();
	}

	private static void tick()
	{
		try
		{
			if (RuneLite.getInjector() == null)
			{
				return;
			}
			// Cap the gpu/hd draw distances now and whenever they change.
			if (!capRegistered)
			{
				capRegistered = true;
				RuneLite.getInjector().getInstance(EventBus.class).register(new DistanceCap());
				capDrawDistance("gpu");
				capDrawDistance("hd");
			}
			PluginManager pm = RuneLite.getInjector().getInstance(PluginManager.class);

			// Wait until plugins have started.
			Plugin stock = null, hd = null;
			boolean started = false;
			for (Plugin p : pm.getPlugins())
			{
				started |= pm.isPluginActive(p);
				String cn = p.getClass().getName();
				if (GPU_PLUGIN.equals(cn))
				{
					stock = p;
				}
				else if (HD.equals(cn))
				{
					hd = p;
				}
			}
			if (!started || stock == null)
			{
				return;
			}

			// 117 HD isn't loaded: install it once from the Plugin Hub.
			if (hd == null)
			{
				autoInstallHd();
			}

			// 117 HD owns the GPU while it is active: keep the stock plugin stopped.
			if (hd != null && pm.isPluginActive(hd))
			{
				if (!hdWasActive)
				{
					System.out.println("GpuMode: 117 HD is active, stock GPU plugin stays off");
				}
				hdWasActive = true;
				if (pm.isPluginActive(stock))
				{
					System.out.println("GpuMode: stopping stock GPU plugin (117 HD has the GPU)");
					pm.stopPlugin(stock);
				}
				return;
			}
			// 117 HD is not active. If it is expected but not loaded yet, give it
			// HD_LOAD_WAIT_MS before falling back. Otherwise start the stock plugin
			// once, or again after 117 HD was active and stopped.
			boolean hdWasActive = GpuMode.hdWasActive;
			GpuMode.hdWasActive = false;
			if (hd == null
				&& hdExpected()
				&& System.currentTimeMillis() - startMillis < HD_LOAD_WAIT_MS)
			{
				return;
			}
			if (pm.isPluginActive(stock) || (stockStarted && !hdWasActive))
			{
				return;
			}
			stockStarted = true;
			if (hdWasActive)
			{
				System.out.println("GpuMode: 117 HD stopped, falling back to the stock GPU plugin");
			}

			if (pm.isPluginEnabled(stock))
			{
				// Enabled in config: a regular managed start.
				pm.startPlugin(stock);
			}
			else
			{
				// Not enabled: start it for this session only, without enabling it in config.
				startForSession(pm, stock);
				System.out.println("GpuMode: started GPU plugin for this session");
			}
		}
		catch (Throwable e)
		{
			stockStarted = true;
			System.err.println("GpuMode: " + e);
		}
	}

	/**
	 * Highest draw distance allowed for the gpu and hd plugins. Override with
	 * -Drunelite.android.maxDrawDistance.
	 */
	static final int MAX_DRAW_DISTANCE = Integer.getInteger("runelite.android.maxDrawDistance", 90);

	private static void capDrawDistance(String group)
	{
		ConfigManager cm = RuneLite.getInjector().getInstance(ConfigManager.class);
		// Raw string value of the setting.
		String raw = cm.getConfiguration(group, "drawDistance");
		try
		{
			if (raw != null && Integer.parseInt(raw.trim()) > MAX_DRAW_DISTANCE)
			{
				cm.setConfiguration(group, "drawDistance", MAX_DRAW_DISTANCE);
				System.out.println("GpuMode: capped " + group + " draw distance " + raw + " -> " + MAX_DRAW_DISTANCE);
			}
		}
		catch (NumberFormatException ignored) {}
	}

	/**
	 * Re-applies the draw distance cap when the gpu or hd draw distance changes.
	 */
	public static final class DistanceCap
	{
		@Subscribe(priority = 100)
		public void onConfigChanged(ConfigChanged event)
		{
			if ("drawDistance".equals(event.getKey())
				&& ("gpu".equals(event.getGroup()) || "hd".equals(event.getGroup())))
			{
				capDrawDistance(event.getGroup());
			}
		}
	}

	/**
	 * Installs 117 HD from the Plugin Hub once. A config flag keeps it from being
	 * tried again, so a user who uninstalls it doesn't get it back.
	 */
	private static void autoInstallHd()
	{
		if (autoChecked)
		{
			return;
		}
		autoChecked = true;
		ConfigManager cm = RuneLite.getInjector().getInstance(ConfigManager.class);
		if ("true".equals(cm.getConfiguration("runelitemobile", "hdAutoInstalled")))
		{
			return; // already handled
		}
		// Mark first so a failed install is not retried every launch.
		cm.setConfiguration("runelitemobile", "hdAutoInstalled", "true");
		String ids = cm.getConfiguration("runelite", "externalPlugins");
		if (ids != null && Arrays.asList(ids.split(",")).contains("117hd"))
		{
			return;
		}
		System.out.println("GpuMode: installing 117 HD from the Plugin Hub");
		RuneLite.getInjector().getInstance(ExternalPluginManager.class).install("117hd");
		startMillis = System.currentTimeMillis(); // fresh wait window for the install
	}

	/**
	 * 117 HD is among the external plugins and its "hdplugin" setting is not
	 * "false".
	 */
	private static boolean hdExpected()
	{
		ConfigManager cm = RuneLite.getInjector().getInstance(ConfigManager.class);
		String ids = cm.getConfiguration("runelite", "externalPlugins");
		if (ids == null || !Arrays.asList(ids.split(",")).contains("117hd"))
		{
			return false;
		}
		return !"false".equals(cm.getConfiguration("runelite", "hdplugin"));
	}

	// Writes the stock GPU plugin's top-level shaders that use noperspective, with
	// "noperspective " removed, into the directory named by -Drunelite.android.gpuDir.
	private static void patchShaders()
	{
		String dirProp = System.getProperty("runelite.android.gpuDir");
		if (dirProp == null)
		{
			return; // no patch directory: the shaders load unpatched
		}
		final String RES = "net/runelite/client/plugins/gpu/";
		try
		{
			// The jar the GPU plugin class was loaded from.
			Class<?> stockPlugin = Class.forName(GPU_PLUGIN, false, GpuMode.class.getClassLoader());
			File jar = new File(stockPlugin.getProtectionDomain().getCodeSource().getLocation().toURI());
			File outDir = new File(dirProp, RES);
			outDir.mkdirs();
			// Clear files left by an earlier run.
			for (File old : outDir.listFiles())
			{
				old.delete();
			}
			try (ZipFile zip = new ZipFile(jar))
			{
				var entries = zip.entries();
				while (entries.hasMoreElements())
				{
					ZipEntry entry = entries.nextElement();
					String name = entry.getName(); // only .glsl files directly in the gpu package
					if (!name.startsWith(RES) || !name.endsWith(".glsl") || name.indexOf('/', RES.length()) >= 0)
					{
						continue;
					}
					String src = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
					if (!src.contains("noperspective"))
					{
						continue;
					}
					Files.write(new File(outDir, name.substring(RES.length())).toPath(),
						src.replace("noperspective ", "").getBytes(StandardCharsets.UTF_8));
					System.out.println("GpuMode: patched " + name.substring(RES.length())
						+ " (no noperspective on Mali)");
				}
			}
		}
		catch (Throwable e)
		{
			System.err.println("GpuMode: shader patch failed: " + e);
		}
	}

	/**
	 * Starts a plugin without enabling it in config: adds it to the manager's
	 * active plugins, runs its startUp and registers it on the event bus.
	 */
	private static void startForSession(PluginManager pm, Plugin p) throws Exception
	{
		Field f = PluginManager.class.getDeclaredField("activePlugins");
		f.setAccessible(true);
		Collection active = (Collection) f.get(pm);
		active.add(p);

		Method startUp = Plugin.class.getDeclaredMethod("startUp");
		startUp.setAccessible(true);
		try
		{
			startUp.invoke(p);
		}
		catch (Exception e)
		{
			active.remove(p);
			throw e;
		}
		RuneLite.getInjector().getInstance(EventBus.class).register(p);
	}
}
