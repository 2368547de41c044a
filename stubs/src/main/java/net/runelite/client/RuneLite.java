// Stand-in for the game client's entry point. main reads its options (--character NAME; any
// other option is refused), makes the injector, loads config and plugins, opens the main frame on
// the EDT and starts the game thread. When ~/.runelite cannot be made it shows FatalErrorDialog
// instead. Lines on standard input drive it the way a player would: "notify MESSAGE" posts a
// notification, "set GROUP KEY VALUE" changes a setting.
package net.runelite.client;

import com.google.gson.Gson;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.swing.SwingUtilities;

import net.runelite.api.Client;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.events.NotificationFired;
import net.runelite.client.externalplugins.ExternalPluginManager;
import net.runelite.client.game.GameClient;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginManager;
import net.runelite.client.plugins.config.ConfigPlugin;
import net.runelite.client.plugins.gpu.GpuPlugin;
import net.runelite.client.plugins.stretchedmode.StretchedModePlugin;
import net.runelite.client.ui.ClientUI;
import net.runelite.client.ui.FatalErrorDialog;

public class RuneLite
{
	private static Injector injector;

	public static Injector getInjector()
	{
		return injector;
	}

	public static void main(String[] args) throws Exception
	{
		String character = null;
		for (int i = 0; i < args.length; i++)
		{
			if ("--character".equals(args[i]) && i + 1 < args.length)
			{
				character = args[++i];
			}
			else
			{
				throw new IllegalArgumentException("unrecognized option '" + args[i] + "'");
			}
		}

		File home = new File(System.getProperty("user.home"), ".runelite");
		if (!home.isDirectory() && !home.mkdirs())
		{
			SwingUtilities.invokeLater(() -> new FatalErrorDialog("Unable to create " + home).setVisible(true));
			return;
		}

		injector = Guice.createInjector(binder ->
		{
			binder.bind(Client.class).to(GameClient.class);
			binder.bind(Gson.class).toInstance(new Gson());
			binder.bind(ScheduledExecutorService.class).toInstance(Executors.newSingleThreadScheduledExecutor(r ->
			{
				Thread t = new Thread(r, "RuneLite-Executor");
				t.setDaemon(true);
				return t;
			}));
		});
		PluginManager pluginManager = injector.getInstance(PluginManager.class);
		List<Plugin> core = pluginManager.loadPlugins(List.of(ConfigPlugin.class, GpuPlugin.class, StretchedModePlugin.class), null);
		SwingUtilities.invokeAndWait(() -> injector.getInstance(ClientUI.class).open());
		pluginManager.startPlugins(core);
		injector.getInstance(ExternalPluginManager.class).loadExternalPlugins();
		injector.getInstance(GameClient.class).start(character);

		Thread console = new Thread(RuneLite::console, "RuneLite-Console");
		console.setDaemon(true);
		console.start();
	}

	private static void console()
	{
		try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in)))
		{
			for (String line; (line = in.readLine()) != null; )
			{
				String[] w = line.trim().split(" ", 4);
				if (w[0].equals("notify") && w.length > 1)
				{
					injector.getInstance(EventBus.class).post(new NotificationFired(line.trim().substring(7)));
				}
				else if (w[0].equals("set") && w.length == 4)
				{
					injector.getInstance(ConfigManager.class).setConfiguration(w[1], w[2], w[3]);
				}
			}
		}
		catch (Exception e)
		{
			System.err.println("RuneLite: console: " + e);
		}
	}
}
