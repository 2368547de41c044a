package com.obsavan.runelitemobile.shim;

import java.lang.reflect.Method;

/**
 * Optional game-FPS logger for performance measurement.
 *
 * <p>Polls the API client's {@code getFPS()} over reflection and prints one
 * {@code "RuneLiteFPS: <fps>"} line every 5 seconds.
 *
 * <p>Enabled with {@code -Drunelite.android.perflog=true}; off by default.
 */
final class FpsLog
{
	private FpsLog()
	{
	}

	static void install()
	{
		if (!Boolean.getBoolean("runelite.android.perflog"))
		{
			return;
		}

		Thread logger = new Thread(() ->
		{
			Object client = null;
			Method getFps = null;
			while (true)
			{
				try
				{
					Thread.sleep(5000);

					if (client == null)
					{
						Class<?> runelite = Class.forName("net.runelite.client.RuneLite");
						Object injector = runelite.getMethod("getInjector").invoke(null);
						if (injector == null)
						{
							continue; // injector not created yet
						}
						Class<?> clientClass = Class.forName("net.runelite.api.Client");
						client = Class.forName("com.google.inject.Injector")
							.getMethod("getInstance", Class.class)
							.invoke(injector, clientClass);
						getFps = clientClass.getMethod("getFPS");
					}

					System.out.println("RuneLiteFPS: " + getFps.invoke(client));
				}
				catch (InterruptedException e)
				{
					return;
				}
				catch (Throwable ignored)
				{
					// Lookup or call failed: look the client up again next pass
					client = null;
				}
			}
		}, "RuneLite-FpsLog");
		logger.setDaemon(true);
		logger.setPriority(Thread.MIN_PRIORITY);
		logger.start();
	}
}
