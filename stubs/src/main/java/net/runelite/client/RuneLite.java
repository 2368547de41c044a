// Stand-in for the game client's entry point. main reads its options (--character NAME; any
// other option is refused), makes the injector, loads config and plugins, opens the main frame on
// the EDT, loads the saved Jagex sessions and starts the game thread. When ~/.runelite cannot be
// made it shows FatalErrorDialog instead. Lines on standard input drive it the way a player would:
// "notify MESSAGE" posts a notification, "set GROUP KEY VALUE" changes a setting, and "jagex
// login|list", "jagex switch SESSION CHARACTER" and "jagex remove SESSION" do what the Jagex
// account panel does.
package net.runelite.client;

import com.google.gson.Gson;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;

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
import net.runelite.client.rs.auth.Account;
import net.runelite.client.rs.auth.Session;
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
		// The account panel fills the shim's JagexAuthService with the saved sessions at startup,
		// so its next save keeps them.
		Class<?> accounts = Class.forName("net.runelite.client.rs.auth.JagexAuthService");
		accounts.getMethod("loadFromStore").invoke(injector.getInstance(accounts));
		pluginManager.startPlugins(core);
		injector.getInstance(ExternalPluginManager.class).loadExternalPlugins();
		injector.getInstance(GameClient.class).start(character);

		Thread console = new Thread(RuneLite::console, "RuneLite-Console");
		console.setDaemon(true);
		console.start();
	}

	/** Calls the shim's JagexAuthService (reached by name) as the account panel does. */
	@SuppressWarnings("unchecked")
	private static void accountPanel(String[] w) throws ReflectiveOperationException
	{
		Class<?> type = Class.forName("net.runelite.client.rs.auth.JagexAuthService");
		Object auth = injector.getInstance(type);
		List<Session> sessions = (List<Session>) type.getMethod("getSessions").invoke(auth);
		try
		{
			if (w.length > 1 && w[1].equals("login"))
			{
				type.getMethod("performJagexAuthFlow").invoke(auth);
			}
			else if (w.length > 2 && w[1].equals("remove"))
			{
				type.getMethod("removeSession", Session.class).invoke(auth, sessions.get(Integer.parseInt(w[2])));
			}
			else if (w.length > 3 && w[1].equals("switch"))
			{
				Session s = sessions.get(Integer.parseInt(w[2]));
				Account a = ((Account[]) type.getMethod("getAccounts", String.class).invoke(auth, s.getSessionId()))[Integer.parseInt(w[3])];
				type.getMethod("switchJagexAccount", String.class, String.class, String.class)
					.invoke(auth, Long.toString(a.getAccountId()), a.getDisplayName(), s.getSessionId());
			}
		}
		catch (InvocationTargetException e)
		{
			System.out.println("Jagex accounts: " + e.getCause());
		}
		catch (RuntimeException e)
		{
			// A session or character index that is not there: say so and keep the console reading.
			System.out.println("Jagex accounts: no such session or character: " + e);
		}
		sessions = (List<Session>) type.getMethod("getSessions").invoke(auth);
		for (int i = 0; i < sessions.size(); i++)
		{
			Session s = sessions.get(i);
			Account[] accounts = (Account[]) type.getMethod("getAccounts", String.class).invoke(auth, s.getSessionId());
			System.out.println("Jagex accounts: " + i + " " + s.getNickname() + " (" + s.getSessionId() + "): "
				+ Arrays.stream(accounts).map(a -> a.getDisplayName() + " (" + a.getAccountId() + ")").collect(Collectors.joining(", ")));
		}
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
				else if (w[0].equals("jagex"))
				{
					accountPanel(w);
				}
			}
		}
		catch (Exception e)
		{
			System.err.println("RuneLite: console: " + e);
		}
	}
}
