package com.obsavan.runelitemobile.shim;

import java.lang.reflect.Method;

import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.events.NotificationFired;

/**
 * Posts RuneLite notifications to Android.
 *
 * The native bridge in libpojavexec_awt is used when it loads; otherwise the
 * message goes through NotificationUtils.sendGameNotification by reflection.
 *
 * NotificationFired events are received by registering on the injector's
 * EventBus once RuneLite has created it.
 */
public final class AndroidNotifications
{
	// Loaded from runelite.android.nativeDir when that is set, else from the
	// library path.
	private static final boolean NATIVE_AVAILABLE = loadNative();

	private static boolean loadNative()
	{
		try
		{
			String dir = System.getProperty("runelite.android.nativeDir");
			if (dir != null)
			{
				System.load(dir + "/libpojavexec_awt.so");
			}
			else
			{
				System.loadLibrary("pojavexec_awt");
			}
			return true;
		}
		catch (Throwable e)
		{
			System.err.println("AndroidNotifications: native bridge unavailable, falling back to reflection: " + e);
			return false;
		}
	}

	private static native void nSend(String title, String message);

	// Reflective fallback, used when the native send isn't available or fails
	private static volatile Method sendMethod;
	private static volatile boolean sendFailedLogged;

	private AndroidNotifications()
	{
	}

	private static volatile boolean installed;

	public static void install()
	{
		if (installed)
		{
			return;
		}
		installed = true;

		// RuneLite.getInjector() returns null until RuneLite has started,
		// so wait for it on a daemon thread.
		Thread retry = new Thread(AndroidNotifications::register, "RuneLite-AndroidNotifications");
		retry.setDaemon(true);
		retry.start();
	}

	private static void register()
	{
		while (true)
		{
			try
			{
				Class<?> runelite = Class.forName("net.runelite.client.RuneLite");
				Object injector = runelite.getMethod("getInjector").invoke(null);

				if (injector != null)
				{
					// Looked up on the Injector interface: Guice's own injector class is not public.
					Object eventBus = Class.forName("com.google.inject.Injector")
						.getMethod("getInstance", Class.class)
						.invoke(injector, Class.forName("net.runelite.client.eventbus.EventBus"));
					if (eventBus != null)
					{
						Method register = eventBus.getClass().getMethod("register", Object.class);
						register.invoke(eventBus, new AndroidNotifications());
						System.out.println("AndroidNotifications: bridge registered");
						return;
					}
				}
			}
			catch (Throwable ignored)
			{
				// Injector not created yet, or RuneLite's classes not available yet
			}

			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}

	@Subscribe
	public void onNotificationFired(NotificationFired event)
	{
		String message = event.getMessage();
		if (message == null || message.isEmpty())
		{
			return;
		}

		// Strip markup tags such as "<col=ff0000>...</col>"
		message = message.replaceAll("<[^>]*>", "");

		if (NATIVE_AVAILABLE)
		{
			try
			{
				nSend("RuneLite", message);
				return;
			}
			catch (Throwable t)
			{
				if (!sendFailedLogged)
				{
					sendFailedLogged = true;
					System.err.println("AndroidNotifications: native send failed, trying reflection: " + t);
				}
			}
		}

		try
		{
			Method method = sendMethod;
			if (method == null)
			{
				Class<?> utils = findClass("com.obsavan.runelitemobile.utils.NotificationUtils");
				if (utils == null)
				{
					return; // nothing cached, so the lookup is tried again next time
				}
				method = utils.getMethod("sendGameNotification", String.class, String.class);
				sendMethod = method;
			}
			method.invoke(null, "RuneLite", message);
		}
		catch (Throwable t)
		{
			if (!sendFailedLogged)
			{
				sendFailedLogged = true;
				System.err.println("AndroidNotifications: unable to send: " + t);
			}
		}
	}

	// Looks the class up through the context, own and system classloaders in turn.
	private static Class<?> findClass(String name)
	{
		for (ClassLoader loader : new ClassLoader[]{
			Thread.currentThread().getContextClassLoader(),
			AndroidNotifications.class.getClassLoader(),
			ClassLoader.getSystemClassLoader()})
		{
			if (loader == null)
			{
				continue;
			}
			try
			{
				return Class.forName(name, false, loader);
			}
			catch (ClassNotFoundException ignored)
			{
			}
		}
		return null;
	}
}
