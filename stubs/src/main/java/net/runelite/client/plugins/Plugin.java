// Stand-in for the client's plugin base class.
package net.runelite.client.plugins;

public abstract class Plugin
{
	/** Whether the plugin runs when the settings say nothing about it. */
	protected boolean isEnabledByDefault()
	{
		return true;
	}

	protected void startUp() throws Exception
	{
	}

	protected void shutDown() throws Exception
	{
	}

	public String getName()
	{
		return getClass().getSimpleName();
	}
}
