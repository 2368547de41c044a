// Stand-in for the client's event posted when a notification is sent.
package net.runelite.client.events;

public class NotificationFired
{
	private final String message;

	public NotificationFired(String message)
	{
		this.message = message;
	}

	public String getMessage()
	{
		return message;
	}
}
