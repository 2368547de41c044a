// Stand-in for the launcher app's notification helper: prints what the phone would show.
package com.obsavan.runelitemobile.utils;

public final class NotificationUtils
{
	private NotificationUtils()
	{
	}

	public static void sendGameNotification(String title, String message)
	{
		System.out.println("NotificationUtils: " + title + ": " + message);
	}
}
