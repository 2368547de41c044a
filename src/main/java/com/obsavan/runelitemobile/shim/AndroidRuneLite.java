package com.obsavan.runelitemobile.shim;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.runelite.client.rs.auth.AndroidSessionKeyMigration;

/**
 * Android entry point: installs the shim's helpers, then starts RuneLite in
 * this VM.
 */
public final class AndroidRuneLite
{

	/**
	 * System property set before launching RuneLite so Android-specific code can
	 * detect it.
	 */
	public static final String ANDROID_PROPERTY = "runelite.android";

	/**
	 * Exit code used when the client fails to start.
	 */
	static final int EXIT_STARTUP_FAILED = 3;

	private AndroidRuneLite()
	{
	}

	/**
	 * @return true if the Android flag is set or os.version starts with "Android"
	 */
	public static boolean isAndroid()
	{
		return Boolean.getBoolean(ANDROID_PROPERTY) || System.getProperty("os.version", "").startsWith("Android");
	}

	public static void main(String[] args) throws Throwable
	{
		System.setProperty(ANDROID_PROPERTY, "true");

		// A -SNAPSHOT client version has no Plugin Hub manifest; pin the hub to a
		// released version instead.
		fixPluginHubVersion();

		if (System.getProperty("swing.bufferPerWindow") == null)
		{
			System.setProperty("swing.bufferPerWindow", "false");
		}

		javax.swing.SwingUtilities.invokeAndWait(LockingRepaintManager::install);
		PaintRedirect.install();
		WindowFitter.install();
		SidebarRefresher.install();
		RepaintPump.install();
		FpsLog.install();
		StallProfiler.install();
		HotspotProfiler.install();
		InputFocus.install();
		TouchRouter.install();
		DevPluginReloader.install();
		HubPlugins.install();
		javax.swing.SwingUtilities.invokeLater(PerformanceMode::install);
		javax.swing.SwingUtilities.invokeLater(GpuMode::install);

		AndroidSessionKeyMigration.migrate(new File(System.getProperty("user.home")));
		// Add the remembered character to the launch arguments.
		String[] launchArgs = JagexSessionMemory.addSavedCharacter(args);

		LaunchConfirm.start();

		AndroidNotifications.install();

		// Start RuneLite in this VM.
		Class<?> runelite = Class.forName("net.runelite.client.RuneLite");
		Method main = runelite.getMethod("main", String[].class);
		// A startup crash is logged and ends the process with a distinct exit code
		// instead of dying silently.
		try
		{
			main.invoke(null, (Object) launchArgs);
		}
		catch (Throwable t)
		{
			Throwable cause = (t instanceof InvocationTargetException && t.getCause() != null) ? t.getCause() : t;
			System.err.println("AndroidRuneLite: RuneLite crashed during startup");
			cause.printStackTrace();
			startupFailed();
		}
		StartupWatch.start();
		JagexSessionMemory.autoSelectSingleCharacter();
	}

	/**
	 * Exits with {@link #EXIT_STARTUP_FAILED} after flushing the console.
	 */
	static void startupFailed()
	{
		System.err.println("AndroidRuneLite: RuneLite failed to start, exiting with code "
							+ EXIT_STARTUP_FAILED + " (see the log above)");
		System.out.flush();
		System.err.flush();
		// Give the log a moment before the process dies.
		try
		{
			Thread.sleep(1500);
		}
		catch (InterruptedException ignored)
		{
		}
		System.exit(EXIT_STARTUP_FAILED);
	}

	/**
	 * Sets runelite.pluginhub.version to a released client version when the
	 * bundled one is a -SNAPSHOT.
	 */
	private static void fixPluginHubVersion()
	{
		if (System.getProperty("runelite.pluginhub.version") != null)
		{
			return; // already set
		}
		try
		{
			java.util.Properties props = new java.util.Properties();
			try (java.io.InputStream in = AndroidRuneLite.class.getClassLoader()
				.getResourceAsStream("net/runelite/client/runelite.properties"))
			{
				if (in == null)
				{
					return;
				}
				props.load(in);
			}
			String manifestVersion = props.getProperty("runelite.pluginhub.version");
			if (manifestVersion == null || !manifestVersion.endsWith("-SNAPSHOT"))
			{
				return; // not a snapshot version
			}

			String stable = null;
			try
			{
				java.net.HttpURLConnection conn = (java.net.HttpURLConnection)
					new java.net.URL("https://static.runelite.net/bootstrap.json").openConnection();
				conn.setConnectTimeout(4000);
				conn.setReadTimeout(4000);
				try (java.io.InputStream s = conn.getInputStream())
				{
					java.util.regex.Matcher m = java.util.regex.Pattern
						.compile("\"name\"\\s*:\\s*\"client-([0-9.]+)\\.jar\"")
						.matcher(new String(s.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
					if (m.find())
					{
						stable = m.group(1);
					}
				}
			}
			catch (Exception e)
			{
				System.err.println("PluginHub: bootstrap lookup failed: " + e);
			}

			if (stable == null)
			{
				// Fallback: strip the SNAPSHOT and step back one patch.
				String base = manifestVersion.substring(0, manifestVersion.length() - "-SNAPSHOT".length());
				int dot = base.lastIndexOf('.');
				int n = Integer.parseInt(base.substring(dot + 1));
				stable = (n > 0) ? base.substring(0, dot + 1) + (n - 1) : base;
			}

			System.setProperty("runelite.pluginhub.version", stable);
			System.out.println("PluginHub: client is " + manifestVersion + ", using the " + stable + " Plugin Hub manifest");
		}
		catch (Exception e)
		{
			System.err.println("PluginHub: " + e);
		}
	}

}
